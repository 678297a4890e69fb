/*
 * Maps a style id to one of six family instances created once in the static initialiser and shared
 * by every caller. Array position is the id.
 */
package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.client.fx.family.ArcanistFamily;
import com.example.mymod.YingJie.client.fx.family.CultivatorFamily;
import com.example.mymod.YingJie.client.fx.family.HeritageFamily;
import com.example.mymod.YingJie.client.fx.family.JadeCapitalFamily;
import com.example.mymod.YingJie.client.fx.family.ShangqingFamily;
import com.example.mymod.YingJie.client.fx.family.StargazerFamily;

import net.minecraft.util.Mth;

/**
 * The six 词条 families, indexed by style id. Out-of-range ids are clamped to
 * the nearest family.
 */
public final class YingJieFamilies {
    private static final YingJieFamily[] FAMILIES = new YingJieFamily[6];

    static {
        FAMILIES[0] = new HeritageFamily();
        FAMILIES[1] = new CultivatorFamily();
        FAMILIES[2] = new ArcanistFamily();
        FAMILIES[3] = new StargazerFamily();
        FAMILIES[4] = new JadeCapitalFamily();
        FAMILIES[5] = new ShangqingFamily();
    }

    private YingJieFamilies() {}

    public static YingJieFamily of(int appearanceId) {
        // Clamped into 0..5, so -3 yields HeritageFamily and 9 yields ShangqingFamily; no id can
        // index outside the array.
        return FAMILIES[Mth.m_14045_(appearanceId, 0, FAMILIES.length - 1)];
    }
}
