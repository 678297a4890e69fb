/*
 * Five RGB shades, from light to deep, used to tint the warp UI. of() gives STANDARD for empty
 * stacks and otherwise samples the item model's particle sprite once per Item, caching the result
 * until clearCache() runs. fromHsv turns a hue and saturation into shades at fixed brightness
 * levels, and lerp blends two palettes shade by shade. Sampling falls back to a low-saturation
 * fixed palette when the sprite can't be read or has too little colour.
 */
package com.example.mymod.LootToken.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A five-shade palette. Per item it is derived from the dominant hue of the item model's particle
 * sprite and cached by item.
 */
record WarpTheme(int light, int accent, int mid, int dark, int deep) {
    static final WarpTheme STANDARD = new WarpTheme(0xC9F7F2, 0x5EE3D8, 0x2A6C7E, 0x10263A, 0x070E1A);

    private static final WarpTheme GREY = fromHsv(0.60F, 0.18F);
    private static final Map<Item, WarpTheme> CACHE = new HashMap<>();

    /**
     * A t at or beyond either end returns that palette itself without mixing.
     */
    static WarpTheme lerp(WarpTheme from, WarpTheme to, float t) {
        if (t >= 1.0F) return to;
        if (t <= 0.0F) return from;
        return new WarpTheme(WarpDraw.mix(from.light, to.light, t),
                WarpDraw.mix(from.accent, to.accent, t),
                WarpDraw.mix(from.mid, to.mid, t),
                WarpDraw.mix(from.dark, to.dark, t),
                WarpDraw.mix(from.deep, to.deep, t));
    }

    static WarpTheme of(ItemStack stack) {
        if (stack.m_41619_()) return STANDARD;
        // Keyed by Item, so stacks of one item share a theme whatever their other data.
        return CACHE.computeIfAbsent(stack.m_41720_(), unused -> sample(stack));
    }

    static void clearCache() {
        CACHE.clear();
    }

    static WarpTheme fromHsv(float hue, float saturation) {
        // Example: saturation 0.5 gives saturations 0.16, 0.525, 0.425, 0.40 and 0.375 at values
        // 1, 1, 0.5, 0.21 and 0.10.
        float sat = Mth.m_14036_(saturation, 0.12F, 0.78F);
        return new WarpTheme(
                hsv(hue, sat * 0.32F, 1.0F),
                hsv(hue, Math.min(0.85F, sat * 1.05F), 1.0F),
                hsv(hue, sat * 0.85F, 0.50F),
                hsv(hue, sat * 0.80F, 0.21F),
                hsv(hue, sat * 0.75F, 0.10F));
    }

    private static WarpTheme sample(ItemStack stack) {
        try {
            BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, null, null, 0);
            TextureAtlasSprite sprite = model.m_6160_();
            SpriteContents contents = sprite.m_245424_();
            NativeImage image = contents.getOriginalImage();
            if (image == null || image.m_85102_() != NativeImage.Format.RGBA) return GREY;
            int width = Math.min(contents.m_246492_(), image.m_84982_());
            int height = Math.min(contents.m_245330_(), image.m_85084_());
            // Strides over large sprites: 16 pixels gives step 1, every pixel, while 128 gives
            // step 2.
            int step = Math.max(1, Math.max(width, height) / 48);
            double hueX = 0;
            double hueY = 0;
            double weight = 0;
            double saturationSum = 0;
            int count = 0;
            float[] hsb = new float[3];
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int abgr = image.m_84985_(x, y);
                    // Pixels under half opacity are skipped. The int holds alpha, blue, green and
                    // red from high to low byte, so red is the low byte.
                    if (abgr >>> 24 < 128) continue;
                    Color.RGBtoHSB(abgr & 0xFF, abgr >> 8 & 0xFF, abgr >> 16 & 0xFF, hsb);
                    count++;
                    // Hue is averaged as a direction on the colour wheel so hues near 0 and 1 agree;
                    // saturated, bright pixels weigh most.
                    double w = hsb[1] * hsb[1] * Math.max(0.0F, hsb[2] - 0.15F);
                    // Pixels with brightness at or below 0.15 weigh zero, yet they still count
                    // toward count and the saturation average.
                    double angle = hsb[0] * Math.PI * 2;
                    hueX += Math.cos(angle) * w;
                    hueY += Math.sin(angle) * w;
                    weight += w;
                    saturationSum += hsb[1];
                }
            }
            // Falls back to grey when no opaque pixel was read or the mean weight is under 0.02.
            if (count == 0 || weight / count < 0.020) return GREY;
            float hue = (float) (Math.atan2(hueY, hueX) / (Math.PI * 2));
            // atan2 gives a fraction in -0.5..0.5; negatives wrap into 0..1.
            if (hue < 0) hue += 1.0F;
            float saturation = (float) (saturationSum / count);
            // A mean saturation of 0.5 becomes 0.10 + 0.60 = 0.70; fromHsv then clamps it to
            // 0.12..0.78.
            return fromHsv(hue, 0.10F + saturation * 1.20F);
        } catch (RuntimeException exception) {
            return GREY;
        }
    }

    static int hsv(float hue, float saturation, float value) {
        // HSBtoRGB sets the alpha byte; the mask keeps plain 24-bit RGB like the other shades.
        return Color.HSBtoRGB(hue, Mth.m_14036_(saturation, 0.0F, 1.0F), Mth.m_14036_(value, 0.0F, 1.0F)) & 0xFFFFFF;
    }
}
