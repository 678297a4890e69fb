/*
 * Draws translucent water effects for Guanlan blade performances and hit contacts once per frame,
 * at the after-particles render stage. render reads the active performances and contacts from
 * GuanlanPresentation and drops any that are too far from the camera or hidden from the viewer. It
 * then sends each performance to routines chosen by its action. All geometry goes through one
 * GuanlanBrush, which is begun before the loops and finished after them. The helpers share five
 * static 256-slot buffers that each routine refills just before handing them to the brush, and
 * seeded noise keeps every shape repeatable.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3d;

/** 观澜的水效渲染：剑痕、格挡、释放与命中水花，全部以半透明绘制。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanWaterRenderer {

    /**
     * Squared cutoff, 96 * 96 = 9216, compared against the measure from a packet origin to the
     * camera so the square root can be skipped.
     */
    private static final double RANGE_SQR = 96.0 * 96.0;
    /**
     * Height above the packet origin at which the suspended water sheet hangs, and from which it
     * falls on release.
     */
    private static final double HEAVEN_HEIGHT = 5.0;
    /**
     * Age span, in the same units as age, over which a released sheet falls from HEAVEN_HEIGHT to
     * the ground.
     */
    private static final double HEAVEN_FALL = 1.6;

    private GuanlanWaterRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the after-particles stage draws; every other stage of the event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        var performances = GuanlanPresentation.performances();
        var contacts = GuanlanPresentation.contacts();
        // Returns before GuanlanBrush.begin, so no brush is ever begun without the matching finish
        // at the end of this method.
        if (performances.isEmpty() && contacts.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick();
        // Every effect's age is measured from this shared, partial-tick-adjusted clock.
        double now = GuanlanPresentation.now(partial);
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        // The brush is built from the event pose's matrix and the camera position; it collects all
        // geometry until brush.finish.
        GuanlanBrush brush = GuanlanBrush.begin(event.getPoseStack().m_85850_().m_252922_(), cam);
        var viewer = mc.f_91074_;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();

        for (var entry : performances.entrySet()) {
            Entity actor = mc.f_91073_.m_6815_(entry.getKey());
            // Actors missing from the client level are skipped here, before hidden is consulted.
            if (actor == null || hidden(actor, viewer)) {
                continue;
            }
            GuanlanPresentation.Performance p = entry.getValue();
            // The range test uses the packet origin, not the actor's current position.
            if (p.packet.origin().m_82557_(cam) > RANGE_SQR) {
                continue;
            }
            // The viewer's own performance gets the first-person frame only while the camera is
            // first-person.
            boolean self = actor == viewer && firstPerson;
            Vec3 feet = actor.m_20318_(partial);
            double age = p.motionAge(now);
            var action = p.action;

            // 剑痕：斩击与释放共用这条轨迹
            if (action.isSlash() || action.isRelease()) {
                // In first person the trail is mapped through the hand's field of view so it
                // matches the held blade on screen; otherwise it follows the body's eye and look
                // direction.
                Frame frame = self ? handFrame(event, camera, viewer, partial)
                        : bodyFrame(actor, partial);
                // Only players can be left-handed; any other actor takes the right-handed pose.
                boolean left = actor instanceof Player lp
                        && lp.m_5737_() == HumanoidArm.LEFT;
                trail(brush, p, age, frame, left);
            }

            switch (action) {
                case SLASH_3 -> groundSplash(brush, p, age);
                case STILL -> stillWater(brush, feet.m_82520_(0, 0.03, 0), age, 1.0, self);
                case RETURN -> {
                    if (p.previous == GuanlanBlade.Action.STILL) {
                        // If a return follows a still stance, the pool is drawn at its settled age
                        // of 40 and weighted by ease, which goes from 1 toward 0 as age approaches
                        // 4.
                        double ease = 1.0 - GuanlanBrush.smooth(age / 4.0);
                        stillWater(brush, feet.m_82520_(0, 0.03, 0), 40.0, ease, self);
                    }
                }
                case BLOCK_RING, BLOCK_HEAVEN -> block(brush, p, actor, feet, age, partial, self);
                case RELEASE_RING, RELEASE_HEAVEN -> release(brush, p, age);
                default -> { }
            }
        }
        // Contacts are drawn after all performances, into the same brush.
        for (var c : contacts) {
            if (c.packet().origin().m_82557_(cam) > RANGE_SQR) {
                continue;
            }
            Entity actor = mc.f_91073_.m_6815_(c.entityId());
            // actor may be null here; hidden then returns false, so the splash still draws at the
            // packet origin.
            if (hidden(actor, viewer)) {
                continue;
            }
            // Splash age is now minus the contact's start, so a contact whose start lies ahead of
            // now yields a negative age and is skipped inside splash.
            splash(brush, c.packet().origin(), yaw(c.packet().yaw()),
                    now - c.start(), c.packet().heaven());
        }
        brush.finish();
    }

    // ————— 剑痕坐标系 —————

    /** 剑痕坐标系：把剑模型空间的点映射到世界，可附带视角摆动。 */
    private record Frame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward,
                         double lateral, double depth, double swayPitch, double swayYaw) {
        /**
         * The point is copied first, so the caller's vector is never rotated in place.
         */
        Vec3 at(Vector3d point) {
            Vector3d p = new Vector3d(point);
            if (swayPitch != 0 || swayYaw != 0) {
                // Sway rotates about Y and then about X, in degrees converted to radians, and only
                // when either angle is non-zero.
                p.rotateY(Math.toRadians(swayYaw)).rotateX(Math.toRadians(swayPitch));
            }
            // Model x scales along right and y along up by lateral; model -z maps onto forward
            // scaled by depth, so a negative model z lies ahead.
            return origin.m_82549_(right.m_82490_(p.x * lateral))
                    .m_82549_(up.m_82490_(p.y * lateral))
                    .m_82549_(forward.m_82490_(-p.z * depth));
        }

        /**
         * The lateral factor is what trail uses to scale strand widths and droplet offsets.
         */
        double scale() {
            return lateral;
        }
    }

    /**
     * Fixed scale for the third-person frame, applied to both lateral and depth.
     */
    private static final double BODY_SCALE = 1.35;

    /** 第三人称：以眼位与视线朝向建立坐标系。 */
    private static Frame bodyFrame(Entity actor, float partial) {
        Vec3 eye = actor.m_20299_(partial);
        float pitch = actor.m_5686_(partial);
        float yaw = actor.m_5675_(partial);
        // Forward takes pitch into account, while right is built with zero pitch and yaw + 90, so
        // right always stays horizontal.
        Vec3 forward = Vec3.m_82498_(pitch, yaw);
        Vec3 right = Vec3.m_82498_(0.0F, yaw + 90.0F);
        // Up is right crossed with forward and then normalized, which keeps the frame orthogonal
        // when the actor looks up or down.
        Vec3 up = right.m_82537_(forward).m_82541_();
        return new Frame(eye, right, up, forward,
                BODY_SCALE, BODY_SCALE, 0.0, 0.0);
    }

    /** 第一人称：按手持物品的固定视场角换算到世界视场，并叠加视角摆动。 */
    private static Frame handFrame(RenderLevelStageEvent event, Camera camera, LocalPlayer player, float partial) {
        Vec3 forward = new Vec3(camera.m_253058_());
        Vec3 up = new Vec3(camera.m_253028_());
        // The camera's third axis is negated to serve as right.
        Vec3 right = new Vec3(camera.m_252775_()).m_82490_(-1.0);
        // For a perspective projection m11 is 1/tan(fov/2), so worldTan is the tangent of half the
        // world's vertical field of view.
        double worldTan = 1.0F / event.getProjectionMatrix().m11();
        double handFov = 70.0;
        // 水下与岩浆中手持物品的视场同样会收窄
        FogType fluid = camera.m_167685_();
        if (fluid == FogType.WATER || fluid == FogType.LAVA) {
            // In water or lava the 70-degree hand view is multiplied by a factor taken between 1.0
            // and 0.85714287 from a game option; at 0.85714287 it becomes 60.
            handFov *= Mth.m_14139_(Minecraft.m_91087_().f_91066_.m_231925_().m_231551_(), 1.0, 0.85714287);
        }
        // lateral rescales hand-space points into world space. With a world fov of 70 it is 1;
        // with 90 it is tan 45 / tan 35, about 1.43.
        double lateral = worldTan / Math.tan(Math.toRadians(handFov / 2.0));
        float xBob = Mth.m_14179_(partial, player.f_108588_, player.f_108586_);
        float yBob = Mth.m_14179_(partial, player.f_108587_, player.f_108585_);
        // Sway is one tenth of the gap between the player's rotation and the value blended from
        // the two fields by partial, so a 20-degree gap gives 2 degrees.
        double pitch = (player.m_5686_(partial) - xBob) * 0.1;
        double yaw = (player.m_5675_(partial) - yBob) * 0.1;
        return new Frame(camera.m_90583_(), right, up, forward, lateral, 1.0, pitch, yaw);
    }

    /**
     * The longest stretch of blade motion, in age units, that one trail spans.
     */
    private static final double TRAIL_TICKS = 1.8;

    /**
     * Scratch point buffers shared by every drawing routine in this class; each routine overwrites
     * them right before use, and at most 72 slots are filled, well under the 256 available.
     */
    private static final Vec3[] ringA = new Vec3[256];
    private static final Vec3[] ringB = new Vec3[256];
    private static final Vec3[] ringC = new Vec3[256];
    /**
     * Per-row alpha weights handed to sheet and strand alongside the point buffers.
     */
    private static final float[] ROWS = new float[256];
    /**
     * Per-row width factors; fill resets them to 1 where a routine needs uniform width.
     */
    private static final float[] WIDTHS = new float[256];

    /** 剑痕：水锋（半透明水幕）+ 浪头（白沫卷边），尾端甩出水珠。 */
    @SuppressWarnings({"IntegerDivisionInFloatingPointContext", "IntegerMultiplicationImplicitCastToLong"})
    private static void trail(GuanlanBrush brush, GuanlanPresentation.Performance p, double age,
                              Frame frame, boolean left) {
        var action = p.action;
        double strike = GuanlanBlade.strikeTime(action);
        // 剑痕只取击发前后的一段时间窗
        double lead = strike - 1.2;
        double tail = strike + 1.4;
        double t1 = Math.min(age, tail);
        double t0 = Math.max(lead, t1 - TRAIL_TICKS);
        // After the window closes, life fades over the next 2.5 units of age.
        double life = 1.0 - GuanlanBrush.smooth((age - tail) / 2.5);
        // Skips a span shorter than 0.05, which includes any age before the window, where t1 - t0
        // is negative; at age 3.82 in the example above, the span is 0.02.
        if (t1 - t0 < 0.05 || life <= 0.01) {
            return;
        }
        boolean power = action == GuanlanBlade.Action.SLASH_3 || action.isRelease();
        int n = 18;
        double speed = 0;
        Vector3d last = null;
        for (int i = 0; i < n; i++) {
            // Eighteen evenly spaced sample times cover [t0, t1], the last one at t1.
            double tick = t0 + (t1 - t0) * i / (n - 1);
            var pose = GuanlanBlade.sample(action, tick, p.entry);
            if (left) {
                pose = GuanlanBlade.mirrored(pose);
            }
            // Three points per sampled pose, taken at 1.02, 0.40 and 0.82 along the blade, form
            // the edge, the inner border and the crest line.
            Vector3d tip = GuanlanBlade.bladePoint(pose, 1.02);
            Vector3d mid = GuanlanBlade.bladePoint(pose, 0.40);
            Vector3d crest = GuanlanBlade.bladePoint(pose, 0.82);
            // 剑速越快，水痕越显；慢处几乎不见
            speed = last == null ? speed : tip.distance(last) / Math.max(1e-4, (t1 - t0) / (n - 1));
            last = tip;
            double vigour = GuanlanBrush.smooth((speed - 0.35) / 0.45);
            // heat grows from 0 at the oldest sample to 1 at the newest, curved by the 1.3 power,
            // so the trail brightens toward the blade.
            double heat = Math.pow(i / (double) (n - 1), 1.3);
            ringA[i] = frame.at(mid);
            ringB[i] = frame.at(tip);
            ringC[i] = frame.at(crest);
            ROWS[i] = (float) (heat * vigour * life);
            WIDTHS[i] = (float) (0.5 + 0.5 * heat);
        }
        // 最旧的一行减半，尾端不硬切
        if (n > 1) {
            // heat already makes row 0 zero; giving it half of row 1 instead softens the cut at
            // the old end.
            ROWS[0] = ROWS[1] * 0.5f;
        }
        // The third slash and the releases draw a wider, thicker trail and throw more droplets.
        boolean wide = power;
        double s = frame.scale();
        // 水锋：剑身到剑尖之间的半透明水幕
        brush.sheet(brush.water, ringA, ringB, ROWS, n,
                GuanlanBrush.SEA, 0.06f, GuanlanBrush.SHALLOW, wide ? 0.5f : 0.42f);
        // 浪头：剑尖处的白沫前缘
        brush.strand(brush.water, ringB, ROWS, WIDTHS, n, (wide ? 0.036 : 0.028) * s, GuanlanBrush.FOAM, 0.9f);
        // 中脊一线细沫
        brush.strand(brush.water, ringC, ROWS, WIDTHS, n, 0.012 * s, GuanlanBrush.FOAM, 0.38f);
        // 刃心一线冷光
        brush.strand(brush.glow, ringB, ROWS, WIDTHS, n, 0.014 * s, GuanlanBrush.CYAN, 0.35f);
        // 甩出的水珠：带着剑尖的冲势飞出，受重力划弧落下
        int drops = wide ? 9 : 6;
        for (int d = 0; d < drops; d++) {
            // Droplets start from every second sample, counting back from the second-newest: 16,
            // 14, and so on. With 9 drops the last index would be 0 and is skipped, so at most 8
            // draw.
            int i = n - 2 - d * 2;
            if (i < 1 || ROWS[i] < 0.05f) {
                continue;
            }
            // 方向取剑尖相邻两帧之差
            Vec3 dir = ringB[i].m_82546_(ringB[i - 1]);
            // flight is the time since sample i's tick, made of the steps from i up to t1 plus the
            // age beyond t1.
            double flight = (n - 1 - i) * (t1 - t0) / (n - 1) + (age - t1);
            // The seed depends only on the performance start and the droplet index, so the scatter
            // stays the same from frame to frame.
            long seed = (long) (p.start * 131) + d * 977;
            // 少量随机散开
            Vec3 scatter = new Vec3(noise(seed) - 0.5,
                    noise(seed + 1) * 0.6, noise(seed + 2) - 0.5).m_82490_(0.35 * s);
            Vec3 hit = ringB[i];
            // Motion is linear along dir and scatter, minus a 0.02 * flight² drop scaled by the
            // frame, which bends the path into a parabola.
            Vec3 droplet = hit.m_82549_(dir.m_82490_(flight * 0.9)).m_82549_(scatter.m_82490_(flight * 0.5))
                    .m_82520_(0, -0.02 * flight * flight * s, 0);
            // ringA is reused as a two-point streak here because the sheet and strands above have
            // already consumed it.
            ringA[0] = droplet.m_82546_(dir.m_82541_().m_82490_(0.12 * s));
            ringA[1] = droplet;
            brush.strand(brush.water, ringA, 2, GuanlanBrush.Taper.DROP, 0.018 * s,
                    GuanlanBrush.FOAM, (float) (0.8 * life * (1.0 - GuanlanBrush.smooth(flight / 5.0))));
        }
    }

    /** 第三斩：剑前方地面溅起水冠，并扩散出一圈水纹。 */
    private static void groundSplash(GuanlanBrush brush, GuanlanPresentation.Performance p, double age) {
        // The splash starts 3 age units into the third slash and ends 12 units after that.
        double t = age - 3.0;
        if (t < 0 || t > 12) {
            return;
        }
        Vec3 forward = yaw(p.packet.yaw());
        // The crown sits 1.8 ahead along the packet yaw and 0.06 above the origin.
        Vec3 center = p.packet.origin().m_82549_(forward.m_82490_(1.8)).m_82520_(0, 0.06, 0);
        // 水冠
        crown(brush, center, 0.25 + 1.1 * GuanlanBrush.out(t / 6.0),
                0.75 * GuanlanBrush.out(t / 3.0) * (1.0 - GuanlanBrush.smooth((t - 3.0) / 8.0)),
                1.0 - GuanlanBrush.smooth((t - 4.0) / 8.0), 14, p.start);
        // 向外扩散并渐隐的水纹
        brush.annulus(brush.water, center, 0.1, 0.35 + 1.3 * GuanlanBrush.out(t / 7.0),
                28, GuanlanBrush.FOAM, (float) (0.35 * (1.0 - GuanlanBrush.smooth(t / 12.0))));
    }

    /** 静立：脚下一片浅水与数道水纹，高光环缓慢向内收拢。 */
    private static void stillWater(GuanlanBrush brush, Vec3 center, double age, double weight, boolean firstPerson) {
        // fresh ramps in over the first 3 age units and is scaled by weight, which is how return
        // and block fade the pool out.
        double fresh = GuanlanBrush.smooth(age / 3.0) * weight;
        if (fresh <= 0.01) {
            return;
        }
        // tide saturates at age 40, so callers that pass 40 get the fully settled pool.
        double tide = Mth.m_14008_(age / 40.0, 0.0, 1.0);

        // 浅水薄层
        brush.disc(brush.water, center, 1.6, 36, GuanlanBrush.SHALLOW, (float) (0.16 * fresh));

        brush.annulus(brush.water, center, 0.55, 0.66, 36, GuanlanBrush.FOAM, (float) (0.22 * fresh));

        brush.annulus(brush.water, center, 1.05, 1.14, 40, GuanlanBrush.FOAM, (float) (0.18 * fresh));

        // 高光环：随时间由外向内收拢
        double calm = Mth.m_14139_(GuanlanBrush.smooth(tide), 1.55, 0.35);
        brush.annulus(brush.water, center.m_82520_(0, 0.005, 0), calm - 0.06, calm + 0.06,
                44, GuanlanBrush.FOAM, (float) (0.75 * fresh));
        // 沿高光环缓慢转动的一段冷光
        double spin = age * 0.03;
        int sn = 12;
        for (int i = 0; i < sn; i++) {
            ringA[i] = GuanlanBrush.ring(center.m_82520_(0, 0.01, 0), calm + 0.02,
                    spin + i * 0.09);
        }
        brush.strand(brush.glow, ringA, sn, GuanlanBrush.Taper.BRUSH, 0.03, GuanlanBrush.CYAN,
                (float) (0.45 * fresh));

    }

    /** 格挡：接触点迸出亮线与水珠，脚下裂纹与静水，再按形态聚势。 */
    private static void block(GuanlanBrush brush, GuanlanPresentation.Performance p, Entity actor,
                              Vec3 feet, double age, float partial, boolean firstPerson) {
        Vec3 forward = yaw(p.packet.yaw());
        // The contact point sits 0.35 below the eye and 0.75 ahead along the packet yaw.
        Vec3 hip = actor.m_20299_(partial).m_82520_(0, -0.35, 0).m_82549_(forward.m_82490_(0.75));
        // The seed comes from the performance start, so rays, droplets and cracks repeat exactly
        // each frame.
        long seed = (long) (p.start * 97);
        // 格挡开头，接触点迸射一圈亮线
        if (age < 4.5) {
            double flash = GuanlanBrush.out(age / 2.0);
            double fade = 1.0 - GuanlanBrush.smooth(age / 4.5);
            int rays = 7;
            for (int r = 0; r < rays; r++) {
                // Seven rays are spread evenly around a full turn, each jittered by up to 0.4
                // radians.
                double turn = r * 6.2831855F / rays + noise(seed + r) * 0.4;
                Vec3 side = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                // Rays lie in the vertical plane through side and up, facing out of the actor's
                // front.
                Vec3 out = side.m_82490_(Math.cos(turn)).m_82520_(0, Math.sin(turn), 0);
                // Odd rays are 0.6 as long as even ones, and all of them grow from 0.25 to 1.0 as
                // flash rises.
                double len = (0.25 + 0.75 * flash) * (r % 2 == 0 ? 1.0 : 0.6);
                ringA[0] = hip;
                ringA[1] = hip.m_82549_(out.m_82490_(len));
                brush.strand(brush.glow, ringA, 2, GuanlanBrush.Taper.FLAT, 0.035, GuanlanBrush.GLINT,
                        (float) (0.95 * fade));
            }
        }
        // 接触点向前崩开一捧水珠，划弧落下
        if (age < 9.0) {
            for (int d = 0; d < 12; d++) {
                double aim = (noise(seed + 10 + d) - 0.5) * 1.2;
                double lift = 0.15 + noise(seed + 30 + d) * 0.5;
                // Each of the 12 droplets leaves within about 0.6 radians either side of forward,
                // at a speed between 0.18 and 0.30 and with a small upward lift.
                Vec3 v = rotateY(forward, aim).m_82490_(0.18 + noise(seed + 50 + d) * 0.12)
                        .m_82520_(0, lift * 0.15, 0);
                Vec3 pos = hip.m_82549_(v.m_82490_(age)).m_82520_(0, -0.012 * age * age, 0);
                ringA[0] = pos.m_82546_(v.m_82541_().m_82490_(0.16));
                ringA[1] = pos;
                brush.strand(brush.water, ringA, 2, GuanlanBrush.Taper.DROP, 0.022,
                        GuanlanBrush.FOAM, (float) (0.85 * (1.0 - GuanlanBrush.smooth(age / 9.0))));
            }
        }
        // 脚下静水，随后渐隐
        Vec3 rootSite = feet.m_82520_(0, 0.035, 0);
        // later stays near 1 until age 3, then fades over the next 5; it weights both the pool and
        // the cracks.
        double later = 1.0 - GuanlanBrush.smooth((age - 3.0) / 5.0);
        // The pool is passed the settled age 40, so it appears already calm instead of ramping in.
        stillWater(brush, rootSite.m_82520_(0, -0.005, 0), 40.0, later, firstPerson);
        // 裂痕向四周伸出（细线，短促）
        for (int c = 0; c < 7 && later > 0.01; c++) {
            double bearing = c * 6.2831855F / 7 + noise(seed + 70 + c);
            Vec3 tip = rootSite;
            ringA[0] = tip;
            for (int s = 1; s < 4; s++) {
                double turn = bearing + (noise(seed + c * 5 + s) - 0.5) * 0.5;
                // Each crack has three segments stepping 0.45 outward from the root, every step
                // along its own jittered bearing, so the line zigzags.
                tip = rootSite.m_82520_(Math.cos(turn) * 0.45 * s, 0, Math.sin(turn) * 0.45 * s);
                ringA[s] = tip;
            }
            brush.strand(brush.water, ringA, 4, GuanlanBrush.Taper.BRUSH, 0.03, GuanlanBrush.FOAM,
                    (float) (0.8 * later * GuanlanBrush.out(age / 1.5)));
        }
        // Heaven takes priority; otherwise combo 6 picks the circular sheet, and every other block
        // draws the ring wall.
        if (p.heaven()) {
            // 落星：前方长方形水幕
            heavenGather(brush, p, age, false);
        } else if (p.packet.combo() == 6) {
            // 第六式：圆形水幕
            heavenGather(brush, p, age, true);
        } else {
            ringGather(brush, feet, age, firstPerson, seed);
        }
    }

    /** 圆环格挡：脚下立起一圈水墙，数道水流向环内汇入。 */
    private static void ringGather(GuanlanBrush brush, Vec3 feet, double age,
                                   boolean firstPerson, long seed) {
        // gather clamps to 1.2, but smooth is applied before it shrinks the radius from 1.3 toward
        // 1.05.
        double gather = Mth.m_14008_(age / 7.0, 0.0, 1.2);
        double radius = 1.3 - 0.25 * GuanlanBrush.smooth(gather);
        double pillar = 1.3 * GuanlanBrush.out(age / 5.0);
        // The wall is dimmed to 60 percent in first person, where it surrounds the camera.
        float q = firstPerson ? 0.6f : 1.0f;
        // 主环实底+脊线
        int n = 48;
        for (int i = 0; i < n; i++) {
            // Dividing by n - 1 makes the last point land on the first, which closes the loop.
            double a = 6.2831855F * i / (n - 1);
            double swell = 0.09 * Math.sin(a * 5 + age * 0.7)
                    + 0.05 * Math.sin(a * 11 - age * 0.5);
            ringA[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.05, 0), radius + 0.1, a);
            // The top ring sits 0.1 inside the base ring and rises with pillar; its height varies
            // with two sine swells that move over time.
            ringB[i] = GuanlanBrush.ring(feet.m_82520_(0, 0.05 + pillar * (1 + swell), 0),
                    radius, a);
            ROWS[i] = 1.0f;
        }
        brush.sheet(brush.water, ringA, ringB, ROWS, n, GuanlanBrush.SEA, 0.4f * q,
                GuanlanBrush.SHALLOW, 0.16f * q);
        brush.strand(brush.water, ringB, n, GuanlanBrush.Taper.FLAT, 0.045, GuanlanBrush.FOAM, 0.8f * q);
        // 数道水流由外侧螺旋扫入环边
        for (int k = 0; k < 8; k++) {
            double a = k * 6.2831855F / 8 + noise(seed + k) * 0.3;
            double front = Mth.m_14008_(age / 6.0, 0.0, 1.0);
            int m = 10;
            for (int s = 0; s < m; s++) {
                // Each stream covers a window of u that is 0.45 wide and trails behind front; at
                // front 1 it spans 0.55 to 1.
                double u = Mth.m_14139_(s / (double) (m - 1), Math.max(0, front - 0.45), front);
                ringA[s] = GuanlanBrush.ring(feet.m_82520_(0, 0.06, 0),
                        Mth.m_14139_(u, 3.6, radius + 0.1), a + u * 1.3);
            }
            brush.strand(brush.water, ringA, m, GuanlanBrush.Taper.DROP, 0.05, GuanlanBrush.SHALLOW, 0.55f * q);
            brush.strand(brush.water, ringA, m, GuanlanBrush.Taper.DROP, 0.018, GuanlanBrush.FOAM, 0.7f * q);
        }
    }

    /** 落星格挡：在前方（或四周）凝成悬空水幕，地面留一片影。 */
    private static void heavenGather(GuanlanBrush brush, GuanlanPresentation.Performance p,
                                     double age, boolean horizontal) {
        // bowl grows with age and acts as the sheet's weight, widening it out from the origin.
        double bowl = GuanlanBrush.out(age / 6.0);
        Vec3 point = p.packet.origin();
        Vec3 right = yaw(p.packet.yaw());
        seaSheet(brush, point, right, horizontal, bowl, HEAVEN_HEIGHT, 1.0, age, p.start);
        // The shadow darkens up to 0.14 over the first 4 age units.
        shadow(brush, point, right, horizontal, 0.14 * GuanlanBrush.smooth(age / 4.0));
    }

    /** 释放：圆环推出潮环；落星先让水幕落下，再砸地。 */
    private static void release(GuanlanBrush brush, GuanlanPresentation.Performance p, double age) {
        Vec3 point = p.packet.origin();
        Vec3 right = yaw(p.packet.yaw());
        boolean heaven = p.heaven();
        boolean ring = p.packet.combo() == 6;
        if (!heaven && !ring) {
            // Any release that is neither heaven nor combo 6 draws only the expanding tide ring.
            tideRing(brush, point, age, p.start);
            return;
        }
        // 水幕下落：高度按二次曲线收至地面，水滴渐短
        if (age < HEAVEN_FALL) {
            // The height falls quadratically: at age 0.8, r is 0.5 and the sheet hangs at 5 * 0.75
            // = 3.75.
            double r = age / HEAVEN_FALL;
            seaSheet(brush, point, right, ring, 1.0,
                    HEAVEN_HEIGHT * (1.0 - r * r), 1.0 - 0.4 * r, age + 6.0, p.start);
            // The shadow darkens from 0.14 to 0.24 as the sheet falls.
            shadow(brush, point, right, ring, 0.14 + 0.1 * r);
        } else {
            // From landing on, seaImpact receives the age measured since the fall ended.
            seaImpact(brush, point, right, ring, age - HEAVEN_FALL, p.start);
        }
    }

    // ————— 悬空水幕 —————

    /** 悬空水幕：网格面 + 边沿 + 下垂水滴。exclude 为圆形，否则为前方长方形。 */
    private static void seaSheet(GuanlanBrush brush, Vec3 origin, Vec3 right, boolean exclude,
                                 double weight, double span, double lead, double age, double seedStart) {
        // side is right turned a quarter turn about the vertical, so the pair spans the ground
        // plane.
        Vec3 side = new Vec3(-right.f_82481_, 0, right.f_82479_);
        long seed = (long) (seedStart * 61);
        int uSteps = 10;
        int vSteps = 8;
        // 网格面：水色随位置与时间在深浅之间起伏
        for (int i = 0; i < uSteps; i++) {
            for (int j = 0; j < vSteps; j++) {
                // Four corners of grid cell (i, j) in the uv parameter space; seaPoint maps them
                // either to a disc or to a rectangle ahead.
                Vec3 p00 = seaPoint(origin, right, side, exclude, weight, span, i / (double) uSteps, j / (double) vSteps, age);
                Vec3 p10 = seaPoint(origin, right, side, exclude, weight, span, (i + 1) / (double) uSteps, j / (double) vSteps, age);
                Vec3 p11 = seaPoint(origin, right, side, exclude, weight, span, (i + 1) / (double) uSteps, (j + 1) / (double) vSteps, age);
                Vec3 p01 = seaPoint(origin, right, side, exclude, weight, span, i / (double) uSteps, (j + 1) / (double) vSteps, age);
                // Fades are sampled only at two opposite corners: p00 and p01 share c00, while p10
                // and p11 share c11.
                float c00 = (float) edgeFade(i / (double) uSteps, j / (double) vSteps, exclude);
                float c11 = (float) edgeFade((i + 1) / (double) uSteps, (j + 1) / (double) vSteps, exclude);
                // Tone swings between DEEP and SEA with a sine over cell indices and age, so the
                // color drifts across the sheet.
                var tone = GuanlanBrush.DEEP
                        .mix(GuanlanBrush.SEA, (float) (0.5 + 0.5 * Math.sin(i * 0.9 + j * 1.3 + age * 0.2)));
                float alpha = (float) (0.5 * weight);
                brush.quad(brush.water,
                        p00, tone, alpha * c00,
                        p10, tone, alpha * c11,
                        p11, tone, alpha * c11,
                        p01, tone, alpha * c00);
            }
        }
        // 边沿一圈白沫与冷光
        int rimSteps = 64;
        for (int i = 0; i < rimSteps; i++) {
            // The rim is sampled at 64 points with t from 0 to 1 and traced by rim around the edge
            // of whichever shape is drawn.
            ringA[i] = rim(origin, right, side, exclude, weight, span, i / (double) (rimSteps - 1), age, true);
        }
        brush.strand(brush.water, ringA, rimSteps, GuanlanBrush.Taper.FLAT, 0.08, GuanlanBrush.FOAM, (float) (0.85 * weight));
        brush.strand(brush.glow, ringA, rimSteps, GuanlanBrush.Taper.FLAT, 0.03, GuanlanBrush.CYAN, (float) (0.4 * weight));
        // 从水幕下垂的水滴
        for (int s = 0; s < 12; s++) {
            // Drip sites keep away from the edges: u falls in [0.15, 0.9] and v in [0.1, 0.9].
            double u = 0.15 + 0.75 * noise(seed + s);
            double v = 0.1 + 0.8 * noise(seed + 40 + s);
            Vec3 fleck = seaPoint(origin, right, side, exclude, weight, span, u, v, age);
            // Drip length ranges from 0.4 to 2.2, scaled by weight and lead.
            double drop = (0.4 + 1.8 * noise(seed + 80 + s)) * weight * lead;
            ringA[0] = fleck;
            ringA[1] = fleck.m_82520_(0, -drop * 0.5, 0);
            ringA[2] = fleck.m_82520_(0, -drop, 0);
            brush.strand(brush.water, ringA, 3, GuanlanBrush.Taper.DROP, 0.05, GuanlanBrush.SHALLOW, (float) (0.6 * weight));
            brush.strand(brush.water, ringA, 3, GuanlanBrush.Taper.DROP, 0.016, GuanlanBrush.FOAM, (float) (0.7 * weight));
        }
    }

    private static Vec3 seaPoint(Vec3 origin, Vec3 right, Vec3 side, boolean exclude,
                                 double weight, double span, double u, double v, double age) {
        // Ripples are on by default; the impact passes false to keep a flat outline.
        return seaPoint(origin, right, side, exclude, weight, span, u, v, age, true);
    }

    private static Vec3 seaPoint(Vec3 origin, Vec3 right, Vec3 side, boolean exclude,
                                 double weight, double span, double u, double v, double age,
                                 boolean ripple) {
        Vec3 base;
        if (exclude) {
            // Circle case: u is the radial fraction of 4.5 * weight and v is the fraction of a
            // full turn.
            double radius = 4.5 * weight * u;
            double bearing = v * 6.2831855F;
            base = origin.m_82520_(Math.cos(bearing) * radius, 0, Math.sin(bearing) * radius);
        } else {
            // Rectangle case: along right it runs from 0.5 to 0.5 + 8 * weight, and across it
            // spans 2.5 to each side of center. At weight 1 that is 0.5 to 8.5, which matches the
            // shadow.
            double far = 0.5 + 8.0 * weight;
            base = origin.m_82549_(right.m_82490_(0.5 + (far - 0.5) * u))
                    .m_82549_(side.m_82490_((v - 0.5) * 5.0));
        }
        double ripples = 0;
        if (ripple) {
            // The two crossed sine waves are sampled at the world x and z, so they stay fixed in
            // place while the sheet grows; their combined height is at most 0.34.
            ripples = 0.22 * Math.sin(base.f_82479_ * 1.3 + base.f_82481_ * 0.9 + age * 0.35)
                    + 0.12 * Math.sin(base.f_82479_ * -2.1 + base.f_82481_ * 1.7 - age * 0.5);
        }
        return base.m_82520_(0, span + ripples, 0);
    }

    private static Vec3 rim(Vec3 origin, Vec3 right, Vec3 side, boolean exclude,
                            double weight, double span, double t, double age, boolean ripple) {
        if (exclude) {
            // For the circle, the rim is the outer edge u = 1 and t sweeps the bearing.
            return seaPoint(origin, right, side, true, weight, span, 1.0, t, age, ripple);
        }
        // For the rectangle, t * 4 walks the four sides in order. For example, t 0.375 gives p
        // 1.5, so u is 1 and v is 0.5, the middle of the far side.
        double p = t * 4.0;
        double u;
        double v;
        if (p < 1) {
            u = p;
            v = 0.0;
        } else if (p < 2) {
            u = 1.0;
            v = p - 1.0;
        } else if (p < 3) {
            u = 3.0 - p;
            v = 1.0;
        } else {
            u = 0.0;
            v = 4.0 - p;
        }
        return seaPoint(origin, right, side, false, weight, span, u, v, age, ripple);
    }

    /** 边缘渐隐：越靠近边缘越淡。 */
    private static double edgeFade(double u, double v, boolean exclude) {
        if (exclude) {
            // Circle: full alpha up to u 0.8, easing toward half alpha at the rim.
            return 1.0 - 0.5 * GuanlanBrush.smooth((u - 0.8) / 0.2);
        }
        // d is the uv distance to the nearest edge; alpha is 0.55 at an edge and reaches 1.0 once
        // d is 0.2 or more.
        double d = Math.min(Math.min(u, 1 - u), Math.min(v, 1 - v));
        return 0.55 + 0.45 * GuanlanBrush.smooth(d / 0.2);
    }

    /** 水幕下方地面的软边深色影。 */
    private static void shadow(GuanlanBrush brush, Vec3 origin, Vec3 right, boolean exclude, double alpha) {
        // Returns at once for alpha at or below 0.005.
        if (alpha <= 0.005) {
            return;
        }
        Vec3 floor = origin.m_82520_(0, 0.04, 0);
        if (exclude) {
            brush.disc(brush.water, floor, 4.5, 48, GuanlanBrush.DEEP, (float) alpha);
            return;
        }
        // 长方形影：两端渐隐，中段实色
        Vec3 side = new Vec3(-right.f_82481_, 0, right.f_82479_);
        double w = 2.5;
        // Near and far ends are 0.5 and 8.5 along right, the same span the rectangular sheet takes
        // at weight 1; each end has a 1.2-long ramp.
        Vec3 n0 = floor.m_82549_(right.m_82490_(0.5));
        Vec3 f0 = floor.m_82549_(right.m_82490_(8.5));
        Vec3 n1 = n0.m_82549_(right.m_82490_(1.2));
        Vec3 f1 = f0.m_82546_(right.m_82490_(1.2));
        // The near ramp runs from zero alpha at the edge up to full alpha, the middle quad is
        // solid, and the far ramp mirrors the near one.
        brush.quad(brush.water,
                n0.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, 0f,
                n1.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                n1.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                n0.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, 0f);
        brush.quad(brush.water,
                n1.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                f1.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                f1.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                n1.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha);
        brush.quad(brush.water,
                f1.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha,
                f0.m_82549_(side.m_82490_(w)), GuanlanBrush.DEEP, 0f,
                f0.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, 0f,
                f1.m_82546_(side.m_82490_(w)), GuanlanBrush.DEEP, (float) alpha);
    }

    /** 水幕落地：沿边沿溅起水墙、地面铺开白沫、崩飞水珠。 */
    private static void seaImpact(GuanlanBrush brush, Vec3 origin, Vec3 right, boolean exclude,
                                  double age, double seedStart) {
        // After 18 age units since landing, nothing is drawn.
        if (age > 18) {
            return;
        }
        Vec3 side = new Vec3(-right.f_82481_, 0, right.f_82479_);
        // rise peaks over about 3 units, then decays over the next 9; lead holds at 1 until age 5
        // and fades by 18.
        double rise = 1.7 * GuanlanBrush.out(age / 3.0) * (1.0 - GuanlanBrush.smooth((age - 3.0) / 9.0));
        double lead = 1.0 - GuanlanBrush.smooth((age - 5.0) / 13.0);
        // 沿落点边沿立起、并略向外翻的水墙
        int rimSteps = 72;
        for (int i = 0; i < rimSteps; i++) {
            double t = i / (double) (rimSteps - 1);
            // The rim is taken at weight 1 and span 0.05 with ripples off, so the wall starts at
            // the full footprint just above the ground.
            Vec3 edge = rim(origin, right, side, exclude, 1.0, 0.05, t, 0.0, false);
            Vec3 out = exclude
                    ? edge.m_82546_(origin).m_82542_(1, 0, 1).m_82541_()
                    : outwardOfRect(edge, origin, right, side);
            ringA[i] = edge;
            ringB[i] = edge.m_82549_(out.m_82490_(0.5 * GuanlanBrush.out(age / 4.0)))
                    .m_82520_(0, rise * (1.0 + 0.25 * Math.sin(t * 37.0 + seedStart)), 0);
            ROWS[i] = (float) lead;
        }
        brush.sheet(brush.water, ringA, ringB, ROWS, rimSteps, GuanlanBrush.SEA, 0.5f,
                GuanlanBrush.SHALLOW, 0.22f);
        brush.strand(brush.water, ringB, ROWS,
                fill(WIDTHS, rimSteps, 1f), rimSteps, 0.07, GuanlanBrush.FOAM, 0.85f);
        // 地面白沫，渐隐
        double punch = 0.45 * (1.0 - GuanlanBrush.smooth(age / 16.0));
        if (exclude) {
            brush.disc(brush.water, origin.m_82520_(0, 0.05, 0), 4.5, 48,
                    GuanlanBrush.FOAM, (float) (punch * 0.6));
            brush.annulus(brush.water, origin.m_82520_(0, 0.06, 0), 4.2,
                    4.9 + 1.4 * GuanlanBrush.out(age / 10.0),
                    56, GuanlanBrush.FOAM, (float) punch);
        } else {
            // 沿长方形中线排开四圈白沫
            for (int k = 0; k < 4; k++) {
                // Four foam rings sit at 1.5, 3.5, 5.5 and 7.5 along right, the midpoints of four
                // equal slices of the 0.5 to 8.5 span.
                double u = 0.5 + 8.0 * (k + 0.5) / 4.0;
                Vec3 at = origin.m_82549_(right.m_82490_(u)).m_82520_(0, 0.06, 0);
                brush.annulus(brush.water, at, 0.3, 1.5 + 0.6 * GuanlanBrush.out(age / 8.0),
                        28, GuanlanBrush.FOAM, (float) (punch * 0.7));
            }
        }
        // 从边沿崩飞的水珠，抛物线落下
        long seed = (long) (seedStart * 53);
        // Up to 28 droplets fly from random rim points until age 12, each with a mostly upward
        // velocity.
        for (int d = 0; d < 28 && age < 12; d++) {
            double u = noise(seed + d);
            Vec3 at = rim(origin, right, side, exclude, 1.0, 0.05, u, 0.0, false);
            Vec3 v = new Vec3((noise(seed + 100 + d) - 0.5) * 0.12,
                    0.22 + noise(seed + 200 + d) * 0.2,
                    (noise(seed + 300 + d) - 0.5) * 0.12);
            Vec3 pos = at.m_82549_(v.m_82490_(age)).m_82520_(0, -0.02 * age * age, 0);
            ringA[0] = pos.m_82546_(v.m_82541_().m_82490_(0.25));
            ringA[1] = pos;
            brush.strand(brush.water, ringA, 2, GuanlanBrush.Taper.DROP, 0.035, GuanlanBrush.FOAM,
                    (float) (0.9 * (1.0 - GuanlanBrush.smooth(age / 12.0))));
        }
    }

    /** 长方形落点的外向：由中心指向该点（水平）；恰在中心时取前方。 */
    private static Vec3 outwardOfRect(Vec3 point, Vec3 origin, Vec3 right, Vec3 side) {
        // 4.5 along right is the middle of the rectangle's 0.5 to 8.5 span.
        Vec3 center = origin.m_82549_(right.m_82490_(4.5));
        Vec3 out = point.m_82546_(center).m_82542_(1, 0, 1);
        // A point on the center would give a zero vector that cannot be normalized, so right is
        // returned instead.
        return out.m_82556_() < 1e-6 ? right : out.m_82541_();
    }

    /** 圆环释放：地面一圈水波向外推开，波后留下水纹，浪脊抛出水珠。 */
    private static void tideRing(GuanlanBrush brush, Vec3 point, double age, double seedStart) {
        if (age > 16) {
            return;
        }
        double span = 4.5;
        // The front grows from radius 1.1 to 4.5, easing out over about 5 age units.
        double front = 1.1 + (span - 1.1) * GuanlanBrush.out(age / 5.0);
        // The crest shrinks from 1.3 to about 1.3 * 0.28 = 0.36 as the wave spreads.
        double crest = 1.3 * (1.0 - 0.72 * GuanlanBrush.smooth(age / 5.0));
        // lead holds at 1 until age 5, then fades over 8 units; it scales both the crest height
        // and the row alpha.
        double lead = 1.0 - GuanlanBrush.smooth((age - 5.0) / 8.0);
        Vec3 origin = point.m_82520_(0, 0.05, 0);
        int steps = 64;
        for (int i = 0; i < steps; i++) {
            double a = 6.2831855F * i / (steps - 1);
            double swell = 0.12 * Math.sin(a * 6 + age * 0.8) + 0.06 * Math.sin(a * 13 - age);
            // The inner ground edge trails 0.9 behind the front but never falls below radius 0.2.
            ringA[i] = GuanlanBrush.ring(origin, Math.max(0.2, front - 0.9), a);
            ringB[i] = GuanlanBrush.ring(origin.m_82520_(0, crest * (1 + swell) * lead, 0), front, a);
            ringC[i] = GuanlanBrush.ring(origin.m_82520_(0, crest * (1 + swell) * lead * 0.75, 0),
                    front - 0.12, a);
            ROWS[i] = (float) lead;
        }
        brush.sheet(brush.water, ringA, ringB, ROWS, steps, GuanlanBrush.SEA, 0.42f,
                GuanlanBrush.SHALLOW, 0.24f);
        // fill resets WIDTHS to 1 for all 64 rows, and the next two strands reuse those same
        // widths.
        brush.strand(brush.water, ringB, ROWS, fill(WIDTHS, steps, 1f), steps, 0.075,
                GuanlanBrush.FOAM, 0.9f);
        brush.strand(brush.water, ringC, ROWS, WIDTHS, steps, 0.03, GuanlanBrush.FOAM, 0.45f);
        brush.strand(brush.glow, ringB, ROWS, WIDTHS, steps, 0.03, GuanlanBrush.CYAN, 0.35f);
        // 波后一带浅痕
        brush.annulus(brush.water, origin.m_82520_(0, 0.005, 0), Math.max(0.2, front - 0.7), front + 0.25,
                56, GuanlanBrush.FOAM, (float) (0.4 * (1.0 - GuanlanBrush.smooth(age / 14.0))));
        // 到达最远处后先后荡出两圈回波涟漪
        for (int k = 0; k < 2; k++) {
            // Two echo rings begin at ages 3 and 5 and grow from 4.5 to 4.8 and 5.4; before its
            // start age each one is skipped.
            double r = span + (0.3 + 0.6 * k) * GuanlanBrush.out((age - 3.0 - k * 2) / 8.0);
            if (age > 3 + k * 2) {
                brush.annulus(brush.water, origin, r - 0.05, r + 0.05, 56, GuanlanBrush.FOAM,
                        (float) (0.35 * (1.0 - GuanlanBrush.smooth((age - 3.0 - k * 2) / 10.0))));
            }
        }
        // 浪脊在推进途中陆续抛出的水珠
        long seed = (long) (seedStart * 71);
        for (int i = 0; i < 26 && age < 11; i++) {
            double aim = noise(seed + i) * 6.2831855F;
            // spin is each droplet's launch time, between 0 and 5, and along is the time since
            // launch.
            double spin = Math.min(age, 5.0) * noise(seed + 50 + i);
            double along = age - spin;
            // The droplet starts on the crest at the radius the front had when it launched.
            Vec3 at = GuanlanBrush.ring(origin.m_82520_(0, crest, 0),
                    1.1 + (span - 1.1) * GuanlanBrush.out(spin / 5.0), aim);
            Vec3 v = new Vec3(Math.cos(aim) * 0.2, 0.16 + noise(seed + 90 + i) * 0.12,
                    Math.sin(aim) * 0.2);
            // When along is negative, before launch, the position extrapolates backwards along the
            // same parabola.
            Vec3 pos = at.m_82549_(v.m_82490_(along)).m_82520_(0, -0.02 * along * along, 0);
            ringA[0] = pos.m_82546_(v.m_82541_().m_82490_(0.22));
            ringA[1] = pos;
            brush.strand(brush.water, ringA, 2, GuanlanBrush.Taper.DROP, 0.03, GuanlanBrush.FOAM,
                    (float) (0.85 * (1.0 - GuanlanBrush.smooth(along / 7.0))));
        }
    }

    /** 命中水花：四道弧形浪、飞沫与短暂的水光；heaven 时更大。 */
    private static void splash(GuanlanBrush brush, Vec3 origin, Vec3 right, double age, boolean heaven) {
        if (age < 0 || age > 12) {
            return;
        }
        double life = 1.0 - GuanlanBrush.smooth(age / 12.0);
        double big = heaven ? 1.4 : 1.0;
        // The seed comes from the contact position, so every hit at the same spot splashes the
        // same way.
        long seed = (long) (origin.f_82479_ * 31 + origin.f_82481_ * 17);
        Vec3 side = new Vec3(-right.f_82481_, 0, right.f_82479_);
        // 四道弧形浪，随时间张开并略向前漂
        for (int wave = 0; wave < 4; wave++) {
            // Four arcs begin a quarter turn apart, each jittered by up to 0.5 radians and
            // spanning 1.1 radians in the vertical plane through side and up.
            double curl = wave * 1.5707964F + noise(seed + wave) * 0.5;
            double swell = (0.25 + 0.6 * GuanlanBrush.out(age / 4.0)) * big;
            int steps = 8;
            for (int s = 0; s < steps; s++) {
                double along = curl + s * 1.1 / (steps - 1);
                Vec3 crest = origin.m_82549_(side.m_82490_(Math.cos(along) * swell))
                        .m_82520_(0, Math.sin(along) * swell, 0)
                        .m_82549_(right.m_82490_(0.1 * age));
                ringA[s] = crest;
            }
            brush.strand(brush.water, ringA, steps, GuanlanBrush.Taper.BRUSH, 0.035 * big,
                    GuanlanBrush.FOAM, (float) (0.8 * life));
        }
        // 飞沫：从落点溅出，抛物线回落
        for (int drop = 0; drop < 10; drop++) {
            Vec3 v = rotateY(right, (noise(seed + 20 + drop) - 0.5) * 1.6)
                    .m_82490_(0.12 + noise(seed + 40 + drop) * 0.1)
                    .m_82520_(0, 0.05 + noise(seed + 60 + drop) * 0.12, 0);
            // Heaven contacts scale the outward travel by 1.4, but gravity is applied to the
            // unscaled age.
            double along = age * big;
            Vec3 pos = origin.m_82549_(v.m_82490_(along)).m_82520_(0, -0.015 * age * age, 0);
            ringA[0] = pos.m_82546_(v.m_82541_().m_82490_(0.14));
            ringA[1] = pos;
            brush.strand(brush.water, ringA, 2, GuanlanBrush.Taper.DROP, 0.022 * big,
                    GuanlanBrush.FOAM, (float) (0.85 * life));
        }
        // 水光乍现
        if (age < 2.5) {
            double glint = 1.0 - GuanlanBrush.smooth(age / 2.5);
            for (int ray = 0; ray < 4; ray++) {
                double a = ray * 1.5707964F + 0.4;
                ringA[0] = origin;
                ringA[1] = origin.m_82549_(side.m_82490_(Math.cos(a) * 0.5 * big))
                        .m_82520_(0, Math.sin(a) * 0.5 * big, 0);
                brush.strand(brush.glow, ringA, 2, GuanlanBrush.Taper.FLAT, 0.025,
                        GuanlanBrush.GLINT, (float) (0.8 * glint));
            }
        }
    }

    private static void crown(GuanlanBrush brush, Vec3 origin, double radius, double height,
                              double alpha, int drops, double seedStart) {
        // Skips the crown once its alpha is at or below 0.01.
        if (alpha <= 0.01) {
            return;
        }
        int steps = 32;
        for (int i = 0; i < steps; i++) {
            double a = 6.2831855F * i / (steps - 1);
            // The base ring is 0.7 of the radius on the ground; the top ring is at full radius,
            // and its height varies ±30 percent over seven lobes.
            ringA[i] = GuanlanBrush.ring(origin, radius * 0.7, a);
            ringB[i] = GuanlanBrush.ring(origin.m_82520_(0, height * (1 + 0.3 * Math.sin(a * 7)), 0), radius, a);
            ROWS[i] = (float) alpha;
        }
        brush.sheet(brush.water, ringA, ringB, ROWS, steps, GuanlanBrush.SEA, 0.35f,
                GuanlanBrush.SHALLOW, 0.2f);
        brush.strand(brush.water, ringB, ROWS, fill(WIDTHS, steps, 1f), steps, 0.04,
                GuanlanBrush.FOAM, 0.8f);
    }

    /**
     * Only the first size entries are set; the same array is returned so it can be passed inline,
     * and later slots keep their old values.
     */
    private static float[] fill(float[] buffer, int size, float value) {
        for (int i = 0; i < size; i++) {
            buffer[i] = value;
        }
        return buffer;
    }

    /**
     * Converts a yaw in degrees to a horizontal unit vector: 0 gives (0, 0, 1) and 90 gives (-1,
     * 0, 0).
     */
    private static Vec3 yaw(float degrees) {
        double r = Math.toRadians(degrees);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Rotates about the vertical axis by a radians, keeping y.
     */
    private static Vec3 rotateY(Vec3 v, double a) {
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /** 确定性伪随机：同一招每个观者看到同一片浪。 */
    private static double noise(long seed) {
        // Multiply-and-shift mixing of the seed; the top 53 bits divided by 2^53 give a value in
        // [0, 1).
        long x = seed * 0x9E3779B97F4A7C15L;
        x ^= x >>> 29;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 32;
        return (x >>> 11) / (double) (1L << 53);
    }

    private static boolean hidden(Entity actor, LocalPlayer viewer) {
        // True only when actor and viewer are both present, differ from each other, and m_20177_
        // holds for the viewer; a null actor is never hidden.
        return actor != null && viewer != null && actor != viewer && actor.m_20177_(viewer);
    }
}
