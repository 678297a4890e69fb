/*
 * Builds the author title's chat component in one of two ways: a ready name is recoloured in the
 * solid NAME colour, or a plain string is split into a per-code-point gradient. frame then wraps
 * either result between two margin marks. decorate suits a ready component and decorateResolved a
 * plain string, while gradient and lerp do the colour interpolation.
 */
package com.example.mymod.title;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Фиксированные цветовые правила авторского титула. */
public final class AuthorTitleStyle {
    public static final int NAME = 0xF1D59A;

    private static final int GRADIENT_FROM = 0xE2B45C;
    private static final int GRADIENT_TO = 0xFFF3D6;
    private static final int MARGIN = 0x7A6440;

    private AuthorTitleStyle() {
    }

    public static MutableComponent decorate(Component name) {
        return frame(name.m_6881_().m_130938_(style -> style
                .m_131148_(TextColor.m_131266_(NAME))
                .m_131136_(true)));
    }

    public static MutableComponent decorateResolved(String name) {
        return frame(gradient(name));
    }

    public static MutableComponent gradient(String text) {
        MutableComponent out = Component.m_237119_();
        int[] points = text.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            // t runs from 0 at the first code point to 1 at the last, so with five code points the
            // middle one gets t=0.5. A single code point takes t=0, which is GRADIENT_FROM, and
            // avoids a division by zero; an empty string yields an empty component.
            float t = points.length <= 1 ? 0F : (float) i / (points.length - 1);
            int rgb = lerp(GRADIENT_FROM, GRADIENT_TO, t);
            out.m_7220_(Component.m_237113_(new String(points, i, 1)).m_130948_(Style.f_131099_
                    .m_131148_(TextColor.m_131266_(rgb))
                    .m_131136_(true)));
        }
        return out;
    }

    private static MutableComponent frame(Component name) {
        return Component.m_237119_()
                .m_7220_(margin())
                .m_7220_(Component.m_237113_(" ✒ ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(MARGIN))))
                .m_7220_(name)
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(margin());
    }

    private static MutableComponent margin() {
        return Component.m_237113_("ii").m_130948_(Style.f_131099_
                .m_131148_(TextColor.m_131266_(MARGIN))
                .m_178524_(true));
    }

    /**
     * Interpolates each 8-bit channel separately and rounds it; red goes from 0xE2 (226) to 0xFF
     * (255), so t=0.5 gives 226+29*0.5=240.5, rounded to 241.
     */
    private static int lerp(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
