package com.example.mymod.kingarmor.legion;

/**
 * The three legions of the old kingdom. The id is the same string stored under the
 * {@code LegionType} key of every guard's persistent data.
 */
public enum LegionType {
    /**
     * These ids are stored in guard data, so changing one leaves saved guards under the old
     * string.
     */
    JINJUN("jinjun"),
    YUESHEN("yueshen"),
    HUGUAN("huguan");

    private final String id;

    LegionType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
