/*
 * Checked exception that RspParser throws for invalid arguments, connection or handshake failures,
 * and unparsable server or database data.
 */
package com.bravefen.rsplib;

/**
 * Exception class for everything...
 */
public class RspParseException extends Exception {
    public RspParseException() { super(); }
    public RspParseException(String s) { super(s); }
    public RspParseException(String s, Throwable t) { super(s, t); }
    public RspParseException(Throwable t) { super(t); }
}
