/*
 * Checks KeyFinder in two ways: detecting the key from a synthetic chord fed one sample at a time,
 * and the Camelot helpers for parsing, naming, shifting and checking compatibility. It also checks
 * that a finder given no samples reports −1.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class KeyFinderTest {

    /** A held A minor triad (A, C, E) for ten seconds is found as A minor, Camelot 8A. */
    @Test
    public void findsTheKeyOfAHeldChord() {
        int rate = 8000;
        KeyFinder finder = new KeyFinder(rate);
        // 220 and 440 Hz are both A, and together with C and E they make the A minor triad.
        double[] freqs = {220.0, 261.63, 329.63, 440.0};
        for (int i = 0; i < rate * 10; i++) {
            double s = 0;
            for (double f : freqs) s += Math.sin(2 * Math.PI * f * i / rate);
            // Dividing by the four tones keeps each sample within −1 to 1.
            finder.add((float) (s / freqs.length));
        }
        int key = finder.key();
        assertEquals("Am", KeyFinder.name(key));
        assertEquals("8A", KeyFinder.camelot(key));
    }

    @Test
    public void camelotRules() {
        assertEquals(-1, new KeyFinder(44100).key());
        // Surrounding spaces and a lowercase letter are accepted.
        int c = KeyFinder.parseCamelot(" 8b ");
        assertEquals("C", KeyFinder.name(c));
        assertEquals("C#m", KeyFinder.name(KeyFinder.shifted(23, 2)));
        assertTrue(KeyFinder.compatible(c, KeyFinder.parseCamelot("9B")));
        // Compatibility wraps around the wheel, so 12A sits next to 1A.
        assertTrue(KeyFinder.compatible(KeyFinder.parseCamelot("12A"), KeyFinder.parseCamelot("1A")));
        assertFalse(KeyFinder.compatible(c, KeyFinder.parseCamelot("10B")));
    }
}
