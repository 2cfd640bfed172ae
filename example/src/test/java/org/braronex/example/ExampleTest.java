/*
 * Shows the three ExampleRunner paths: traced runs its body inside the Traced interceptor, skipped
 * never reaches its throw, and unsupported ends as an assumption failure.
 */
package org.braronex.example;

import static org.junit.Assert.assertEquals;

import org.braronex.example.ExampleRunner.Skip;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ExampleRunner.class)
public class ExampleTest {
    @Test
    @Traced
    public void traced() {
        System.out.println("traced body");
        assertEquals(4, 2 + 2);
    }

    @Test
    @Skip
    public void skipped() {
        throw new AssertionError("never runs");
    }

    @Test
    public void unsupported() {
        throw new UnsupportedOperationException();
    }
}
