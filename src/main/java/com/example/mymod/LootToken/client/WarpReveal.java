/*
 * Drives the client-side reveal of a batch of loot-token rewards in three stages: a warp animation
 * with a starfield, a meteor and an impact flash, a spotlight view for each highlighted item, and
 * a summary grid of flipping cards. A stage change resets the stage start tick, and all animation
 * is timed from that tick. tick() runs stage timers and sounds on the integer ui.ticks, while the
 * render methods interpolate on ui.time. advance() and skipAll(), bound to screen-wide buttons
 * that the render methods register each frame, either jump a stage forward or move to the next
 * one. Once all cards have flipped, the reveal is marked settled, and only then does the summary
 * show its result text and warehouse action buttons.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.LootWarehouseActionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class WarpReveal {

    /* 卡背中央的符文贴图。*/
    private static final ResourceLocation CARD_BACK =
            new ResourceLocation("fantasyweapons", "textures/gui/mystic_rune.png");

    //发射时刻后，流星开始拉伸逼近画面
    private static final int  METEOR_TICK = 24;
    //流星撞屏
    private static final int  IMPACT_TICK = 46;
    //撞击后高光全屏衰减结束，进入正常 UI
    private static final int  WARP_END_TICK = 58;

    //高光物品入场动画所需 tick
    private static final int SPOTLIGHT_ENTRY = 12;
    //单张卡牌翻开动画 tick
    private static final int FLIP_TICKS = 5;

    /**
     * WARP runs until WARP_END_TICK, SPOTLIGHT waits for clicks, and SUMMARY is the last stage, so
     * animating() is false only there.
     */
    enum Stage { WARP, SPOTLIGHT, SUMMARY }

    /**
     * Owning screen state that supplies the clock, canvas, font, sounds, button registry and
     * warehouse actions shared by every method here.
     */
    private final WarpUi             ui;
    /**
     * A new list filled in the constructors with m_41777_ of each passed stack; card order,
     * spotlight indices and flipTick slots all index into it.
     */
    private final List<ItemStack>    items;
    private final ResourceLocation   poolId;
    /**
     * Tier picked by WarpTier.best over all items; it sets the warp colours, the impact sound and
     * the flipAll sound.
     */
    private final WarpTier           best;
    /**
     * Indices into items that get a spotlight page, in item order; spotIndex walks through it.
     */
    private final List<Integer>      spotlights = new ArrayList<>();
    /**
     * Per-card tick at which that card's flip starts; a card is face up from FLIP_TICKS/2 ticks
     * after this value and fully turned FLIP_TICKS ticks after it.
     */
    private final int[]              flipTick;
    /**
     * Current stage; it only moves forward, from WARP to SPOTLIGHT to SUMMARY or from WARP
     * straight to SUMMARY.
     */
    private Stage                    stage    = Stage.WARP;
    /**
     * Tick at which the current stage began; advance() moves it back to fast-forward an animation
     * without changing the stage.
     */
    private int                      stageTick;
    private int                      spotIndex;
    /**
     * Set once by settle() and never cleared; it gates the summary text, the action bar, card
     * hover buttons and further flip handling.
     */
    private boolean                  settled;
    private int                      settledTick;

    WarpReveal(WarpUi ui, List<ItemStack> items, ResourceLocation poolId) {
        this.ui = ui;
        this.items = new ArrayList<>();
        // Builds the reveal's own list rather than keeping the caller's list.
        items.forEach(s -> this.items.add(s.m_41777_()));
        this.poolId = poolId;
        this.best = WarpTier.best(this.items);
        for (int i = 0; i < this.items.size(); i++) {
            // A single result is always spotlighted whatever its tier; in a larger batch only
            // five-star items are. For example, ten items with two five-stars at positions 3 and 8
            // give spotlights [3, 8].
            if (this.items.size() == 1 || WarpTier.of(this.items.get(i)).fiveStar()) {
                spotlights.add(i);
            }
        }
        this.flipTick = new int[this.items.size()];
        // Integer.MAX_VALUE marks cards as not yet scheduled, so ui.time minus it is far negative
        // and renderCard draws the back. enterSummary() replaces every entry before the summary is
        // shown.
        Arrays.fill(flipTick, Integer.MAX_VALUE);
        this.stageTick = ui.ticks;
        // Opening sounds play as soon as the reveal is built, alongside the start of the warp
        // stage.
        ui.sound(SoundEvents.f_11736_, 0.55F, 1.6F);
        ui.sound(SoundEvents.f_276532_, 0.7F, 0.7F);
    }

    /*直接停在汇总阶段、卡牌全部翻开的版本，不播放完整跃迁。*/
    static WarpReveal settled(WarpUi ui, List<ItemStack> items, ResourceLocation poolId) {
        // Uses the quiet constructor, so the opening sounds don't play and spotlights stays empty;
        // this matters little because the stage is forced to SUMMARY.
        WarpReveal reveal = new WarpReveal(ui, items, poolId, true);
        reveal.stage = Stage.SUMMARY;
        // Dating the stage, every flip and the settle moment 100 ticks back puts every fade-in and
        // flip timer far past its end, so the first frame already shows the finished grid. For
        // example, the card fade needs only 6 ticks plus 1.2 per index.
        reveal.stageTick = ui.ticks - 100;
        Arrays.fill(reveal.flipTick, ui.ticks - 100);
        reveal.settled = true;
        reveal.settledTick = ui.ticks - 100;
        return reveal;
    }

    /**
     * Quiet variant for settled(): it plays no sounds and fills no spotlights, and its flipTick
     * values are left for the caller to set.
     */
    private WarpReveal(WarpUi ui, List<ItemStack> items, ResourceLocation poolId, boolean silent) {
        this.ui = ui;
        this.items = new ArrayList<>();
        items.forEach(s -> this.items.add(s.m_41777_()));
        this.poolId = poolId;
        this.best = WarpTier.best(this.items);
        this.flipTick = new int[this.items.size()];
    }

    boolean animating() {
        return stage != Stage.SUMMARY;
    }

    /**
     * Float age used for smooth drawing; ui.time is used for the interpolated frame time, while
     * tick() and advance() work in whole ui.ticks.
     */
    private float age() {
        return ui.time - stageTick;
    }

    void tick() {
        int age = ui.ticks - stageTick;
        switch (stage) {
            case WARP -> {
                // The sounds are keyed to exact ages, so a tick that jumps past METEOR_TICK or
                // IMPACT_TICK, as advance() can cause, doesn't play them here.
                if (age == METEOR_TICK) {
                    ui.sound(SoundEvents.f_11932_, 0.8F, 0.55F);
                }
                if (age == IMPACT_TICK) {
                    impactSound();
                }
                // Uses >= rather than == so the warp still ends if an age is missed. At
                // WARP_END_TICK (58) the impact flash, which lasts 12 ticks from IMPACT_TICK (46),
                // has just finished.
                if (age >= WARP_END_TICK) {
                    leaveWarp();
                }
            }
            // Spotlight pages have no timer and only change through advance() or skipAll().
            case SPOTLIGHT -> {
            }
            case SUMMARY -> {
                // After settling, flipAll() or an earlier tick has already handled the flips, so
                // the loop below would only repeat work.
                if (settled) {
                    return;
                }
                // Starting at Integer.MIN_VALUE means an empty batch settles on its first summary
                // tick, since ui.ticks is always >= MIN_VALUE + 6.
                int last = Integer.MIN_VALUE;
                for (int i = 0; i < flipTick.length; i++) {
                    // Each flip sound plays 2 ticks after its card starts turning, close to when
                    // renderCard switches to the front at 2.5 ticks.
                    if (ui.ticks == flipTick[i] + 2) {
                        flipSound(WarpTier.of(items.get(i)));
                    }
                    last = Math.max(last, flipTick[i]);
                }
                // Settles one tick after the last card finishes. For example, ten cards scheduled
                // from tick T start flipping at T+7 through T+34, so settling happens at T+40.
                if (ui.ticks >= last + FLIP_TICKS + 1) {
                    settle();
                }
            }
        }
    }

    /**
     * 推进。跃迁中直达撞屏；高光逐个看完后进汇总；
     * 汇总阶段一次翻开全部卡牌。
     */
    void advance() {
        int age = ui.ticks - stageTick;
        switch (stage) {
            case WARP -> {
                // The first click during the warp moves the clock to the impact moment and plays
                // the impact sound there, so the flash and shockwave still show. A click at or
                // after the impact leaves the warp at once.
                if (age < IMPACT_TICK) {
                    stageTick = ui.ticks - IMPACT_TICK;
                    impactSound();
                } else leaveWarp();
            }
            //高光展示至少停留一段
            case SPOTLIGHT -> {
                // A click during the 12-tick entry only completes the entry animation; the next
                // click goes to the next spotlight, or to the summary after the last one.
                if (age < SPOTLIGHT_ENTRY) {
                    stageTick = ui.ticks - SPOTLIGHT_ENTRY;
                } else if (spotIndex + 1 < spotlights.size()) {
                    spotIndex++;
                    enterSpotlight();
                } else {
                    enterSummary();
                }
            }
            case SUMMARY -> {
                // During the summary, a click before settling turns every card over at once, and
                // clicks after settling do nothing.
                if (!settled) {
                    flipAll();
                }
            }
        }
    }

    private void skipAll() {
        //跳过：直接进入汇总并翻开全部卡牌
        if (stage != Stage.SUMMARY) {
            enterSummary();
        }
        flipAll();
    }

    private void leaveWarp() {
        // With no spotlighted items, for example several items without a five-star, the warp goes
        // directly to the card grid.
        if (spotlights.isEmpty()) {
            enterSummary();
        } else {
            spotIndex = 0;
            enterSpotlight();
        }
    }

    private void enterSpotlight() {
        stage = Stage.SPOTLIGHT;
        stageTick = ui.ticks;
        // A five-star spotlight plays the same pair of sounds as a MYTHIC or LEGENDARY flip; other
        // tiers, which reach this only as a single result, use their own flip sound.
        WarpTier tier = WarpTier.of(items.get(spotlights.get(spotIndex)));
        if (tier.fiveStar()) {
            ui.sound(SoundEvents.f_12275_, 0.8F, 0.72F);
            ui.sound(SoundEvents.f_144243_, 1.0F, 0.72F);
        } else {
            flipSound(tier);
        }
    }

    private void enterSummary() {
        stage = Stage.SUMMARY;
        stageTick = ui.ticks;
        //依次翻出：每张间隔 3 tick
        for (int i = 0; i < flipTick.length; i++) {
            // Schedules the first card 7 ticks after the summary starts, then one every 3 ticks;
            // for example, card 4 starts at ticks + 19.
            flipTick[i] = ui.ticks + 7 + i * 3;
        }
    }

    private void flipAll() {
        for (int i = 0; i < flipTick.length; i++) {
            // Sets each start time to at most ui.ticks - 6, so flipAge is already more than
            // FLIP_TICKS and every card draws fully face up. Math.min keeps cards that have
            // already flipped at their earlier time, so their burst effect doesn't replay.
            flipTick[i] = Math.min(flipTick[i], ui.ticks - FLIP_TICKS - 1);
        }
        // One summary sound stands in for the flip sounds that were skipped, and it differs by
        // whether the best item is five-star.
        ui.sound(best.fiveStar() ? SoundEvents.f_12275_ : SoundEvents.f_12210_.m_203334_(),
                0.6F, best.fiveStar() ? 1.0F : 1.5F);
        settle();
    }

    private void settle() {
        // Guard so settledTick records the first settle and the summary fade-in isn't restarted
        // when tick() and flipAll() both reach this.
        if (settled) {
            return;
        }
        settled = true;
        settledTick = ui.ticks;
    }

    /* ================= 音效 ================= */

    private void impactSound() {
        // MYTHIC and LEGENDARY layer two sounds, EPIC plays one, and every other tier falls to the
        // default.
        switch (best) {
            case MYTHIC, LEGENDARY -> {
                ui.sound(SoundEvents.f_12496_, 0.55F, 1.0F);
                ui.sound(SoundEvents.f_11934_, 0.7F, 0.9F);
            }
            case EPIC -> ui.sound(SoundEvents.f_11930_, 0.7F, 1.1F);
            default -> ui.sound(SoundEvents.f_11928_, 0.6F, 1.35F);
        }
    }

    private void flipSound(WarpTier tier) {
        switch (tier) {
            case MYTHIC, LEGENDARY -> {
                ui.sound(SoundEvents.f_12275_, 0.8F, 0.72F);
                ui.sound(SoundEvents.f_144243_, 1.0F, 0.72F);
            }
            case EPIC -> ui.sound(SoundEvents.f_12275_, 0.5F, 1.35F);
            case RARE -> ui.sound(SoundEvents.f_12210_.m_203334_(), 0.7F, 1.65F);
            default -> ui.sound(SoundEvents.f_12215_.m_203334_(), 0.45F, 1.4F);
        }
    }

    /* ================= 渲染入口 ================= */

    void render(GuiGraphics g) {
        switch (stage) {
            case WARP -> renderWarp(g);
            case SPOTLIGHT -> renderSpotlight(g);
            case SUMMARY -> renderSummary(g);
        }
    }

    /* ================= 1. 跃迁 ================= */

    private void renderWarp(GuiGraphics g) {
        WarpCanvas c = ui.canvas;
        float age = age();
        float w = c.width;
        float h = c.height;
        //消失点（爆心），流星的终点
        float cx = w * 0.5F;
        float cy = h * 0.47F;

        // Every warp layer is scaled by this fade-in over the first 6 ticks, so the starfield
        // fades in rather than appearing at once.
        float flatten = WarpDraw.ease(age / 6.0F);

        //背后静止展示在开场几 tick 内收缩消失
        if (age < 6.0F) {
            // WarpDraw.itemScale is a static that ui.renderIdle reads; the finally block restores
            // it to 1 so a throw can't leave later item drawing shrunk.
            WarpDraw.itemScale = 1.0F - WarpDraw.easeOut(age / 4.0F);
            try { ui.renderIdle(g); } finally { WarpDraw.itemScale = 1.0F; }
        }

        //行进距离：线性漂移叠加三次方加速，撞屏前急剧加快
        float travel = Math.min(age, 60.0F);
        // With travel capped at 60, the cubic term reaches its 1.25 share at the impact: at age
        // 46, traveled = 0.46 + 1.25 = 1.71, against 0.23 + 0.16 at age 23.
        float traveled = travel * 0.01F
                + (float) Math.pow(travel / IMPACT_TICK, 3) * 1.25F;
        // The streak-length factor grows with the square of age, from 0.01 at the start to about
        // 0.01 + 3.75/46 ≈ 0.092 at the impact.
        float warp = 0.01F + 3.75F * travel * travel / (float) Math.pow(IMPACT_TICK, 3);

        //星空底色：暗色铺底
        HudPainter p = WarpDraw.paint(g, c, false);
        p.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, 0x03050B, 0.97F * flatten);
        WarpDraw.end(p);

        p = WarpDraw.paint(g, c, true);

        // Over the 20 ticks after the meteor appears, the centre glow moves from a fixed blue to
        // the best tier's colour.
        float held = Mth.m_14036_((age - METEOR_TICK) / 20.0F, 0.0F, 1.0F);
        p.glow(cx, cy, 80.0F + age * 1.5F, WarpDraw.mix(0x6E9BFF, best.color, held), 0.24F * flatten);
        //环状扰动：跟随镜头向前奔涌
        for (int i = 0; i < 6; i++) {
            // Each of the six rings is offset by one sixth, and frac wraps its depth. The radius
            // grows from 6 at z=0 to about 6·e^5.2 ≈ 1090 at z near 1, and the intensity (1-z)·z·4
            // peaks at 1 when z = 0.5, so rings fade in and out at both ends.
            float z = frac(traveled * 1.6F + i / 6.0F);
            float radius = 6.0F * (float) Math.exp(z * 5.2F);
            float intensity = (1.0F - z) * z * 4.0F;
            p.circle(cx, cy, radius, 0.8F + z * 2.6F, 0x86A8FF, 0.11F * intensity * flatten);
        }
        //主星
        for (int i = 0; i < 160; i++) {
            // Every star's angle, offset, speed, phase and brightness come from hash of fixed
            // seeds i*7+1 to i*7+5, so a star keeps the same traits from frame to frame and only
            // its depth changes.
            double angle = WarpDraw.hash(i * 7 + 1) * Math.PI * 2;
            float offset = 10.0F + WarpDraw.hash(i * 7 + 2) * 60.0F;
            float speed = 0.5F + WarpDraw.hash(i * 7 + 3);
            float phase = WarpDraw.hash(i * 7 + 4);
            // Depth falls as traveled grows, so stars come toward the viewer and wrap back to the
            // far end. A depth that wraps to near 0 is moved to near 1 so the divisions below
            // don't blow up.
            float z = frac(phase - traveled * speed);
            if (z < 0.001F) {
                z += 1.0F;
            }
            float dz = Math.max(0.025F, z);
            float headR = offset / dz;
            // The tail divides by a larger depth than the head, so it sits nearer the centre, and
            // the gap widens as warp grows toward the impact.
            float tailR = offset / (z + 0.02F + warp * speed * 4.0F);
            // Stars whose tail is already more than 900 units from the centre are skipped rather
            // than drawn off screen.
            if (tailR > 900.0F) {
                continue;
            }
            float depth = Mth.m_14036_((1.0F - z) * 1.4F, 0.0F, 1.0F);
            float alpha = flatten * depth * (0.35F + 0.65F * WarpDraw.hash(i * 7 + 5));
            // One star in five uses the best tier's light colour; the rest use a fixed pale blue.
            int color = (i % 5 == 0) ? best.light : 0xC9DAFF;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            p.line(cx + cosA * tailR, cy + sinA * tailR,
                    cx + cosA * headR, cy + sinA * headR,
                    0.5F + (1.0F - z) * 1.8F, color, 0.0F, color, alpha);
        }

        //流星：自右上角斜入，沿直线插值向爆心收束并叠加正弦弧弯；拖尾按走过轨迹成型
        if (age >= METEOR_TICK) {
            // The meteor's 22-tick flight runs from METEOR_TICK (24) and ends at IMPACT_TICK (46),
            // squared so it speeds up toward the end.
            float t = Mth.m_14036_((age - METEOR_TICK) / 22.0F, 0.0F, 1.0F);
            float eased = t * t;
            float sx = w + 70.0F;
            float sy = -50.0F;
            int segments = 24;
            float[] xs = new float[segments];
            float[] ys = new float[segments];
            float[] widths = new float[segments];
            int[] colors = new int[segments];
            float[] alphas = new float[segments];
            for (int s = 0; s < segments; s++) {
                // Segment s trails the head by 0.03 of the path, and segment 0 is the head. The
                // sine bend is 0 at both ends of the path, so the trail starts at (w+70, -50) and
                // ends at the vanishing point.
                float along = Math.max(0.0F, eased - s * 0.03F);
                float weave = Mth.m_14031_(along * 3.1415927F) * 46.0F;
                xs[s] = Mth.m_14179_(along, sx, cx) - weave * 0.45F;
                ys[s] = Mth.m_14179_(along, sy, cy) + weave;
                // k falls from 1 at the head to 1/24 at the tail end, narrowing width and alpha,
                // with alpha falling as k squared, and moving colour from the tier colour to its
                // light tone.
                float k = 1.0F - (float) s / segments;
                widths[s] = k * (3.0F + 9.0F * eased);
                colors[s] = WarpDraw.mix(best.color, best.light, k);
                alphas[s] = k * k * 0.95F;
            }
            p.stroke(xs, ys, widths, colors, alphas, segments);
            float hx = xs[0];
            float hy = ys[0];
            float pulse = 0.6F;
            p.glow(hx, hy, 24.0F + 44.0F * eased, best.color, pulse);
            p.glow(hx, hy, 8.0F + 13.0F * eased, best.light, 0.95F);
            WarpDraw.sparkle(p, hx, hy, 11.0F + 28.0F * eased, age * 0.1, 0xFFFFFF, 0.9F);
            //拖尾星闪：沿已走轨迹稀疏洒落
            for (int s = 1; s < 12; s++) {
                // Sparkles sit on trail segments 2, 4 and so on up to 22, so idx stays within the
                // 24 segments; the jitter seed uses (int) age, so positions jump once per tick.
                int idx = Math.min(segments - 1, s * 2);
                float jx = (WarpDraw.hash(s * 13 + (int) age) - 0.5F) * 10.0F;
                float jy = (WarpDraw.hash(s * 17 + (int) age) - 0.5F) * 10.0F;
                WarpDraw.sparkle(p, xs[idx] + jx, ys[idx] + jy,
                        2.0F + WarpDraw.hash(s) * 2.5F, s, best.light, alphas[idx] * 0.9F);
            }
        }

        //撞击：爆心环状冲击波 + 大范围光晕由亮转暗
        if (age >= IMPACT_TICK) {
            // The 12-tick impact from age 46 ends at WARP_END_TICK (58), when tick() leaves the
            // warp.
            float t = Mth.m_14036_((age - IMPACT_TICK) / 12.0F, 0.0F, 1.0F);
            p.circle(cx, cy, WarpDraw.easeOut(t) * 470.0F, 22.0F * (1.0F - t) + 1.0F, best.color, (1.0F - t) * 0.8F);
            p.circle(cx, cy, WarpDraw.easeOut(t) * 300.0F, 10.0F * (1.0F - t) + 1.0F, best.light, (1.0F - t) * 0.7F);
            p.glow(cx, cy, 120.0F + t * 320.0F, best.color, (1.0F - t) * 0.85F);
        }
        WarpDraw.end(p);

        //撞击全屏高光：迅速升至近乎全白
        if (age >= IMPACT_TICK) {
            float t = Mth.m_14036_((age - IMPACT_TICK) / 12.0F, 0.0F, 1.0F);
            // The white flash rises over the first 30% of the impact (about 3.6 ticks) and then
            // holds at 0.94, so the stage change at 58 happens under a nearly opaque screen.
            float flash = t < 0.3F ? t / 0.3F : 1.0F;
            p = WarpDraw.paint(g, c, false);
            p.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom,
                    WarpDraw.mix(best.light, 0xFFFFFF, 0.55F), flash * 0.94F);
            WarpDraw.end(p);
        }

        // Buttons are added again on every frame; clicking anywhere on the warp screen calls
        // advance().
        ui.buttons.add("reveal_advance", c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, this::advance);
        skipButton(g);
    }

    /* ================= 2. 稀有高光 ================= */

    private void renderSpotlight(GuiGraphics g) {
        WarpCanvas c = ui.canvas;
        ItemStack stack = items.get(spotlights.get(spotIndex));
        WarpTier tier = WarpTier.of(stack);
        WarpTheme theme = WarpTheme.of(stack);
        float age = age();
        float w = c.width;
        float h = c.height;

        // The item centre starts 70 units to the right and eases into place over SPOTLIGHT_ENTRY
        // ticks; the vertical sine adds a slow 3-unit bob.
        float slide = (1.0F - WarpDraw.easeOut(age / SPOTLIGHT_ENTRY)) * 70.0F;
        float cx = w * 0.61F + slide;
        float cy = h * 0.45F + Mth.m_14031_(ui.time * 0.05F) * 3.0F;

        //背景：上方偏主题色的渐变，左侧压暗
        HudPainter p = WarpDraw.paint(g, c, false);
        p.quad(c.screenLeft, c.screenTop,
                WarpDraw.mix(tier.deep, theme.dark(), 0.5F), 1.0F,
                c.screenRight, c.screenTop,
                WarpDraw.mix(tier.deep, theme.mid(), 0.35F), 1.0F,
                c.screenRight, c.screenBottom, 0x020308, 1.0F,
                c.screenLeft, c.screenBottom, 0x020308, 1.0F);
        p.glow(w * 0.22F, h * 0.28F, 260.0F, theme.mid(), 0.45F);
        p.glow(w * 0.85F, h * 0.95F, 240.0F, tier.deep, 0.7F);
        p.rectH(c.screenLeft, c.screenTop, w * 0.55F, c.screenBottom, 0x000000, 0.5F, 0x000000, 0.0F);
        WarpDraw.end(p);

        //右侧：物品的光晕与放射光束
        p = WarpDraw.paint(g, c, true);
        p.glow(cx, cy, 240.0F, tier.color, 0.32F);
        p.glow(cx, cy, 112.0F, tier.light, 0.26F);
        double sweep = ui.time * 0.004;
        for (int i = 0; i < 18; i++) {
            double angle = sweep + i * Math.PI * 2 / 18;
            double half = i % 2 == 0 ? 0.07 : 0.035;
            float len = 420.0F;
            p.tri(cx, cy, tier.light, i % 2 == 0 ? 0.11F : 0.06F,
                    cx + (float) Math.cos(angle - half) * len, cy + (float) Math.sin(angle - half) * len, tier.color, 0.0F,
                    cx + (float) Math.cos(angle + half) * len, cy + (float) Math.sin(angle + half) * len, tier.color, 0.0F);
        }

        //旋转符环 + 入场冲击
        p.circle(cx, cy, 130.0F, 1.0F, tier.light, 0.28F);
        // Only even values of i are drawn, giving 20 arcs that each cover 65% of a 1/40 turn and
        // rotate against the beam sweep.
        for (int i = 0; i < 40; i += 2) {
            double a0 = -ui.time * 0.005 + i * Math.PI * 2 / 40;
            p.ring(cx, cy, 116.0F, 1.6F, a0, a0 + Math.PI * 2 / 40 * 0.65, tier.color, 0.3F);
        }
        p.glow(cx, cy + 98.0F, 120.0F, 16.0F, tier.color, 0.4F, 0.0F);
        if (age < 24.0F) {
            float k = age / 24.0F;
            p.circle(cx, cy, WarpDraw.easeOut(k) * 360.0F, 9.0F * (1.0F - k) + 0.5F, tier.light, (1.0F - k) * 0.85F);
        }
        //入场火花迸发
        for (int i = 0; i < 38; i++) {
            double angle = WarpDraw.hash(i * 11 + 3) * Math.PI * 2;
            // Sparks spread out over 26 ticks and fade over 40, so the burst is gone well before
            // the page would normally be left.
            float spread = WarpDraw.easeOut(Math.min(1.0F, age / 26.0F)) * (70.0F + WarpDraw.hash(i * 11 + 4) * 260.0F);
            float alpha = (1.0F - Mth.m_14036_(age / 40.0F, 0.0F, 1.0F)) * 0.9F;
            float sx = cx + (float) Math.cos(angle) * spread;
            float sy = cy + (float) Math.sin(angle) * spread;
            WarpDraw.sparkle(p, sx, sy, 2.0F + WarpDraw.hash(i) * 3.5F, angle, tier.light, alpha);
        }
        //向上飘散的残留粒子
        for (int i = 0; i < 26; i++) {
            float speed = 0.3F + WarpDraw.hash(i * 5 + 21) * 0.5F;
            float lift = 280.0F;
            // The rise value wraps every 280 units, and each particle starts at a hashed phase.
            // The alpha sin(rise/lift·π) is 0 at the bottom and top, so particles appear and
            // vanish without popping.
            float rise = (ui.time * speed + WarpDraw.hash(i * 5 + 22) * lift) % lift;
            float px = cx + (WarpDraw.hash(i * 5 + 23) - 0.5F) * 360.0F;
            float py = cy + 140.0F - rise;
            float alpha = Mth.m_14031_(rise / lift * 3.1415927F) * 0.5F;
            p.diamond(px, py, 1.2F, 2.4F, ui.time * 0.03 + i, tier.light, alpha);
        }
        WarpDraw.end(p);

        //物品本体：回弹入场 + 慢速悬浮
        float popIn = WarpDraw.easeOutBack(age / 11.0F);
        // The item grows from 55% of 172 units to its full size, with easeOutBack allowing a short
        // overshoot past full size.
        float size = 172.0F * (0.55F + 0.45F * popIn);
        WarpDraw.item(g, stack, cx, cy, size, 0.0F);

        //左侧信息面板：稀有度胶囊 / 星级 / 名称 / 说明
        float panel = WarpDraw.easeOut((age - 3.0F) / 10.0F);
        float alpha = WarpDraw.ease((age - 3.0F) / 8.0F);
        float px = 46.0F - (1.0F - panel) * 30.0F;
        float py = h - 134.0F;

        Component rarity = Component.m_237115_(tier.labelKey);
        float chipW = WarpDraw.width(ui.font, rarity, 0.75F) + 12.0F;
        p = WarpDraw.paint(g, c, false);
        WarpDraw.roundedRect(p, px, py, px + chipW, py + 13.0F, 6.5F, tier.color, alpha);
        for (int i = 0; i < tier.stars; i++) {
            // Each star pops in 2 ticks after the previous one, starting at age 8; stars whose pop
            // value is not above 0 are skipped.
            float pop = WarpDraw.easeOutBack((age - 8.0F - i * 2.0F) / 5.0F);
            if (pop <= 0.0F) {
                continue;
            }
            p.star(px + 7.0F + i * 15.0F, py + 53.0F, 5, 6.0F * pop, 2.8F * pop, -Math.PI / 2, tier.color, alpha);
        }
        WarpDraw.end(p);
        WarpDraw.text(g, ui.font, rarity, px + 6.0F, py + 3.0F, 0.75F, WarpDraw.argb(0x16110A, alpha), false, 0.0F);

        Component name = WarpDraw.fit(ui.font, WarpDraw.plain(stack.m_41786_()), w * 0.48F, 2.5F);
        WarpDraw.bold(g, ui.font, name, px, py + 19.0F, 2.5F, WarpDraw.argb(0xFFFFFF, alpha), true, 0.0F);
        if (stack.m_41613_() > 1) {
            WarpDraw.text(g, ui.font, Component.m_237113_("×" + stack.m_41613_()),
                    px + WarpDraw.width(ui.font, name, 2.5F) + 8.0F, py + 27.0F,
                    1.25F, WarpDraw.argb(0xFFFFFF, alpha * 0.8F), true, 0.0F);
        }
        ui.lore(stack).ifPresent(lore ->
                WarpDraw.paragraph(g, ui.font, lore, px, py + 66.0F, Math.min(260.0F, w * 0.42F),
                        0.75F, 9.0F, WarpDraw.argb(0xFFFFFF, 0.72F * alpha), 3, true, 0.0F));

        //页码与提示
        if (spotlights.size() > 1) {
            WarpDraw.text(g, ui.font, Component.m_237113_((spotIndex + 1) + " / " + spotlights.size()),
                    20.0F, 16.0F, 1.0F, WarpDraw.argb(0xFFFFFF, 0.6F), true, 0.0F);
        }
        float hintPulse = 0.45F + 0.3F * Mth.m_14031_(ui.time * 0.12F);
        WarpDraw.centered(g, ui.font, Component.m_237115_("gui.fantasyweapons.loot_token.click_continue"),
                w * 0.5F, h - 20.0F, 0.75F, WarpDraw.argb(0xFFFFFF, hintPulse * WarpDraw.ease((age - 14.0F) / 6.0F)), true, 0.0F);

        //开场闪光收束
        if (age < 7.0F) {
            p = WarpDraw.paint(g, c, false);
            p.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom,
                    WarpDraw.mix(tier.light, 0xFFFFFF, 0.6F), (1.0F - age / 7.0F) * 0.9F);
            WarpDraw.end(p);
        }

        ui.buttons.add("reveal_advance", c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, this::advance);
        // The item area calls the same advance() as the full-screen area, and it also serves the
        // hover check below.
        ui.buttons.add("reveal_item", cx - size * 0.35F, cy - size * 0.35F, cx + size * 0.35F, cy + size * 0.35F, this::advance);
        // The hover tooltip stack is only set after the entry slide-in, while the item is still
        // moving before that.
        if (ui.buttons.hot("reveal_item") && age > SPOTLIGHT_ENTRY) {
            ui.hoveredStack = stack;
        }
        skipButton(g);
    }

    //右上角跳过按钮
    private void skipButton(GuiGraphics g) {
        WarpCanvas c = ui.canvas;
        float x1 = c.width - 16.0F;
        Component label = Component.m_237115_("gui.fantasyweapons.loot_token.skip");
        // The pill is sized to the label plus 34 units of padding and chevron space, and anchored
        // 16 units from the right edge.
        float x0 = x1 - WarpDraw.width(ui.font, label, 1.0F) - 34.0F;
        float y0 = 11.0F;
        float y1 = 29.0F;
        float hover = ui.buttons.hover("reveal_skip");
        HudPainter p = WarpDraw.paint(g, c, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 9.0F, 0x090D14, 0.45F + hover * 0.2F);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 9.0F, 1.0F, 0xFFFFFF, 0.35F + hover * 0.5F);
        WarpDraw.chevrons(p, x1 - 13.0F, (y0 + y1) * 0.5F, 7.0F, 0xFFFFFF, 0.9F);
        WarpDraw.end(p);
        WarpDraw.text(g, ui.font, label, x0 + 10.0F, y0 + 5.0F, 1.0F, -1, false, 0.0F);
        // The skip button is added after the stage's full-screen advance button, and clicking it
        // calls skipAll().
        ui.buttons.add("reveal_skip", x0, y0, x1, y1, this::skipAll);
    }

    /* ================= 3. 结果汇总 ================= */

    private void renderSummary(GuiGraphics g) {
        WarpCanvas c = ui.canvas;
        float w = c.width;
        float h = c.height;
        LootTokenPoolInfo pool = ui.pool(poolId);
        // With no pool info for poolId, the standard theme and the normal pool title are used.
        WarpTheme theme = pool == null ? WarpTheme.STANDARD : WarpUi.themeFor(pool);
        ui.renderBackdrop(g, theme);
        HudPainter p = WarpDraw.paint(g, c, false);
        p.rect(c.screenLeft, c.screenTop, c.screenRight, c.screenBottom, 0x000000, 0.32F);
        WarpDraw.end(p);

        ui.renderTopBar(g, Component.m_237115_("gui.fantasyweapons.loot_token.results"),
                pool == null ? Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal") : pool.title());

        //翻牌途中点击顶栏以下任意位置推进
        if (!settled) {
            // Starts at y 32 so the top bar stays clear of the click area; the area is no longer
            // added once the cards settle.
            ui.buttons.add("summary_skip", c.screenLeft, 32.0F, c.screenRight, c.screenBottom, this::advance);
        }

        int count = items.size();
        boolean single = count == 1;
        float cw = single ? 112.0F : 76.0F;
        float ch = single ? 156.0F : 106.0F;
        float gap = 12.0F;
        float skew = single ? 9.0F : 7.0F;
        // Cards fill rows of up to five. For ten cards: perRow 5, rows 2, totalW = 5·76 + 4·12 + 7
        // = 435 and totalH = 2·106 + 12 = 224. A single result uses one larger 112×156 card.
        int perRow = single ? 1 : Math.min(5, count);
        int rows = (count + perRow - 1) / perRow;
        float totalW = perRow * cw + (perRow - 1) * gap + skew;
        float totalH = rows * ch + (rows - 1) * gap;
        float startX = (w - totalW) * 0.5F;
        float top = 54.0F;
        // Centres the grid vertically in the space between y 54 and 60 units above the bottom, and
        // pins it at y 54 when it is taller than that space.
        float startY = top + Math.max(0.0F, (h - 60.0F - top - totalH) * 0.5F);
        for (int i = 0; i < count; i++) {
            int col = i % perRow;
            int row = i / perRow;
            renderCard(g, i, startX + col * (cw + gap), startY + row * (ch + gap), cw, ch, skew);
        }

        //汇总信息与常驻操作条随结算淡入（未结算时不出现）
        float settledAlpha = settled ? WarpDraw.ease((ui.time - settledTick) / 6.0F) : 0.0F;
        int dissolvable = 0;
        for (ItemStack item : items) {
            // Each refined reward counts toward the summary text and the dissolve button, and is
            // shown as worth 3 there; for example, 4 such items show 12.
            if (LootTokenPools.isRefinedReward(item)) {
                dissolvable++;
            }
        }
        if (settled) {
            Component summary = dissolvable > 0
                    ? Component.m_237110_("gui.fantasyweapons.loot_token.result_dissolve_summary", dissolvable, dissolvable * 3)
                    : Component.m_237115_("gui.fantasyweapons.loot_token.result_saved");
            WarpDraw.centered(g, ui.font, summary, w * 0.5F, 38.0F, 0.75F,
                    WarpDraw.argb(dissolvable > 0 ? 0xFFFFFF : 0xFFE3A3, 0.75F * settledAlpha), true, 0.0F);
            renderActions(g, dissolvable, settledAlpha);
        } else {
            float hint = 0.4F + 0.25F * Mth.m_14031_(ui.time * 0.12F);
            WarpDraw.centered(g, ui.font, Component.m_237115_("gui.fantasyweapons.loot_token.click_skip"),
                    w * 0.5F, h - 24.0F, 0.75F, WarpDraw.argb(0xFFFFFF, hint), true, 0.0F);
        }
    }

    //结果页底部常驻操作条
    private void renderActions(GuiGraphics g, int dissolvable, float alpha) {
        WarpCanvas c = ui.canvas;
        float h = 22.0F;
        // The bar slides up 8 units as the settle fade-in alpha goes from 0 to 1.
        float y = c.height - 44.0F + (1.0F - alpha) * 8.0F;
        float[] widths = {116.0F, 116.0F, 116.0F, 144.0F};
        float gap = 10.0F;
        // Total width is 3·116 + 144 + 3·10 = 522, centred on the canvas.
        float total = widths[0] + widths[1] + widths[2] + widths[3] + gap * 3;
        float x = (c.width - total) * 0.5F;
        // While a warehouse action is pending, every action button is disabled.
        boolean idle = !ui.pendingAction;

        Component free = dissolvable > 0
                ? Component.m_237110_("gui.fantasyweapons.loot_token.dissolve_value", dissolvable * 3)
                : Component.m_237115_("gui.fantasyweapons.loot_token.dissolve");
        ui.darkButton(g, "act_dissolve", x, y, x + widths[0], y + h, free,
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.DISSOLVE_CURRENT, 0L),
                idle && dissolvable > 0, List.of(Component.m_237115_("gui.fantasyweapons.loot_token.dissolve_tooltip")));
        x += widths[0] + gap;
        ui.darkButton(g, "act_store", x, y, x + widths[1], y + h,
                Component.m_237115_("gui.fantasyweapons.loot_token.store_current"),
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.STORE_CURRENT, 0L),
                idle, List.of(Component.m_237115_("gui.fantasyweapons.loot_token.store_tooltip")));
        x += widths[1] + gap;
        ui.darkButton(g, "act_claim", x, y, x + widths[2], y + h,
                Component.m_237115_("gui.fantasyweapons.loot_token.claim_all"),
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.CLAIM_CURRENT, 0L),
                idle, List.of(Component.m_237115_("gui.fantasyweapons.loot_token.claim_tooltip")));

        x += widths[2] + gap;
        // Rerolling ten also needs at least 10 tokens held, matching the ten-pull the button
        // offers.
        boolean canReroll = idle && ui.tokenCount >= 10;
        ui.primaryButton(g, "act_reroll", x, y, x + widths[3], y + h,
                Component.m_237115_("gui.fantasyweapons.loot_token.reroll_ten"),
                WarpTier.LEGENDARY.color, canReroll,
                () -> ui.warehouseAction(LootWarehouseActionPacket.Action.REROLL_TEN, 0L),
                List.of(Component.m_237115_("gui.fantasyweapons.loot_token.reroll_tooltip")));
        //按钮上画一枚令牌作币种标记
        WarpDraw.item(g, new ItemStack(MyMod.LOOT_TOKEN.get()), x + 14.0F, y + h * 0.5F, 14.0F, 0.0F);
    }

    private void renderCard(GuiGraphics g, int index, float x, float y, float cw, float ch, float skew) {
        WarpCanvas c = ui.canvas;
        ItemStack stack = items.get(index);
        WarpTier tier = WarpTier.of(stack);
        float flipAge = ui.time - flipTick[index];
        float flip = Mth.m_14036_(flipAge / FLIP_TICKS, 0.0F, 1.0F);
        boolean front = flip >= 0.5F;
        // The card squeezes horizontally as |cos(flip·π)|: full width at flip 0 and 1, never below
        // 3%, and narrowest at flip 0.5, which is where front switches, about 2.5 ticks after the
        // flip starts.
        float scaleX = Math.max(0.03F, Math.abs(Mth.m_14089_(flip * 3.1415927F)));

        //每张卡按序号错开淡入
        float age = ui.time - stageTick - index * 1.2F;
        float alpha = WarpDraw.easeOut(age / 6.0F);
        // Returns before the pose push below, so an invisible card leaves the pose stack
        // unchanged.
        if (alpha <= 0.01F) {
            return;
        }
        String id = "card:" + index;
        float hot = settled ? ui.buttons.hover(id) : 0.0F;
        float hotY = hot * 3.0F;
        float centerX = x + (cw + skew) * 0.5F;
        float centerY = y + ch * 0.5F;
        //入场下落偏移 + 悬停抬起，再做翻牌横向挤压
        float yLift = (1.0F - alpha) * 16.0F - hotY;
        // Push, move to the card centre plus lift, scale on X, then move back, so the squeeze is
        // centred on the card. The m_85849_ call at the end undoes it.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centerX, centerY + yLift, 0.0F);
        g.m_280168_().m_85841_(scaleX, 1.0F, 1.0F);
        g.m_280168_().m_252880_(-centerX, -centerY, 0.0F);

        float[][] shape = WarpDraw.slantPath(x, y, x + cw, y + ch, skew);
        if (!front) {
            //卡背：斜切卡体 + 金色边框 + 菱形符文 + 中央贴图
            HudPainter p = WarpDraw.paint(g, c, false);
            WarpDraw.shadow(p, x, y, x + cw + skew, y + ch, 4.0F, 4.0F, 0.3F * alpha);
            WarpDraw.fillPath(p, shape[0], shape[1], 4, y, y + ch, 0x1E2740, alpha, 0x0B0F19, alpha);
            // Scales the skew by (ch-8)/ch so the inner border keeps the same slant as the outer
            // shape across its shorter height.
            float[][] inner = WarpDraw.slantPath(x + 4, y + 4, x + cw - 4, y + ch - 4, skew * (ch - 8) / ch);
            WarpDraw.closedStroke(p, inner[0], inner[1], 4, 1.0F, 0xE8C67A, 0.55F * alpha);
            WarpDraw.closedStroke(p, shape[0], shape[1], 4, 1.0F, 0xFFFFFF, 0.25F * alpha);
            float midX = centerX - skew * 0.0F;
            p.diamondOutline(midX, centerY, cw * 0.34F, 0.0, 1.0F, 0xE8C67A, 0.45F * alpha);
            WarpDraw.sparkle(p, midX, y + 14.0F, 4.0F, 0.0, 0xE8C67A, 0.7F * alpha);
            WarpDraw.sparkle(p, midX, y + ch - 14.0F, 4.0F, 0.0, 0xE8C67A, 0.7F * alpha);
            WarpDraw.end(p);
            float emblem = cw * 0.42F;
            WarpDraw.texture(g, CARD_BACK, midX - emblem * 0.5F, centerY - emblem * 0.5F, emblem, emblem,
                    0xFFFFFF, 0.92F * alpha, false);
            p = WarpDraw.paint(g, c, false);
            WarpDraw.roundedOutline(p, midX - emblem * 0.5F - 1.5F, centerY - emblem * 0.5F - 1.5F,
                    midX + emblem * 0.5F + 1.5F, centerY + emblem * 0.5F + 1.5F, 2.0F, 1.2F, 0xE8C67A, 0.8F * alpha);
            WarpDraw.end(p);
        } else {
            // Five-star cards pulse between 0.75 and 1, offset by card index so neighbouring cards
            // don't pulse together; other cards stay at 1.
            float glow = tier.fiveStar() ? 0.75F + 0.25F * Mth.m_14031_(ui.time * 0.15F + index) : 1.0F;
            //背景自发光
            HudPainter p = WarpDraw.paint(g, c, true);
            if (tier.fiveStar()) {
                p.glow(centerX, centerY, cw * 0.95F, ch * 0.72F, tier.color, 0.32F * glow, 0.0F);
            }
            //翻开瞬间的光爆
            float burst = flipAge - 2.5F;
            if (tier.fiveStar() && burst > 0.0F && burst < 16.0F) {
                float bk = burst / 16.0F;
                p.glow(centerX, centerY, 70.0F + bk * 90.0F, tier.light, (1.0F - bk) * 0.7F);
                p.circle(centerX, centerY, 20.0F + WarpDraw.easeOut(bk) * 110.0F,
                        5.0F * (1.0F - bk) + 0.5F, tier.color, (1.0F - bk) * 0.9F);
            }
            WarpDraw.end(p);

            //正面：倾斜卡体 + 稀有度色块 + 星级 + 名称
            p = WarpDraw.paint(g, c, false);
            WarpDraw.shadow(p, x, y, x + cw + skew, y + ch, 4.0F, 4.0F, 0.3F);
            WarpDraw.fillPath(p, shape[0], shape[1], 4, y, y + ch, 0x121826, 0.97F,
                    WarpDraw.mix(tier.deep, tier.color, 0.5F), 0.97F);
            float labelTop = y + ch - 30.0F;
            // Horizontal offset of the slanted edge at the label band's top, so the dark band
            // follows the card's edge; for example, skew 7 and ch 106 give 7·30/106 ≈ 1.98.
            float slantAtLabel = skew * (y + ch - labelTop) / ch;
            WarpDraw.fillPath(p,
                    new float[] {x + slantAtLabel, x + cw + slantAtLabel, x + cw, x},
                    new float[] {labelTop, labelTop, y + ch, y + ch},
                    4, labelTop, y + ch, 0x000000, 0.2F, 0x000000, 0.5F);
            WarpDraw.end(p);
            p = WarpDraw.paint(g, c, true);
            p.glow(centerX + skew * 0.1F, y + ch * 0.4F, cw * 0.62F, tier.color, 0.42F);
            WarpDraw.end(p);
            p = WarpDraw.paint(g, c, false);
            WarpDraw.closedStroke(p, shape[0], shape[1], 4, 1.1F,
                    hot > 0.01F ? 0xFFFFFF : tier.color, (0.65F + hot * 0.35F) * glow);
            p.line(x, y + ch, x + cw, y + ch, 2.2F, tier.color, 1.0F);

            WarpDraw.starRow(p, tier.stars, centerX - skew * 0.25F, y + ch - 21.0F, cw >= 100.0F ? 3.4F : 2.6F,
                    1.1F, tier.color, 1.0F);
            WarpDraw.end(p);

            //物品：翻面时从 1.12 倍弹到正常
            float itemPop = 1.0F + (flip >= 1.0F ? 0.0F : 0.12F * (1.0F - flip));
            WarpDraw.item(g, stack, centerX + skew * 0.08F, y + ch * 0.4F, cw * 0.6F * itemPop, 0.0F);

            Component label = WarpDraw.fit(ui.font, WarpDraw.plain(stack.m_41786_()), cw - 6.0F, 0.75F);
            WarpDraw.centered(g, ui.font, label, centerX - skew * 0.4F, y + ch - 13.0F, 0.75F,
                    WarpDraw.argb(tier.fiveStar() ? tier.light : 0xFFFFFF, 1.0F), true, 0.0F);
            if (stack.m_41613_() > 1) {
                WarpDraw.right(g, ui.font, Component.m_237113_("×" + stack.m_41613_()),
                        x + cw + skew - 6.0F, y + 6.0F, 0.75F, -1, true, 0.0F);
            }

            if (settled) {
                // Hover-only button with an empty action, added once the cards settle, so the
                // tooltip stack is set only after every card is face up.
                ui.buttons.add(id, x, y, x + cw + skew, y + ch, () -> {});
                if (ui.buttons.hot(id)) {
                    ui.hoveredStack = stack;
                }
            }
        }

        g.m_280168_().m_85849_();
    }

    private static float frac(float v) {
        // Wraps ring and star depths so they repeat as traveled keeps growing.
        return v - Mth.m_14143_(v);
    }
}
