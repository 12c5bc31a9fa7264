/*
 * Picks one word from each of two fixed word lists and joins them with a space to make a random
 * session name.
 */
package tech.bellevo.syncwave;

import java.util.Random;

/**
 * A random two-word session name, two words only and no numbers.
 */
final class RoomNames {

    private static final String[] first = {
            "Neon", "Pulse", "Wave", "Echo", "Orbit", "Lunar", "Solar", "Coral",
            "Amber", "Nova", "Drift", "Cascade", "Velvet", "Crystal", "Midnight", "Copper"
    };

    private static final String[] second = {
            "Lounge", "Session", "Night", "Deck", "Room", "Circle", "Studio", "Party",
            "Harbor", "Garden", "Vault", "Signal", "Beacon", "Groove", "Canal", "Terrace"
    };

    private static final Random rnd = new Random();

    private RoomNames() {
    }

    public static String random() {
        // Each list is indexed independently, so any of the 16 × 16 = 256 pairs can come out;
        // indexes 0 and 2 give "Neon Night".
        return first[rnd.nextInt(first.length)] + " " + second[rnd.nextInt(second.length)];
    }
}
