package com.elderex.beacon;

/**
 * A set of beacons: a null identifier matches any value. Regions are equal when their unique ids are.
 */
public class Region {

    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
