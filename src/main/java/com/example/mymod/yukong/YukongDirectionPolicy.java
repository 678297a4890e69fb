package com.example.mymod.yukong;

import net.minecraft.util.Mth;

/** Wraps a captured view yaw into the [-180, 180) degree range. */
public final class YukongDirectionPolicy {
    private YukongDirectionPolicy() {
    }

    /**
     * The result always lies in [-180, 180), so a yaw such as 190 comes back as -170.
     */
    public static float capture(float viewYaw) {
        return Mth.m_14177_(viewYaw);
    }
}
