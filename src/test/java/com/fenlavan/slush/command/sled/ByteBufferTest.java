/*
 * Tests the editor's byte buffer, started smaller than its text so it has to grow, through edits
 * at the cursor and at both ends, line removal and trimming.
 */
package com.fenlavan.slush.command.sled;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteBufferTest {

    static String text(ByteBuffer b) {
        return new String(b.toByteArray());
    }

    @Test
    void editsAtTheCursorAndAtBothEnds() {
        ByteBuffer b = new ByteBuffer(4);
        b.append("abcdef");
        b.movePosition(ByteBuffer.LEFT);
        b.insert('X');
        assertEquals("abcdeXf", text(b));
        // A backspace character that is inserted removes the byte before the cursor, as
        // backspace() does: first X, then e.
        b.insert('\b');
        b.backspace();
        assertEquals("abcdf", text(b));
        // Moves past the end stop there, and delete at the end removes nothing.
        for (int i = 0; i < 10; i++) b.movePosition(ByteBuffer.RIGHT);
        b.delete();
        b.insert('!');
        assertEquals("abcdf!", text(b));
        // At the start, delete removes the byte after the cursor, here the a that follows the
        // inserted text.
        for (int i = 0; i < 10; i++) b.movePosition(ByteBuffer.LEFT);
        b.insert(">>");
        b.delete();
        assertEquals(">>bcdf!", text(b));
        // A backspace inserted at an index also removes one byte, so one of the two '>' goes.
        b.insert(0, '\b');
        assertEquals(">bcdf!", text(b));
        b.append("?");
        assertEquals(">bcdf!?", text(b), "a string is appended at the end, wherever the cursor is");
    }

    @Test
    void linesAndTrimming() {
        ByteBuffer b = new ByteBuffer(2);
        b.append("  first\nsecond line \n");
        // delFirstLine removes everything up to and including the first newline, leading spaces
        // too; trimmedString drops whitespace at both ends but leaves the buffer as it is.
        b.delFirstLine();
        assertEquals("second line \n", text(b));
        assertEquals("second line", b.trimmedString());
        b.delFirstLine();
        assertEquals("", text(b));
        b.append(" \t ");
        assertEquals("", b.trimmedString());
    }
}
