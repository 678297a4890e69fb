// Stand-in for Mojang's Lighting: just what this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_84931_() {
    }

    public static void m_166384_() {
    }
}
