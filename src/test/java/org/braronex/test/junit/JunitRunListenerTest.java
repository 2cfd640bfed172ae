/*
 * Checks that starting a run through JunitRunListener, while Logback is already started, prints
 * nothing.
 */
package org.braronex.test.junit;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.Description;

public class JunitRunListenerTest {
    @Test
    public void waitsForLogbackWithoutNotice() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Anything written during testRunStarted goes to the buffer, and the finally restores
        // System.out even if the call throws.
        System.setOut(new PrintStream(out, true));
        try {
            new JunitRunListener().testRunStarted(Description.EMPTY);
        } finally {
            System.setOut(original);
        }
        // An empty buffer means no notice was printed.
        assertEquals("", out.toString());
    }
}
