/*
 * Lists the particle textures the effects draw with, each resolving to a ResourceLocation in the
 * fantasyweapons namespace under textures/, so HALO_DASHED becomes
 * fantasyweapons:textures/particle/1.png. The ancient text, script strip and cloud variants are
 * also gathered into private arrays, and the static pickers turn any int into one member of a
 * group, letting callers cycle through variants by counter or seed.
 */
package com.example.mymod.YingJie.client.fx;

import net.minecraft.resources.ResourceLocation;

/**
 * 素材调色板：粒子贴图 PNG 的集合，包括等宽码字竖条、古篆、云纹、裂环、封签、
 * 宾字纹与波动罩。
 */
public enum YingJieTexture {
    /** 虚线旋转圈。 */
    HALO_DASHED("particle/1.png"),
    /** 双线装饰圈。 */
    HALO_DOUBLE("particle/2.png"),
    /** 封印符纸。 */
    SEAL_RING("particle/3.png"),
    /** 宾字纹章。 */
    BING_CHARACTER("particle/4.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_1("particle/ancient_text_1.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_2("particle/ancient_text_2.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_3("particle/ancient_text_3.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_4("particle/ancient_text_4.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_5("particle/ancient_text_5.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_6("particle/ancient_text_6.png"),
    /** 古篆字列。 */
    ANCIENT_TEXT_7("particle/ancient_text_7.png"),
    /** 等宽码字竖条。 */
    SCRIPT_STRIP_1("particle/jword01.png"),
    /** 等宽码字竖条。 */
    SCRIPT_STRIP_2("particle/jword02.png"),
    /** 等宽码字竖条。 */
    SCRIPT_STRIP_3("particle/jword03.png"),
    /** 卷云横条。 */
    CLOUD_BAR_GOLD("particle/cloud01.png"),
    /** 卷轴云纹。 */
    CLOUD_SCROLL_GOLD("particle/cloud02.png"),
    /** 青色卷云。 */
    CLOUD_BAR_AZURE("particle/cloud03.png"),
    /** 青色卷轴。 */
    CLOUD_SCROLL_AZURE("particle/cloud04.png"),
    /** 半球波动罩。 */
    WAVE_DOME("particle/shield_dome.png");

    /**
     * Order here decides which texture each picker index gives.
     */
    private static final YingJieTexture[] ANCIENT_TEXT = {
            ANCIENT_TEXT_1, ANCIENT_TEXT_2, ANCIENT_TEXT_3, ANCIENT_TEXT_4,
            ANCIENT_TEXT_5, ANCIENT_TEXT_6, ANCIENT_TEXT_7
    };
    private static final YingJieTexture[] SCRIPT_STRIPS = {
            SCRIPT_STRIP_1, SCRIPT_STRIP_2, SCRIPT_STRIP_3
    };
    private static final YingJieTexture[] CLOUDS = {
            CLOUD_BAR_GOLD, CLOUD_SCROLL_GOLD, CLOUD_BAR_AZURE, CLOUD_SCROLL_AZURE
    };

    public final ResourceLocation location;

    YingJieTexture(String path) {
        this.location = new ResourceLocation("fantasyweapons", "textures/" + path);
    }

    public static YingJieTexture ancientText(int index) {
        // floorMod wraps in both directions: 7 gives ANCIENT_TEXT_1 and -1 gives ANCIENT_TEXT_7,
        // so negative or growing counters never go out of bounds.
        return ANCIENT_TEXT[Math.floorMod(index, ANCIENT_TEXT.length)];
    }

    public static YingJieTexture scriptStrip(int index) {
        return SCRIPT_STRIPS[Math.floorMod(index, SCRIPT_STRIPS.length)];
    }

    /**
     * Gold and azure variants alternate between bar and scroll, so index 0 to 3 gives gold bar,
     * gold scroll, azure bar, azure scroll.
     */
    public static YingJieTexture cloud(int index) {
        return CLOUDS[Math.floorMod(index, CLOUDS.length)];
    }
}
