/*
 * Draws the Gentleman Elite with the wither skeleton renderer and changes only its scale step.
 */
package com.example.mymod.gentleman.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WitherSkeletonRenderer;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * The Gentleman Elite: a wither skeleton drawn at 1.32 times its normal size.
 */
public final class GentlemanEliteRenderer extends WitherSkeletonRenderer {

    public GentlemanEliteRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Super is not called, so this factor replaces the parent's own scaling in this step instead
     * of multiplying it.
     */
    @Override
    protected void m_7546_(AbstractSkeleton skeleton, PoseStack pose, float partial) {
        pose.m_85841_(1.32F, 1.32F, 1.32F);
    }
}
