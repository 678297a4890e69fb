// Stand-in for Mojang's AbstractUniform: just what this mod calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform that accepts its value and draws nothing. */
public class AbstractUniform {
    public void m_5985_(float value) {
    }
}
