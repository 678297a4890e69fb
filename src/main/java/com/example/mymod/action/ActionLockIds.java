/*
 * Holds the string ids under which features register action locks. Each id is prefixed with the
 * fantasyweapons namespace, so all of them share one id space in ActionLockManager.
 */
package com.example.mymod.action;

public final class ActionLockIds {
    public static final String YING_JIE_DALUO = id("ying_jie_daluo");
    public static final String METEOR_FALL = id("meteor_fall");
    public static final String IRON_CAVALRY = id("iron_cavalry");
    public static final String VOID_WALKER = id("void_walker");
    public static final String VICTORY_ULTIMATE = id("victory_ultimate");
    public static final String VICTORY_SELF_CHARGE = id("victory_self_charge");
    public static final String TIANSHU_FORMATION = id("tianshu_formation");
    public static final String DORIA_RITUAL = id("doria_ritual");
    public static final String YUKONG_AIR_STEP = id("yukong_air_step");

    private ActionLockIds() {
    }

    /**
     * Prefixes a path, so "meteor_fall" becomes "fantasyweapons:meteor_fall".
     */
    private static String id(String path) {
        return "fantasyweapons:" + path;
    }
}
