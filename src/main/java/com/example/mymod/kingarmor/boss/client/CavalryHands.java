/*
 * Draws the main-hand weapon in first person in place of the vanilla hand, and trails a glow
 * behind the blade. This happens while the player rides a cavalry mount, or while they are on foot
 * holding the moon rite item in a charge or cut. onRenderHand takes its pose from sample (eased
 * keyframe tables per KingRide act, blended into a gallop bob) or from moon (charge and three-cut
 * poses read from MoonRitePoses). It turns the pose's yaw, pitch and roll into a rotation and
 * renders the stack with its grip at the pose point. Static state carries across frames: sample
 * keeps entryAct, entry and last so each act starts from the previous frame's pose, and trail
 * keeps a queue of recent blade samples.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 第一人称手持武器：骑乘时按 {@link KingRide} 的行动帧台摆出武器，
 * 徒步手持月之仪时按 {@link MoonRitePoses} 摆出架势，挥动时画出拖尾。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CavalryHands
{
    private CavalryHands() {}

    /** 骑乘时武器的缩放。 */
    private static final float SCALE = 1.05f;
    /** 月之仪架势时武器的缩放。 */
    private static final float MOON_SCALE = 0.95f;

    //---------------------------- 手姿 ----------------------------

    /** 手帧姿态：视野空中的位置 + 剑刃朝向（yaw/pitch/roll，度）。 */
    record Fp(float x, float y, float z, float yaw, float pitch, float roll)
    {
        /**
         * Blends each component linearly by t, so t = 0 gives this pose and t = 1 gives to; angles
         * blend as plain numbers, so yaw 170 to -170 sweeps through 0 instead of wrapping.
         */
        Fp lerp(Fp to, float t) { return new Fp(Mth.m_14179_(t, x, to.x), Mth.m_14179_(t, y, to.y),
            Mth.m_14179_(t, z, to.z), Mth.m_14179_(t, yaw, to.yaw), Mth.m_14179_(t, pitch, to.pitch),
            Mth.m_14179_(t, roll, to.roll)); }

        /**
         * Keeps hand position and roll and swaps only the blade's yaw and pitch, giving
         * follow-through keys that turn the blade without moving the hand.
         */
        Fp blade(float yaw, float pitch) { return new Fp(x, y, z, yaw, pitch, roll); }
    }

    /**
     * One keyframe: t in ticks of KingRide.actAge, the pose to reach, and the easing used on the
     * segment arriving at this key.
     */
    record FKey(float t, Fp p, KingChoreo.Ease ease) {}

    /** 骑乘静持：武器平端在身前。 */
    static final Fp COUCH = new Fp(0.55f, -0.5f, -0.4f, -3.0f, 6.0f, 60.0f);

    /** 挥砍残影留存的时长（tick）。 */
    private static final int TRAIL = 6;

    //---------------------------- 行动帧台 ----------------------------

    private static final Map<KingRide.Act, FKey[]> ACTS = new EnumMap<>(KingRide.Act.class);
    /**
     * Act whose entry pose was captured; null while no act table is playing.
     */
    private static KingRide.Act entryAct;
    /**
     * Pose the current act blends from before its first key.
     */
    private static Fp entry = COUCH;
    /**
     * Pose returned by the previous sample call, whether from an act or the gallop.
     */
    private static Fp last = COUCH;
    /**
     * Returns the live table, so changes to it change first-person playback.
     */
    static Map<KingRide.Act, FKey[]> acts() { return ACTS; }

    /**
     * Key times must rise within each array, because sample picks the first key at or after t and
     * measures u against the previous key.
     */
    static
    {
        // 举起：高举过头 → 挥转 → 砸下 → 收回平端
        Fp aloft = new Fp(0.60f, -0.12f, -0.70f, 10f, 58f, 20f);
        // Holds aloft from tick 8 to 16 while the blade turns, comes down by 29, snaps down with
        // OUT easing at 33 and is back at COUCH by 38.
        ACTS.put(KingRide.Act.RAISE, new FKey[] {
            k(8f, aloft), k(16f, aloft.blade(22f, 52f)),
            k(24f, aloft.blade(-2f, 64f)),
            k(29f, new Fp(0.60f, -0.05f, -0.60f, 4f, 75f, 10f)),
            out(33f, new Fp(0.45f, -0.45f, -0.75f, -2f, -22f, 75f)),
            k(38f, COUCH) });
        // 横扫：蓄势（左 / 右）→ 横向斩出 → 收回平端
        Fp windL = new Fp(-0.08f, -0.12f, -0.65f, -38f, 18f, 55f);
        // cutR is where a sweep from windL ends; windR and cutL are the mirrored pair used for a
        // sweep from the right.
        Fp cutR = new Fp(0.62f, -0.38f, -0.60f, 45f, -4f, 55f);
        Fp windR = new Fp(0.72f, -0.10f, -0.60f, 40f, 18f, 55f);
        Fp cutL = new Fp(0.00f, -0.38f, -0.70f, -42f, -4f, 55f);
        // Wind-up by 7, blade twist at 9, OUT-eased cut across by 11, follow-through at 14, COUCH
        // at 24.
        ACTS.put(KingRide.Act.SWEEP_FROM_LEFT, new FKey[] {
            k(7f, windL), k(9f, windL.blade(-44f, 22f)),
            out(11f, cutR), k(14f, cutR.blade(52f, -6f)),
            k(24f, COUCH) });
        ACTS.put(KingRide.Act.SWEEP_FROM_RIGHT, new FKey[] {
            k(7f, windR), k(9f, windR.blade(46f, 22f)),
            out(11f, cutL), k(14f, cutL.blade(-50f, -6f)),
            k(24f, COUCH) });
        // 后扬：举过头顶 → 砸下 → 收回平端
        Fp over = new Fp(0.40f, -0.05f, -0.70f, 4f, 62f, 10f);
        Fp slam = new Fp(0.42f, -0.45f, -0.80f, 2f, -24f, 75f);
        // FINISH and FINISH_SWEEP end on salute instead of COUCH; sample then blends salute into
        // the gallop pose over the 8 ticks after the last key.
        Fp salute = new Fp(0.60f, -0.10f, -0.70f, 6f, 64f, 20f);
        // The slam uses IN easing, so it speeds up into the hit at tick 8 and then holds until 11.
        ACTS.put(KingRide.Act.REAR, new FKey[] {
            k(5f, over), k(6.5f, over.blade(4f, 70f)),
            in(8f, slam), k(11f, slam), k(20f, COUCH) });
        // 终结：举过头顶 → 砸下 → 举剑致意
        ACTS.put(KingRide.Act.FINISH, new FKey[] {
            k(4f, over), in(6f, slam), k(10f, slam), k(20f, salute) });
        // 终结横扫：砸下后接一记横斩，再举剑致意
        ACTS.put(KingRide.Act.FINISH_SWEEP, new FKey[] {
            k(4f, over), in(6f, slam), k(9f, windL.blade(-48f, 22f)),
            out(13f, cutR.blade(60f, -4f)), k(16f, cutR.blade(66f, -6f)),
            k(24f, salute) });
    }

    /**
     * Default key with SMOOTH easing; out and in build keys with OUT and IN easing for snaps and
     * strikes.
     */
    private static FKey k(float t, Fp p) { return new FKey(t, p, KingChoreo.Ease.SMOOTH); }

    private static FKey out(float t, Fp p) { return new FKey(t, p, KingChoreo.Ease.OUT); }

    private static FKey in(float t, Fp p) { return new FKey(t, p, KingChoreo.Ease.IN); }

    //---------------------------- 月之仪架势 ----------------------------

    /** 蓄力姿态：拔出 / 绷紧。 */
    private static final Fp MOON_DRAW = new Fp(0.50f, -0.32f, -0.42f, 150f, 32f, 50f);
    private static final Fp MOON_TENSE = new Fp(0.52f, -0.38f, -0.36f, 162f, 40f, 50f);
    /** 三段斩击各自的终点姿态。 */
    private static final Fp[] MOON_CUTS = {
        new Fp(-0.25f, -0.30f, -0.62f, -64f, -6f, 50f),
        new Fp(0.62f, -0.24f, -0.56f, 66f, 6f, 50f),
        new Fp(-0.08f, 0.02f, -0.62f, -48f, 36f, 50f) };
    /**
     * Resting pose the charge starts from and a finished combo returns to.
     */
    private static final Fp MOON_HAND = new Fp(0.52f, -0.50f, -0.62f, 8f, 30f, 20f);

    /** 月之仪的第一人称姿态；既不在蓄力也不在斩击中时为 null。 */
    static Fp moon(LocalPlayer player, float partial)
    {
        float charging = MoonRitePoses.charging(player, partial);
        double[] cuts = MoonRitePoses.cuts(player, partial);
        // cuts[0..2] are read as per-cut ages in ticks and cuts[3] as the count n; the combo
        // counts as active only in the first 24 ticks of the first cut, and a charge is shown only
        // when no combo is active.
        boolean active = cuts != null && cuts[0] >= 0 && cuts[0] < 24;
        // Draw then tense: at charging = 15 the draw is done and the tense blend is at u = (15 -
        // 10) / 17 ≈ 0.29 before easing.
        if (charging >= 0 && !active)
        {
            // 拔出 10 tick，绷紧 17 tick，蓄满后轻颤
            Fp p = charging < 10 ? MOON_HAND.lerp(MOON_DRAW,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, charging / 10f))
                : MOON_DRAW.lerp(MOON_TENSE,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, (charging - 10f) / 17f));
            // From 30 ticks of charge, a sine of world time at 2.3 rad per tick shakes x and y
            // together by up to 0.008.
            if (charging >= 30)
            {
                float s = (float) Math.sin((player.m_9236_().m_46467_() + partial)
                    * 2.3) * 0.008f;
                p = new Fp(p.x + s, p.y + s, p.z, p.yaw, p.pitch, p.roll);
            }
            return p;
        }
        // Not charging and no active combo: null, and the caller leaves the vanilla hand alone.
        if (!active) return null;
        int n = (int) cuts[3];
        Fp p = MOON_TENSE;
        int idx = 0;
        // Walks the started cuts in order, stopping at the first NaN or negative age. Each cut
        // blends over 2 ticks of its age from the previous cut's end, the first from MOON_TENSE.
        // For cuts {5, 1, NaN, n}, cut 1 is at u = 0.5 and idx = 1.
        for (int c = 0; c < 3 && !Double.isNaN(cuts[c]) && cuts[c] >= 0; c++)
        {
            Fp from = c == 0 ? MOON_TENSE : MOON_CUTS[c - 1];
            p = from.lerp(MOON_CUTS[c], KingChoreo.ease(KingChoreo.Ease.OUT,
                (float) (cuts[c] / 2.0)));
            idx = c;
        }
        // Recovery starts only on the last expected cut (idx ≥ n - 1) after 3 ticks of its age: it
        // blends to MOON_HAND over 6 ticks, so an age of 6 gives u = 0.5, and from 9 on it returns
        // null.
        if (idx >= n - 1 && cuts[idx] > 3)
        {
            double u = (cuts[idx] - 3) / 6.0;
            if (u >= 1) return null;
            p = MOON_CUTS[idx].lerp(MOON_HAND,
                KingChoreo.ease(KingChoreo.Ease.SMOOTH, (float) u));
        }
        return p;
    }

    //---------------------------- 投渲染 ----------------------------

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event)
    {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // Only the main-hand pass is replaced; the off-hand renders as usual.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (mc.m_91288_() != player) return;   // 只在镜头附着于玩家本身时
        boolean ride = CavalryRiders.rides(player);
        // Riding takes priority, so moon is sampled only on foot with the moon rite item in the
        // main hand.
        Fp moon = !ride && player.m_21205_().m_150930_(MyMod.MOON_RITE.get())
            ? moon(player, event.getPartialTick()) : null;
        if (!ride && moon == null) return;
        ItemStack stack = player.m_21205_();
        KingChoreo.Weapon w = KingChoreo.Weapon.of(stack);
        // Both checks come before cancelling, so the vanilla hand is hidden only when a weapon
        // will be drawn in its place.
        if (stack.m_41619_() || w == null) return;

        event.setCanceled(true);
        float partial = event.getPartialTick();
        Fp p = ride ? sample(player, partial) : moon;
        float scale = ride ? SCALE : MOON_SCALE;
        PoseStack pose = event.getPoseStack();
        // Pushed here and popped before trail runs, so the trail is drawn in the event's view
        // space where p and d live.
        pose.m_85836_();
        pose.m_252880_(p.x, p.y, p.z);
        // Unit blade direction from yaw and pitch in degrees: yaw 0 and pitch 0 point along -z
        // into the view, yaw 90 points along +x, and pitch 90 points along +y.
        Vector3f d = new Vector3f(
            Mth.m_14031_(p.yaw * 0.017453292f) * Mth.m_14089_(p.pitch * 0.017453292f),
            Mth.m_14031_(p.pitch * 0.017453292f),
            -Mth.m_14089_(p.yaw * 0.017453292f) * Mth.m_14089_(p.pitch * 0.017453292f));
        // flat gives the normal n rolled by p.roll, and e = d × n completes the frame (d, e, n).
        // The transposed weapon basis then carries the item's axis onto d, its across onto e and
        // its z onto n, when that basis is orthonormal.
        Vector3f n = KingChoreo.flat(d, p.roll);
        Vector3f e = new Vector3f(d).cross(n).normalize();
        Matrix3f r = new Matrix3f(d, e, n).mul(new Matrix3f(w.axis(), w.across(),
            new Vector3f(0, 0, 1)).transpose());
        // The rotation goes into both the position and the normal matrix, so the item's lighting
        // turns with the blade.
        pose.m_85850_().m_252922_().mul(new Matrix4f(r));
        pose.m_85850_().m_252943_().mul(r);
        pose.m_85841_(scale, scale, scale);
        // The grip is shifted to the origin after scaling, so it lands exactly on the pose point.
        Vector3f grip = w.itemPoint(w.grip);
        pose.m_252880_(-grip.x, -grip.y, -grip.z);   // 握柄落手
        mc.m_91291_().m_269491_(player, stack, ItemDisplayContext.NONE, false, pose,
            event.getMultiBufferSource(), player.m_9236_(), event.getPackedLight(),
            OverlayTexture.f_118083_, player.m_19879_());
        pose.m_85849_();
        trail(event, p, d, w, scale, player.m_9236_().m_46467_() + partial);
    }

    //---------------------------- 挥砍拖尾 ----------------------------

    /** 刃尖与剑身中点的采样历史——残影沿剑刃展开。 */
    private static final ArrayDeque<Swing> SWINGS = new ArrayDeque<>();

    /**
     * One trail sample: world time in ticks with partial, plus the tip and blade-middle points in
     * view space.
     */
    private record Swing(double time, Vector3f tip, Vector3f mid) {}

    private static void trail(RenderHandEvent event, Fp p, Vector3f d, KingChoreo.Weapon w,
        float scale, double now)
    {
        // Blade length in view units: the weapon span from the grip, /16 to blocks, times the
        // render scale, divided by w.scale. tip lies that far along d from the hand and mid lies
        // at 55 percent of it.
        float span = w.span(w.grip, 1) / 16f * scale / w.scale;
        Vector3f hand = new Vector3f(p.x, p.y, p.z);
        Vector3f tip = new Vector3f(d).mul(span).add(hand);
        Vector3f mid = new Vector3f(d).mul(span * 0.55f).add(hand);
        Swing last = SWINGS.peekLast();
        // A sample is added only if more than 0.3 ticks have passed since the last one, which
        // limits growth at high frame rates. Samples older than TRAIL ticks drop from the front,
        // so the queue stays ordered by time.
        if (last == null || now - last.time > 0.3) SWINGS.addLast(new Swing(now, tip, mid));
        while (!SWINGS.isEmpty() && now - SWINGS.peekFirst().time > TRAIL) SWINGS.removeFirst();
        // A quad needs two samples.
        if (SWINGS.size() < 2) return;
        VertexConsumer out = event.getMultiBufferSource().m_6299_(KingFxPainter.GLOW);
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        Swing prev = null;
        for (Swing s : SWINGS)
        {
            if (prev != null)
            {
                // Samples lie more than 0.3 ticks apart, so the time gap is never zero. Tip speed
                // per tick maps to 0 at 0.12 or less and to 1 at 0.37 or more; for example, 0.245
                // gives 0.5.
                float speed = Mth.m_14036_((s.tip.distance(prev.tip)
                    / (float) (s.time - prev.time) - 0.12f) / 0.25f, 0f, 1f);
                // Alpha also fades linearly with age, reaching 0 at TRAIL ticks, and nearly
                // invisible quads are skipped.
                float a0 = speed * (float) (1 - (now - prev.time) / TRAIL);
                float a1 = speed * (float) (1 - (now - s.time) / TRAIL);
                if (a0 + a1 > 0.02f) quad(out, m, prev.mid, prev.tip, s.tip, s.mid, a0, a1);
            }
            prev = s;
        }
    }

    /**
     * Vertex order is mid, tip, tip, mid, so each quad covers the outer part of the blade between
     * two samples. The tip edge gets 0.55 of the alpha and the inner edge 0.05, so the glow fades
     * toward the hilt.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vector3f midA, Vector3f tipA,
        Vector3f tipB, Vector3f midB, float a0, float a1)
    {
        vertex(out, m, midA, 1f, 0.8f, 0.4f, a0 * 0.05f);   // 后缘深橙
        vertex(out, m, tipA, 1f, 0.95f, 0.8f, a0 * 0.55f);  // 刃尖暖白
        vertex(out, m, tipB, 1f, 0.95f, 0.8f, a1 * 0.55f);
        vertex(out, m, midB, 1f, 0.8f, 0.4f, a1 * 0.05f);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vector3f p, float r, float g,
        float b, float a)
    {
        // Alpha is clamped to 0..1, since speed times age can be pushed past either end by the
        // 0.55 and 0.05 factors only in theory.
        out.m_252986_(m, p.x, p.y, p.z).m_85950_(r, g, b, Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    //---------------------------- 姿态请求 ----------------------------

    /** 当前手帧姿态——骑乘时：行动帧台 / 冲锋晃 / 静持。 */
    static Fp sample(LocalPlayer player, float partial)
    {
        // The gallop pose is needed on every path: as the idle pose, and as the target once an
        // act's last key has passed.
        Fp gallop = gallop(player, partial);
        KingRide.Act act = KingRide.act(player);
        FKey[] keys = act == null ? null : ACTS.get(act);
        float t = KingRide.actAge(player, partial);
        // With no table, or more than 8 ticks past the last key, the act is forgotten, so a later
        // act (even a repeat of the same one) captures a fresh entry pose.
        if (keys == null || t > keys[keys.length - 1].t + 8f)
        {
            entryAct = null;
            last = gallop;   // 记下，供下个行动起手衔接
            return gallop;
        }
        // last is updated on every path, so entry is exactly the pose shown on the frame before
        // the act began.
        if (act != entryAct)
        {
            entryAct = act;   // 新行动从上一帧的姿态起手
            entry = last;
        }
        Fp p;
        // Before the first key the pose blends from entry, so RAISE at t = 4 is halfway, before
        // easing, toward aloft. In the 8 ticks after the last key it blends into the gallop pose.
        if (t <= keys[0].t)
            p = entry.lerp(keys[0].p, KingChoreo.ease(keys[0].ease, t / keys[0].t));
        else if (t >= keys[keys.length - 1].t)
            p = keys[keys.length - 1].p.lerp(gallop,
                KingChoreo.ease(KingChoreo.Ease.SMOOTH,
                    (t - keys[keys.length - 1].t) / 8f));
        else
        {
            // Between keys, the first key at or after t closes the segment and supplies the
            // easing. SWEEP_FROM_LEFT at t = 10 lies between keys 9 and 11, giving u = 0.5 with
            // OUT easing.
            p = keys[keys.length - 1].p;
            for (int i = 1; i < keys.length; i++)
            {
                if (t <= keys[i].t)
                {
                    float u = (t - keys[i - 1].t) / (keys[i].t - keys[i - 1].t);
                    p = keys[i - 1].p.lerp(keys[i].p,
                        KingChoreo.ease(keys[i].ease, u));
                    break;
                }
            }
        }
        last = p;
        return p;
    }

    private static Fp gallop(LocalPlayer player, float partial)
    {
        // Horizontal distance the mount moved over the last tick; 0 when not mounted.
        Entity mount = player.m_20202_();
        float speed = mount == null ? 0 : (float) Math.sqrt(
            (mount.m_20185_() - mount.f_19854_) * (mount.m_20185_() - mount.f_19854_)
                + (mount.m_20189_() - mount.f_19856_) * (mount.m_20189_() - mount.f_19856_));
        // Full bob is reached at 0.45 blocks per tick, so 0.225 gives half.
        float moving = Mth.m_14036_(speed / 0.45f, 0, 1);
        float t = player.m_9236_().m_46467_() + partial;
        // A sine of world time at 0.95 rad per tick lifts y and pitch together, while z shifts by
        // up to 0.02 with speed alone.
        float s = Mth.m_14031_(t * 0.95f) * moving;   // 冲锋：上下颠 + 点头
        return new Fp(COUCH.x, COUCH.y + 0.025f * s, COUCH.z + 0.020f * moving,
            COUCH.yaw, COUCH.pitch + 1.5f * s, COUCH.roll);
    }
}
