package com.example.mymod.YingJie.client.fx;

import net.minecraft.client.gui.GuiGraphics;

/**
 * How one 词条 family materialises each of the shared spell moments.
 *
 * <p>Builders receive immutable {@link YingJieFrames} and a {@link YingJieBrush}
 * (or {@link GuiGraphics} for HUD elements).</p>
 */
public abstract class YingJieFamily {
    /** Ticks a 落 landing stamp is drawn for. */
    public int luoImpactLife() {
        // Families may override this; callers use it as the tick count a landing stays visible.
        return 16;
    }

    /** Ticks a 隔法 footwork effect is visible. */
    public int gefaLife() {
        // YingJieGefaVisualEffects expires effects after this plus one tick and draws none older
        // than it, so an override changes both.
        return 11;
    }

    /**
     * frame.fade is 0 while the projectile is alive and rises to 1 while its trail lingers after
     * removal.
     */
    public abstract void luo(YingJieBrush brush, YingJieFrames.Luo frame);

    public abstract void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame);

    public abstract void bingJie(YingJieBrush brush, YingJieFrames.BingJie frame);

    public abstract void combo(YingJieBrush brush, YingJieFrames.Combo frame);

    public abstract void gefa(YingJieBrush brush, YingJieFrames.Gefa frame);

    public abstract void flowers(YingJieBrush brush, YingJieFrames.Flowers frame);

    public abstract void spear(YingJieBrush brush, YingJieFrames.Spear frame);

    public abstract void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain frame);

    public abstract void qiStrike(YingJieBrush brush, YingJieFrames.Strike frame);

    /**
     * HUD hooks draw with GuiGraphics rather than a brush, in screen coordinates.
     */
    public abstract void qiHud(GuiGraphics graphics, YingJieFrames.QiHud frame);

    public abstract void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame);

    public abstract void traverse(YingJieBrush brush, YingJieFrames.Traverse frame);

    public abstract void daluo(YingJieBrush brush, YingJieFrames.Daluo frame);

    public abstract void daluoStrike(YingJieBrush brush, YingJieFrames.Strike frame);

    public abstract void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud frame);
}
