/*
 * Client-side state and drawing for the visual effects carried by VictoryVisualPacket. handle
 * turns each packet's effect type into state: per-actor casts, ground scars, or calls into
 * VictoryBladeTraceRenderer. onClientTick advances that state at the end of each client tick and
 * drops finished casts and expired scars. onRenderLevel draws what remains at the AFTER_WEATHER
 * stage, skipping anything beyond a distance limit. All state is static and bound to one
 * ClientLevel: ensureLevel wipes it when the level object changes, and logout or a missing level
 * also wipe it.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus for the client distribution only, so the static handlers below run
 * only on the client.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryVisualRenderer {
    /**
     * 160 * 160 = 25600, compared with m_82557_ against the camera position; effects past it are
     * still ticked but not drawn.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0;
    /**
     * Cap enforced in handle after every scar insert.
     */
    private static final int MAX_SCARS = 24;
    /**
     * At most one live cast per actor entity id; begin replaces it.
     */
    private static final Map<Integer, VictoryCast> CASTS = new HashMap<>();
    /**
     * Casts displaced by begin while charged and unfinished, kept so they keep ticking and drawing
     * until finished.
     */
    private static final List<VictoryCast> RETIRED = new ArrayList<>();
    /**
     * Keyed by packet seed, so a second scar with the same seed replaces the first.
     */
    private static final Map<Long, Scar> SCARS = new HashMap<>();
    /**
     * Consecutive ticks a self-charging actor has not been using an item; reset to 0 while using,
     * removed when the cast finishes.
     */
    private static final Map<Integer, Integer> IDLE_SELF_CHARGE = new HashMap<>();
    /**
     * Level the stored state belongs to; null after clear.
     */
    private static ClientLevel lastLevel;

    private VictoryVisualRenderer() {
    }

    /**
     * Applies one packet, stamping it with the current level time; packets that arrive with no
     * level are dropped.
     */
    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Must run before any map lookup, so a packet from a new level never attaches to casts
        // from the old one.
        ensureLevel(level);
        double now = level.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 direction = direction(packet);
        int actor = packet.actorId();

        switch (packet.effectType()) {
            // blade swing trace
            case 0 -> {
                Entity entity = level.m_6815_(actor);
                // Falls back to the packet origin lowered by 1.04 when the actor is not loaded on
                // this client.
                Vec3 feet = entity != null ? entity.m_20182_() : origin.m_82492_(0.0, 1.04, 0.0);
                VictoryBladeTraceRenderer.onSwing(level, actor, feet, direction, now,
                        VictoryAppearanceResolver.bladeTrace(heldVictory(level, actor)),
                        Math.round(packet.strength()), packet.seed());
            }
            // charge start
            case 1 -> {
                VictoryCast cast = CASTS.get(actor);
                Vec3 feet = origin.m_82492_(0.0, 1.0, 0.0);
                // An uncharged cast that is still dissolving is reused, not replaced. It records
                // the pose reveal and, only once dissolve has reached 1, the self-form value.
                if (cast != null && !cast.hasCharge() && cast.dissolve(now) > 0.0F) {
                    VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(cast, now, 0.0F);
                    cast.formedAtCharge = pose == null ? 0.0F : pose.reveal();
                    cast.aspectAtCharge = cast.dissolve(now) < 1.0F ? 0.0F
                            : VictoryDivineAspectRenderer.selfForm(cast, now);
                    cast.feet = feet;
                } else {
                    cast = begin(level, actor, packet.seed(), now, feet, direction);
                }
                // A charge ends any self charge; selfEndAt goes back to NaN, which this class uses
                // for "not set".
                cast.selfActive = false;
                cast.selfEndAt = Double.NaN;
                cast.chargeAt = now;
                // Clamped to at least 1, so a zero or negative duration still gives a positive
                // length.
                cast.chargeDuration = Math.max(1, packet.duration());
                captureStyle(level, cast);
            }
            // first ultimate strike
            case 2 -> {
                // ultimate reuses a charged cast or makes a fully charged one; feet is the origin
                // lowered by 0.15.
                VictoryCast cast = ultimate(level, actor, packet, now, origin.m_82492_(0.0, 0.15, 0.0), direction);
                cast.firstAt = now;
                cast.firstDir = direction;
                // Threshold 1.5: strength 1.5 sets followUp, 1.49 does not.
                cast.followUp = packet.strength() >= 1.5F;
            }
            // second ultimate strike
            case 3 -> {
                VictoryCast cast = ultimate(level, actor, packet, now, origin.m_82492_(0.0, 0.15, 0.0), direction);
                // A second strike with no first seen gets a first one backdated by 20 in the same
                // direction.
                if (!cast.hasFirst()) {
                    cast.firstAt = now - 20.0;
                    cast.firstDir = direction;
                }
                cast.followUp = true;
                cast.secondAt = now;
                cast.secondDir = direction;
            }
            // ground scar
            case 4 -> {
                // The same 1.5 strength threshold decides the fan flag.
                SCARS.put(packet.seed(), new Scar(origin, direction, packet.strength() >= 1.5F,
                        now, Math.max(1, packet.duration()), packet.seed()));
                // Evicts whichever key the HashMap iterator yields first, which follows hash order
                // rather than age, until at most 24 remain.
                while (SCARS.size() > MAX_SCARS) {
                    SCARS.remove(SCARS.keySet().iterator().next());
                }
            }
            // cancel
            case 5 -> {
                VictoryCast cast = CASTS.get(actor);
                // A cast that already reports canceled keeps its earlier cancel time.
                if (cast != null && !cast.canceled()) {
                    cast.cancelAt = now;
                }
            }
            // follow-up strike
            case 6 -> {
                VictoryCast cast = ultimate(level, actor, packet, now, origin.m_82492_(0.0, 1.0, 0.0), direction);
                // Same backdating as the second strike, but by 10.
                if (!cast.hasFirst()) {
                    cast.firstAt = now - 10.0;
                    cast.firstDir = direction;
                }
                cast.followUp = true;
                cast.followAt = now;
                cast.followDuration = Math.max(1, packet.duration());
                cast.secondDir = direction;
            }
            // cast ended
            case 7 -> {
                VictoryCast cast = CASTS.get(actor);
                // NaN check keeps only the first end time.
                if (cast != null && Double.isNaN(cast.endAt)) {
                    cast.endAt = now;
                }
            }
            // self charge start
            case 8 -> {
                // Always starts a new cast, retiring the previous one if it was charged and
                // unfinished.
                VictoryCast cast = begin(level, actor, packet.seed(), now, origin.m_82492_(0.0, 1.0, 0.0), direction);
                cast.selfStart = now;
                cast.selfEnergy = packet.strength();
                cast.selfActive = true;
            }
            // self charge raise
            case 9 -> {
                VictoryCast cast = CASTS.get(actor);
                // Reuses an uncharged cast from a self charge start; a missing or charged cast is
                // replaced by a fresh self-charging one.
                if (cast == null || cast.hasCharge()) {
                    cast = begin(level, actor, packet.seed(), now, origin.m_82492_(0.0, 1.0, 0.0), direction);
                    cast.selfStart = now;
                    cast.selfActive = true;
                }
                cast.raiseAt = now;
                // Double clamp to at least 1.0, unlike the int clamps elsewhere.
                cast.raiseDuration = Math.max(1.0, packet.duration());
                cast.selfEnergy = packet.strength();
                captureStyle(level, cast);
            }
            // self charge release
            case 10 -> {
                VictoryCast cast = CASTS.get(actor);
                // Release is ignored for charged casts, and only the first end time is kept.
                if (cast != null && !cast.hasCharge()) {
                    cast.selfActive = false;
                    if (Double.isNaN(cast.selfEndAt)) {
                        cast.selfEndAt = now;
                    }
                }
            }
            // blade wave
            case 11 ->
                    VictoryBladeTraceRenderer.onWave(origin, direction, packet.strength(),
                            packet.duration(), now, VictoryAppearanceResolver.bladeTrace(heldVictory(level, actor)),
                            packet.seed());
            // Unknown effect types are ignored.
            default -> {
            }
        }
    }

    /**
     * Removes the actor's cast; only a charged, unfinished one is retired, after an end time is
     * set if missing. Anything else is simply dropped. The new cast takes its core tint from the
     * held item, which may be the empty stack.
     */
    private static VictoryCast begin(ClientLevel level, int actor, long seed, double now,
                                     Vec3 feet, Vec3 direction) {
        VictoryCast previous = CASTS.remove(actor);
        if (previous != null && previous.hasCharge() && !previous.finished(now)) {
            if (Double.isNaN(previous.endAt)) {
                previous.endAt = now;
            }
            RETIRED.add(previous);
        }
        VictoryCast cast = new VictoryCast(actor, seed, now, feet, direction);
        cast.coreColor = VictoryAppearanceResolver.coreTint(heldVictory(level, actor));
        CASTS.put(actor, cast);
        return cast;
    }

    /**
     * Returns the actor's cast if it is charged; otherwise starts one and backdates its charge.
     */
    private static VictoryCast ultimate(ClientLevel level, int actor, VictoryVisualPacket packet,
                                        double now, Vec3 feet, Vec3 direction) {
        VictoryCast cast = CASTS.get(actor);
        if (cast == null || !cast.hasCharge()) {
            cast = begin(level, actor, packet.seed(), now, feet, direction);
            // No charge was seen; treat the cast as already fully charged.
            cast.chargeAt = now - 30.0;
            cast.formedAtCharge = 1.0F;
            cast.aspectAtCharge = 1.0F;
            captureStyle(level, cast);
        }
        return cast;
    }

    /**
     * With no Victory item held (including an unloaded actor), the cast keeps its previous aspect
     * and tint.
     */
    private static void captureStyle(ClientLevel level, VictoryCast cast) {
        ItemStack stack = heldVictory(level, cast.actorId);
        if (stack.m_41619_()) {
            return;
        }
        cast.aspect = VictoryAppearanceResolver.divineAspect(stack);
        cast.coreColor = VictoryAppearanceResolver.coreTint(stack);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances state, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // No level means no world to draw in, so all state is dropped.
            clear();
            return;
        }
        ensureLevel(level);
        // When m_91104_ reports true, state is kept but not advanced.
        if (minecraft.m_91104_()) {
            return;
        }
        double now = level.m_46467_();

        Iterator<Map.Entry<Integer, VictoryCast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            VictoryCast cast = iterator.next().getValue();
            // Steering uses the actor's m_20154_ only when the entity is loaded; unloaded actors
            // keep their last direction.
            Entity actor = level.m_6815_(cast.actorId);
            if (actor != null) {
                cast.steer(actor.m_20154_());
            }
            watchSelfCharge(cast, actor, now);
            tickCast(cast, now);
            // Removal goes through the iterator to avoid a ConcurrentModificationException, and
            // the idle counter is dropped with the cast.
            if (cast.finished(now)) {
                iterator.remove();
                IDLE_SELF_CHARGE.remove(cast.actorId);
            }
        }

        // Ticks and prunes retired casts in one pass.
        RETIRED.removeIf(cast -> {
            tickCast(cast, now);
            return cast.finished(now);
        });

        Iterator<Scar> scars = SCARS.values().iterator();
        while (scars.hasNext()) {
            Scar scar = scars.next();
            double age = now - scar.start;
            // Strict comparison keeps a scar through age == duration; start 100, duration 40 is
            // removed at now 141.
            if (age > scar.duration) {
                scars.remove();
            } else {
                VictoryUltimateRenderer.tickScar(scar.origin, scar.direction, scar.fan,
                        age, scar.duration);
            }
        }
        VictoryBladeTraceRenderer.tick(now);
    }

    /**
     * The ultimate renderer is ticked before the divine aspect renderer for every cast, live or
     * retired.
     */
    private static void tickCast(VictoryCast cast, double now) {
        VictoryUltimateRenderer.tick(cast, now);
        VictoryDivineAspectRenderer.tick(cast, now);
    }

    /** Ends the self charge once the actor has stopped using an item for more than 10 ticks. */
    private static void watchSelfCharge(VictoryCast cast, Entity actor, double now) {
        // Only uncharged self-charging casts are watched.
        if (!cast.selfActive || cast.hasCharge()) {
            return;
        }
        // Non-living or unloaded actors count as not using.
        boolean using = actor instanceof net.minecraft.world.entity.LivingEntity living
                && living.m_6117_();
        // Eleven consecutive non-using ticks make idle 11 and end the self charge; one using tick
        // resets it to 0.
        int idle = using ? 0 : IDLE_SELF_CHARGE.getOrDefault(cast.actorId, 0) + 1;
        IDLE_SELF_CHARGE.put(cast.actorId, idle);
        if (idle > 10) {
            cast.selfActive = false;
            if (Double.isNaN(cast.selfEndAt)) {
                cast.selfEndAt = now;
            }
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_WEATHER stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Skips all work when there is nothing to draw.
        if (CASTS.isEmpty() && RETIRED.isEmpty() && SCARS.isEmpty()
                && VictoryBladeTraceRenderer.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        float partial = event.getPartialTick();
        // Adds the partial tick so drawing interpolates between ticks, while the tick handlers use
        // whole level time.
        double now = level.m_46467_() + partial;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();

        // One brush serves every draw this frame: scars, retired casts, live casts, then blade
        // traces, finished once at the end.
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);
        for (Scar scar : SCARS.values()) {
            if (scar.origin.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            VictoryUltimateRenderer.renderScar(brush, scar.origin, scar.direction, scar.fan,
                    now - scar.start, scar.duration, scar.seed);
        }
        for (VictoryCast cast : RETIRED) {
            renderCast(brush, cast, camera, now, partial);
        }
        for (VictoryCast cast : CASTS.values()) {
            renderCast(brush, cast, camera, now, partial);
        }
        VictoryBladeTraceRenderer.render(brush, level, now, partial);
        brush.finish();
    }

    private static void renderCast(VictoryBrush brush, VictoryCast cast, Vec3 camera,
                                   double now, float partial) {
        // The distance test uses the cast's feet, so a cast is culled as a whole.
        if (cast.feet.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }
        VictoryUltimateRenderer.render(brush, cast, now, partial);
        VictoryDivineAspectRenderer.render(brush, cast, now, partial);
    }

    /**
     * True when the cast keyed by the f_91074_ entity id reports ultimateActive at the current
     * level time; false with no f_91074_ or no level.
     */
    public static boolean isLocalUltimateActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        VictoryCast cast = CASTS.get(minecraft.f_91074_.m_19879_());
        return cast != null && cast.ultimateActive(minecraft.f_91073_.m_46467_());
    }

    /**
     * Unlike isLocalUltimateActive, no level is needed; true only while self-charging and not
     * charged.
     */
    public static boolean isLocalSelfChargeActive() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }
        VictoryCast cast = CASTS.get(minecraft.f_91074_.m_19879_());
        return cast != null && cast.selfActive && !cast.hasCharge();
    }

    /**
     * Draws a holy greatsword through a plain VertexConsumer, independent of any cast; time falls
     * back to 0 with no level.
     */
    public static void renderRoyalGreatsword(
            com.mojang.blaze3d.vertex.VertexConsumer consumer,
            org.joml.Matrix4f matrix, double angle, float alpha) {
        Vec3 forward = new Vec3(0.0, 0.0, 1.0);
        // Rotates +Z toward VictoryBrush.right(+Z) by angle: angle 0 gives +Z, and pi/2 gives the
        // right vector.
        Vec3 axis = forward.m_82490_(Math.cos(angle))
                .m_82549_(VictoryBrush.right(forward).m_82490_(Math.sin(angle))).m_82541_();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        double time = level == null ? 0.0 : level.m_46467_();
        VictoryGreatsword.draw(new VictoryGreatsword.ConsumerSink(consumer, matrix),
                Vec3.f_82478_, axis, VictoryBrush.UP, 15.6, 1.0, 1.0F, 0.5F, alpha, time,
                VictoryGreatsword.HOLY);
    }

    /**
     * Checks the m_21205_ stack first, then m_21206_, so the first match wins; otherwise returns
     * ItemStack.f_41583_.
     */
    private static ItemStack heldVictory(ClientLevel level, int actorId) {
        Entity entity = level.m_6815_(actorId);
        if (entity instanceof LivingEntity living) {
            if (living.m_21205_().m_150930_(MyMod.VICTORY.get())) {
                return living.m_21205_();
            }
            if (living.m_21206_().m_150930_(MyMod.VICTORY.get())) {
                return living.m_21206_();
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Drops the vertical part. A squared length below 1e-5 falls back to +Z, so (0, 0) gives (0,
     * 0, 1) and (3, 4) gives (0.6, 0, 0.8).
     */
    private static Vec3 direction(VictoryVisualPacket packet) {
        Vec3 direction = new Vec3(packet.directionX(), 0.0, packet.directionZ());
        return direction.m_82556_() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0)
                : direction.m_82541_();
    }

    /**
     * Compares by identity, so any new level object triggers a wipe.
     */
    private static void ensureLevel(ClientLevel level) {
        if (lastLevel == level) {
            return;
        }
        clear();
        lastLevel = level;
    }

    /**
     * Also clears blade traces and nulls lastLevel, so the next ensureLevel records the level
     * afresh.
     */
    private static void clear() {
        CASTS.clear();
        RETIRED.clear();
        SCARS.clear();
        IDLE_SELF_CHARGE.clear();
        VictoryBladeTraceRenderer.clear();
        lastLevel = null;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * start and duration are in level time; duration is at least 1, and fan is true when strength
     * is 1.5 or more.
     */
    private record Scar(Vec3 origin, Vec3 direction, boolean fan,
                        double start, double duration, long seed) {
    }
}
