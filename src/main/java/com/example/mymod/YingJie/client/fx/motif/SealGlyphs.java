/*
 * Builds brush-stroke lists for a square seal and a vertical talisman from a seed, taking every
 * random choice from YingJieBrush.hash at its own offset. Each float[] is one stroke given as x,y
 * pairs in unit coordinates. A two-point array is a straight line and a longer array is a
 * polyline.
 */
package com.example.mymod.YingJie.client.fx.motif;

import com.example.mymod.YingJie.client.fx.YingJieBrush;

import java.util.ArrayList;
import java.util.List;

/**
 * 印记风格笔图：印章 / 符箓。
 *
 * 同一「键」(seed) 永远出同一枚印章/符箓。归一化坐标 0..1。
 */
public final class SealGlyphs {
    private SealGlyphs() {}

    /** 方印：一种主笔形（四选一）+ 2~4 笔内篆。 */
    public static List<float[]> seal(long seed) {
        List<float[]> strokes = new ArrayList<>();
        float b = 0.14F;
        // 主笔形按 seed 四选一
        int key = (int) (YingJieBrush.hash(seed, 0) * 4.0F);
        if (key == 0) strokes.add(new float[]{b, 0.2F, b, 1F - b, 1F - b, 1F - b, 1F - b, 0.2F});   // 上开口的框
        else if (key == 1) { strokes.add(new float[]{b, b, 1F - b, b}); strokes.add(new float[]{0.5F, b, 0.5F, 1F - b}); } // 顶横+中竖
        else if (key == 2) { strokes.add(new float[]{b, b, b, 1F - b}); strokes.add(new float[]{b, 0.5F, 1F - b, 0.5F}); } // 左竖+中横
        else { strokes.add(new float[]{b, 1F - b, 1F - b, 1F - b}); strokes.add(new float[]{0.3F, b, 0.3F, 1F - b}); } // 底平+左竖
        // 内篆：2~4 笔，每笔为内横、内竖或内撇勾
        int nInner = 2 + (int) (YingJieBrush.hash(seed, 1) * 3.0F);
        for (int i = 0; i < nInner; i++) {
            // Each inner stroke reads the four hash slots o to o+3, spaced five apart. Stroke i=1,
            // for example, uses offsets 15 to 18, so no stroke reuses another stroke's values.
            int o = 10 + i * 5;                                 // noise 偏移
            float kind = YingJieBrush.hash(seed, o);
            float along = grid(YingJieBrush.hash(seed, o + 1)); // 沿主轴的位置 → 0.14/0.38/0.62/0.86
            float a = grid(YingJieBrush.hash(seed, o + 2));
            float c = grid(YingJieBrush.hash(seed, o + 3));
            if (kind < 0.4F) strokes.add(new float[]{Math.min(a, c), along, Math.max(a, c) + 0.18F, along}); // 内横
            else if (kind < 0.75F) strokes.add(new float[]{along, Math.min(a, c), along, Math.max(a, c) + 0.18F}); // 内竖
            else strokes.add(new float[]{along, a, along, Math.min(1F - b, a + 0.30F),
                    Math.min(1F - b, along + 0.28F), Math.min(1F - b, a + 0.30F)});       // 内撇勾
        }
        return strokes;
    }

    /** 离散的 4 位格(0.14/0.38/0.62/0.86)，让内篆落在格线上 */
    private static float grid(float u) {
        // Rounding u*3 yields 0 to 3 for u in 0..1. For example, u=0.5 rounds 1.5 up to 2, which
        // gives 0.14+2*0.24=0.62.
        return 0.14F + Math.round(u * 3F) * 0.24F;
    }

    /** 符箓：主竖 + 3~5 道横笔或折笔 + 收势钩。 */
    public static List<float[]> talisman(long seed) {
        List<float[]> strokes = new ArrayList<>();
        float cx = 0.5F;
        strokes.add(new float[]{cx, 0.08F, cx, 0.92F});                       // 主竖笔
        int rungs = 3 + (int) (YingJieBrush.hash(seed, 2) * 3.0F);           // 3~5 道横笔
        for (int i = 0; i < rungs; i++) {
            // Rungs sit at the centres of equal bands across 0.16..0.86. With 4 rungs the first
            // lies at 0.16+0.7*0.5/4=0.2475.
            float y = 0.16F + 0.7F * (i + 0.5F) / rungs;
            float span = 0.18F + YingJieBrush.hash(seed, 20 + i) * 0.22F;     // 横笔长度随机
            // 横笔为直线或向左/右下折的折笔——按 noise 定
            if (YingJieBrush.hash(seed, 40 + i) < 0.5F) {
                strokes.add(new float[]{cx - span, y, cx + span, y});
            } else {
                float dir = YingJieBrush.hash(seed, 60 + i) < 0.5F ? -1F : 1F;
                // A bent rung starts on the spine and runs out by span and down 0.06. It then
                // turns back to 0.6 of the span, a further 0.07 lower.
                strokes.add(new float[]{cx, y, cx + dir * span, y + 0.06F, cx + dir * span * 0.6F, y + 0.13F});
            }
        }
        strokes.add(new float[]{0.36F, 0.8F, 0.3F, 0.9F, 0.5F, 0.96F, 0.7F, 0.9F, 0.64F, 0.8F}); // 收势钩
        return strokes;
    }
}
