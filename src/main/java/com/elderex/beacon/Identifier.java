package com.elderex.beacon;

import java.util.UUID;

/**
 * One identifier of a region: a proximity UUID (lower-case 8-4-4-4-12) or a major or minor number.
 */
public class Identifier {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        return new Identifier(uuid.toString());
    }

    public static Identifier fromInt(int value) {
        return new Identifier(String.valueOf(value));
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
