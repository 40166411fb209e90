/*
 * Checks how ConfigList reads and writes configuration text kept in temporary files. Each test
 * first declares the keys the list expects, each with a type code, then parse reads the file into
 * that same list, whose values are read back through get. The parse helper writes the text,
 * asserts that parsing returned true and returns the list it was given.
 */
package com.bravefen.application.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class ConfigListTest {

    /**
     * Writes the text to a temporary file deleted when the JVM exits, then parses it into the
     * given list, failing the test if parse returns false.
     */
    static ConfigList parse(String text, ConfigList list) throws Exception {
        File f = File.createTempFile("rspweb", ".conf");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        assertTrue(list.parse(f.getPath()));
        return list;
    }

    @Test
    public void readsScalarsAndTheServerGroupTree() throws Exception {
        ConfigList list = new ConfigList();
        // As the assertions below read them, type 0 keeps a plain string and type 6 builds a tree
        // under a DefaultMutableTreeNode.
        list.add(0, "port");
        list.add(0, "smtpServer");
        list.add(6, "servergroup");
        parse("# comment\n"
            + "port = 8080\n"
            + "servergroup All\n{\n"
            + "   group Linux\n   {\n"
            + "      server web01 = 127.0.0.1:7777\n"
            + "      server web02 = db.example\n"
            + "   }\n}\n", list);

        assertEquals("8080", list.get("port"));
        // A key that is declared but absent from the file reads back as an empty string.
        assertEquals("", list.get("smtpServer"));

        // The root's user object is the top-level group; a nested group block becomes a child
        // node, and each server line becomes a leaf whose name is the keyword, whose key is the
        // word before '=' and whose value is the text after it.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)list.get("servergroup");
        ConfigTreeNode all = (ConfigTreeNode)root.getUserObject();
        assertEquals("All", all.getKey());
        assertEquals(ConfigList.CONFIG_GROUP, all.getType());
        DefaultMutableTreeNode linux = (DefaultMutableTreeNode)root.getChildAt(0);
        assertEquals("Linux", ((ConfigTreeNode)linux.getUserObject()).getKey());
        assertEquals(2, linux.getChildCount());
        ConfigTreeNode web01 = (ConfigTreeNode)((DefaultMutableTreeNode)linux.getChildAt(0)).getUserObject();
        assertEquals("server", web01.getName());
        assertEquals("web01", web01.getKey());
        assertEquals("127.0.0.1:7777", web01.getValue());
        assertEquals(ConfigList.CONFIG_LEAF, web01.getType());
        ConfigTreeNode web02 = (ConfigTreeNode)((DefaultMutableTreeNode)linux.getChildAt(1)).getUserObject();
        assertEquals("db.example", web02.getValue());
    }

    @Test
    public void collectsArrayValuesInOrder() throws Exception {
        ConfigList list = new ConfigList();
        list.add(1, "allow");
        list.add(0, "poll");
        parse("allow = 127.0.0.1\nallow = 10.0.0.0/8\npoll = 30\n", list);

        // Each repeated line of an array key adds one ConfigArrayNode, kept in file order.
        Vector allow = (Vector)list.get("allow");
        assertEquals(2, allow.size());
        assertEquals("127.0.0.1", ((ConfigArrayNode)allow.get(0)).getData());
        assertEquals("10.0.0.0/8", ((ConfigArrayNode)allow.get(1)).getData());
        assertEquals("30", list.get("poll"));
    }

    @Test
    public void savedHashValuesComeBackOnParse() throws Exception {
        ConfigList list = new ConfigList();
        list.add(ConfigList.CONFIG_HASH, "drive");
        // "drive C = 10" stores key C with value 10; the list is saved to a second file and parsed
        // into a fresh list to check that both entries survive the round trip in order.
        parse("drive C = 10\ndrive D = 20\n", list);
        File saved = File.createTempFile("rspweb", ".conf");
        saved.deleteOnExit();
        assertTrue(list.save(saved.getPath()));

        ConfigList again = new ConfigList();
        again.add(ConfigList.CONFIG_HASH, "drive");
        assertTrue(again.parse(saved.getPath()));
        Vector drive = (Vector)again.get("drive");
        assertEquals(2, drive.size());
        assertEquals("C", ((ConfigHashNode)drive.get(0)).getKey());
        assertEquals("10", ((ConfigHashNode)drive.get(0)).getValue());
        assertEquals("20", ((ConfigHashNode)drive.get(1)).getValue());
    }

    @Test
    public void declaredEmptyScalarInAnOpenObjectTakesItsValue() throws Exception {
        ConfigList list = new ConfigList();
        // add returns the nested list of an open object, kept here to read its values after
        // parsing; event is declared and web.threshold is not, yet both are read from the block.
        ConfigList thresholds = (ConfigList)list.add(ConfigList.CONFIG_INDEFOBJECT, "thresholds");
        thresholds.add(ConfigList.CONFIG_SCALAR, "event");
        parse("thresholds\n{\n  event = none\n  web.threshold = web down\n}\n", list);

        assertEquals("none", thresholds.get("event"));
        assertEquals("web down", thresholds.get("web.threshold"));
    }
}
