package com.bravefen.model;

/**
 * The shared notes shown on the main page.
 */
public class Whiteboard extends BaseObject {
    /**
     * Starts empty, so a new board returns empty text rather than null.
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
