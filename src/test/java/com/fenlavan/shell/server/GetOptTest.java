/*
 * Tests the switch parser and the standard input wrapper. The parser gets the words and a switch
 * list in which a colon marks a switch that takes a value and a leading '!' stops it at the first
 * word that is no switch. Each getopt call returns one switch, optERR, or optEOF at the end.
 */
package com.fenlavan.shell.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class GetOptTest {

    @Test
    void groupedSwitchesValuesAndUnknownSwitches() {
        GetOpt opt = new GetOpt(new String[] {"-ab", "file", "-c", "value", "-x", "-c"}, "abc:");
        assertEquals('a', opt.getopt());
        assertEquals('b', opt.getopt());
        // b takes no value, so after it nothing is left as an argument, even though the word
        // "file" follows the grouped switches.
        assertNull(opt.optArgGet());
        assertEquals('c', opt.getopt());
        assertEquals("value", opt.optArgGet());
        // -x is not in the list, and the last -c has no word after it to take as its value, so
        // both calls give optERR.
        assertEquals(GetOpt.optERR, opt.getopt());
        assertEquals(GetOpt.optERR, opt.getopt(), "a value switch with no value");
        assertEquals(GetOpt.optEOF, opt.getopt());
    }

    @Test
    void quickFailStopsAtTheFirstWordThatIsNoSwitch() {
        GetOpt opt = new GetOpt(new String[] {"-a", "file", "-b"}, "!ab");
        assertEquals('a', opt.getopt());
        assertEquals(GetOpt.optERR, opt.getopt());
        // Without the '!' the leading word is passed over and -b is still found.
        GetOpt lenient = new GetOpt(new String[] {"file", "-b"}, "ab");
        assertEquals('b', lenient.getopt());
    }

    @Test
    void systemInputStreamReadsStandardInput() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("xfirst line\nsecond".getBytes()));
        try {
            // The wrapper is built with null and reads the System.in swapped in above; the finally
            // puts the real stream back for later tests.
            SystemInputStream stream = new SystemInputStream(null);
            assertEquals('x', stream.read());
            assertEquals("first line", stream.readLine());
            assertEquals("second", stream.readLine(), "a line read ahead is kept for the next call");
        } finally {
            System.setIn(in);
        }
    }
}
