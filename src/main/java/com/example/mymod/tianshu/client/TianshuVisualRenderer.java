/*
 * Client-side drawing of Tianshu sword effects, fed by visual packets from the server and by
 * predictions made from local input. handle turns packets into timed strokes, post phantoms and
 * per-player formation commands. onTick prunes expired effects, promotes queued first-person
 * actions and steps each player's formation sword simulation. onRenderLevel then draws item-model
 * swords first and camera-facing colored quads second. onRenderHand replaces the main-hand view
 * with combo poses or the formation draw pose. All state is static and is cleared when the level
 * changes or the player logs out.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuVisualRenderer {
    /**
     * Timed effects created from visual packets. handle keeps only the newest 96, and onTick drops
     * each one once its end time has passed.
     */
    private static final List<Stroke> STROKES = new ArrayList<>();
    /**
     * Smoothed guardian slot animation keyed by entity id. An entry is created on first draw and
     * removed in onTick once the level no longer resolves that id.
     */
    private static final Map<Integer, GuardianLayout> GUARDIAN_LAYOUTS = new HashMap<>();
    /**
     * Formation simulation keyed by the casting player's entity id. An entry is created by a
     * formation packet or by onTick, and removed on any tick where that player has no active
     * formation.
     */
    private static final Map<Integer, FormationVisualState> FORMATION_VISUALS = new HashMap<>();
    /**
     * Counter direction keyed by the seed that a GUARD_BLOCK stroke shares with its GUARD counter.
     * The block's late phase turns its sword toward this direction. An entry is dropped when no
     * block or counter stroke with that seed remains.
     */
    private static final Map<Long, Vec3> GUARD_COUNTER_DIRECTIONS = new HashMap<>();
    /**
     * Short-lived phantom swords spawned by POST packets, at most 72 at a time.
     */
    private static final List<PostPhantom> POST_PHANTOMS = new ArrayList<>();
    /**
     * Launch, streak, pierce, brake and guard flashes spawned by formation swords, at most 72 at a
     * time.
     */
    private static final List<FormationAccent> FORMATION_ACCENTS = new ArrayList<>();
    /**
     * Starts as the empty stack and is replaced by a real sword stack the first time
     * guardianSwordModel() is called.
     */
    private static ItemStack guardianSwordModel = ItemStack.f_41583_;
    /**
     * The first-person animation currently playing, or null. previousHandAction holds the one it
     * replaced so onRenderHand can cross-fade.
     */
    private static FirstPersonAction firstPersonAction;
    /**
     * Game tick counted by pierceSoundsThisTick. Both reset when a pierce accent arrives on a new
     * tick.
     */
    private static long pierceSoundTick = Long.MIN_VALUE;
    private static int pierceSoundsThisTick;
    private static FirstPersonAction previousHandAction;
    /**
     * Predicted actions waiting for their start tick, in the order they were queued. onTick moves
     * due actions into firstPersonAction.
     */
    private static final List<FirstPersonAction> PENDING_FIRST_PERSON_ACTIONS = new ArrayList<>();
    /**
     * Game tick of the last predicted L1. The Long.MIN_VALUE / 2 start value keeps `now -
     * predictedLeftOneAt` and additions such as `+ 9L` from overflowing, while still comparing as
     * far in the past.
     */
    private static long predictedLeftOneAt = Long.MIN_VALUE / 2;
    /**
     * Until this tick a new press is either dropped or, within its last 4 ticks, buffered to start
     * exactly at this tick.
     */
    private static long predictedRecoveryUntil = Long.MIN_VALUE / 2;
    /**
     * Set once a press has been buffered. Presses before this tick are ignored, so at most one
     * press is buffered per recovery.
     */
    private static long predictedBufferedUntil = Long.MIN_VALUE / 2;
    /**
     * Start tick of the last predicted right combo. A left press or an item switch within 13 ticks
     * of it cancels the combo.
     */
    private static long predictedRightStartedAt = Long.MIN_VALUE / 2;
    /**
     * True after a predicted L1, and for up to 40 ticks after it. While true, the next left press
     * becomes L2.
     */
    private static boolean predictedLeftTwoWindow;
    /**
     * Level seen on the previous tick. A different value, including null, triggers a full reset in
     * onTick.
     */
    private static ClientLevel lastLevel;

    private TianshuVisualRenderer() {}

    // Predicts the local player's combo timing so first-person animations start before the server echoes them.
    public static void previewLocalInput(TianshuInputPacket.Input input) {
        // Prediction only runs while the local player exists, holds the Tianshu sword in the main
        // hand and is not running a formation.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                || ClientTianshuState.localFormationActive()) {
            return;
        }
        // All timing here is in whole game ticks, the same clock that onTick uses to promote
        // queued actions.
        long now = minecraft.f_91073_.m_46467_();
        // A left press within 13 ticks of a predicted right combo start cancels the rest of the
        // combo. It stops the combo sound, removes queued R1 to R4 actions, and ends recovery and
        // buffering at `now`, so the left attack below starts at once.
        if (input == TianshuInputPacket.Input.LEFT && now < predictedRightStartedAt + 13L) {
            TianshuComboSoundManager.stop(minecraft.f_91074_.m_19879_());
            // Uses the ordinal range R1..R4, so it depends on those four constants being
            // consecutive in the Visual enum.
            PENDING_FIRST_PERSON_ACTIONS.removeIf(action -> action.visual.ordinal()
                    >= TianshuVisualPacket.Visual.R1.ordinal()
                    && action.visual.ordinal() <= TianshuVisualPacket.Visual.R4.ordinal());
            predictedRecoveryUntil = now;
            predictedBufferedUntil = now;
            predictedRightStartedAt = Long.MIN_VALUE / 2;
        }
        // A press has already been buffered for the current recovery, so this one is dropped.
        if (now < predictedBufferedUntil) {
            return;
        }
        // During recovery, only presses in the last 4 ticks are kept, and they are moved to the
        // recovery end. With recovery until 100, a press at 97 is buffered to start at 100, while
        // a press at 95 is dropped.
        if (now < predictedRecoveryUntil) {
            if (now < predictedRecoveryUntil - 4L) {
                return;
            }
            predictedBufferedUntil = predictedRecoveryUntil;
            now = predictedRecoveryUntil;
        }
        if (input == TianshuInputPacket.Input.LEFT) {
            // A second left within 40 ticks of L1 becomes L2. It starts no earlier than 9 ticks
            // after L1, so with L1 at 50 a press at 53 schedules L2 at 59, and recovery lasts
            // until 69.
            if (predictedLeftTwoWindow && now - predictedLeftOneAt <= 40L) {
                long start = Math.max(now, predictedLeftOneAt + 9L);
                queueFirstPersonAction(TianshuVisualPacket.Visual.L2, start, 11.0D);
                predictedLeftTwoWindow = false;
                predictedRecoveryUntil = start + 10L;
            } else {
                // Otherwise the press starts a fresh L1 at once and opens the L2 window. L1 sets
                // no recovery, so an immediate second press can still chain.
                predictedLeftOneAt = now;
                predictedLeftTwoWindow = true;
                queueFirstPersonAction(TianshuVisualPacket.Visual.L1, now, 10.0D);
            }
            return;
        }
        // Right input predicts the full four-hit combo. With now = 200, R1 to R4 are queued at
        // 200, 204, 208 and 213, and recovery lasts until 227.
        predictedLeftTwoWindow = false;
        predictedRightStartedAt = now;
        TianshuComboSoundManager.beginLocalCombo();
        queueFirstPersonAction(TianshuVisualPacket.Visual.R1, now, 7.0D);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R2, now + 4L, 7.0D);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R3, now + 8L, 8.0D);
        queueFirstPersonAction(TianshuVisualPacket.Visual.R4, now + 13L, 10.0D);
        // 22 ticks of combo plus 5 ticks of recovery after the combo start.
        predictedRecoveryUntil = now + 22L + 5L;
    }

    private static void queueFirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration) {
        // startedAt is stored as a double so predicted actions compare directly with the
        // fractional times used in rendering.
        PENDING_FIRST_PERSON_ACTIONS.add(new FirstPersonAction(visual, startedAt, duration));
        // Keeps at most 12 pending actions by dropping the oldest. Three right presses in a row
        // (12 actions) still fit.
        if (PENDING_FIRST_PERSON_ACTIONS.size() > 12) {
            PENDING_FIRST_PERSON_ACTIONS.subList(0, PENDING_FIRST_PERSON_ACTIONS.size() - 12).clear();
        }
    }

    public static void handle(TianshuVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Packets that arrive without a loaded level are discarded instead of being queued.
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Formation commands never become strokes. They go to the actor's FormationVisualState,
        // which is created if needed so that a command arriving before the first state tick can
        // still be queued there.
        if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_PREPARE
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_DASH
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK
                || packet.visual() == TianshuVisualPacket.Visual.FORMATION_END) {
            // computeIfAbsent passes the actor id to the FormationVisualState constructor.
            FormationVisualState formation = FORMATION_VISUALS.computeIfAbsent(packet.actorId(),
                    FormationVisualState::new);
            if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_PREPARE) {
                formation.prepare(packet.sourceIndex(), packet.targetId(), minecraft.f_91073_.m_46467_());
            } else if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_DASH) {
                formation.dash(packet.sourceIndex(), packet.targetId(), minecraft.f_91073_.m_46467_());
            } else if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK) {
                formation.guardBlock(packet.sourceIndex(), packet.origin(), minecraft.f_91073_.m_46467_());
            } else {
                formation.beginEnding(minecraft.f_91073_.m_46467_());
            }
            return;
        }
        // A near-zero direction falls back to +Z, so every stored stroke has a unit direction for
        // the ribbon math.
        Vec3 direction = packet.direction().m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D) : packet.direction().m_82541_();
        // Stroke lengths in ticks. progress() divides elapsed time by these values, and onTick
        // removes a stroke once this much time has passed since startedAt.
        double duration = switch (packet.visual()) {
            case L1 -> 10.0D;
            case L2 -> 11.0D;
            case R1 -> 7.0D;
            case R2 -> 7.0D;
            case R3 -> 8.0D;
            case R4 -> 10.0D;
            case HIT -> 8.0D;
            case GUARD_BLOCK -> 10.0D;
            case GUARD -> 6.0D;
            case EXECUTION -> 10.0D;
            case FORMATION_START -> 20.0D;
            case POST -> 12.0D;
            case FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK, FORMATION_END -> 1.0D;
        };
        // Stroke start time comes from the client clock at arrival, not from the server, so
        // effects begin when the packet is handled.
        double startedAt = minecraft.f_91073_.m_46467_();
        // POST spawns five phantom swords and no stroke.
        if (packet.visual() == TianshuVisualPacket.Visual.POST) {
            spawnPostPhantoms(packet, startedAt);
            return;
        }
        if (packet.visual() == TianshuVisualPacket.Visual.GUARD) {
            // Arrival time is kept separately because startedAt may be pushed later below.
            double receivedAt = startedAt;
            // A counter that arrives while its block is still playing waits for the block to finish.
            boolean followsBlock = STROKES.stream().anyMatch(stroke -> stroke.actorId == packet.actorId()
                    && stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                    && stroke.seed == packet.seed() && !stroke.finished(receivedAt));
            if (followsBlock) {
                // The counter is delayed by the full 10-tick block duration, counted from arrival.
                // A counter arriving at tick 104 for a block that began at 100 starts at 114, and
                // renderStroke skips it until then.
                startedAt += 10.0D;
            }
            // Stored under the shared seed so the matching block stroke can turn its sword toward
            // the counter (see guardianInterceptMotion).
            GUARD_COUNTER_DIRECTIONS.put(packet.seed(), direction);
        }
        // Reach is raised to at least 0.5 so bursts, thrusts and slashes never collapse to a
        // point.
        STROKES.add(new Stroke(packet.actorId(), packet.visual(), packet.origin(), direction,
                Math.max(0.5F, packet.reach()), startedAt, duration, packet.targetId(), packet.seed()));
        if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_START
                || packet.visual() == TianshuVisualPacket.Visual.EXECUTION
                || packet.visual() == TianshuVisualPacket.Visual.POST) {
            // spawnPacketParticles gives a non-zero particle count only for EXECUTION.
            // FORMATION_START and POST produce no particles through it.
            spawnPacketParticles(minecraft.f_91073_, packet, direction);
        }
        // The local player's own L/R echo from the server starts an animation only if prediction
        // has not already covered it. Prediction covers it when the playing action has the same
        // visual within 3 ticks, or a pending action with the same visual is due within 4 ticks.
        if (minecraft.f_91074_ != null && packet.actorId() == minecraft.f_91074_.m_19879_()
                && isFirstPersonCombatVisual(packet.visual())) {
            double now = minecraft.f_91073_.m_46467_();
            boolean alreadyPredicted = firstPersonAction != null
                    && firstPersonAction.visual == packet.visual()
                    && Math.abs(firstPersonAction.startedAt - now) <= 3.0D;
            if (!alreadyPredicted) {
                boolean queued = PENDING_FIRST_PERSON_ACTIONS.stream().anyMatch(action -> action.visual == packet.visual()
                        && Math.abs(action.startedAt - now) <= 4.0D);
                if (!queued) {
                    setFirstPersonAction(new FirstPersonAction(packet.visual(), now, duration));
                }
            }
        }
        // Keeps the newest 96 strokes by trimming from the front of the list.
        if (STROKES.size() > 96) {
            STROKES.subList(0, STROKES.size() - 96).clear();
        }
    }

    private static void spawnPacketParticles(ClientLevel level, TianshuVisualPacket packet, Vec3 direction) {
        // Only EXECUTION yields particles (10). Every other visual gets a count of 0, so the loop
        // does not run.
        int count = switch (packet.visual()) {
            case EXECUTION -> 10;
            default -> 0;
        };
        for (int index = 0; index < count; index++) {
            // Spreads the particles evenly from 0 to 1 along the reach. With 10 particles the
            // progress values are 0, 1/9, 2/9 and so on up to 1.
            double progress = count <= 1 ? 0.0D : (double) index / (count - 1);
            Vec3 point;
            if (packet.visual() == TianshuVisualPacket.Visual.FORMATION_START) {
                double angle = (float) Math.PI * 2.0F * index / count;
                double radius = packet.reach() * (0.28D + progress * 0.72D);
                point = packet.origin().m_82520_(Math.cos(angle) * radius, -0.65D, Math.sin(angle) * radius);
            } else {
                // Places each particle along the stroke, then jitters it by up to ±0.1 on each
                // axis using the level's random source.
                point = packet.origin().m_82549_(direction.m_82490_(packet.reach() * progress));
                point = point.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 0.2D,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.2D,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.2D);
            }
            level.m_7106_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.012D, 0.0D);
        }
    }

    private static void spawnFormationAccent(ClientLevel level, FormationAccentKind kind, Vec3 position,
            Vec3 direction, long now, int swordIndex) {
        // Short form for accents with no streak length and with sound enabled.
        spawnFormationAccent(level, kind, position, direction, 0.0D, now, swordIndex, false);
    }

    private static void spawnFormationAccent(ClientLevel level, FormationAccentKind kind, Vec3 position,
            Vec3 direction, double length, long now, int swordIndex, boolean quiet) {
        // A near-zero direction falls back to world up, so rings and spokes always have a usable
        // normal.
        Vec3 normal = direction.m_82556_() < 1.0E-7D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.m_82541_();
        // Accent lifetimes in ticks, read by progress() and finished().
        double duration = switch (kind) {
            case LAUNCH -> 5.0D;
            case STREAK -> 11.0D;
            case PIERCE -> 9.0D;
            case BRAKE -> 7.0D;
            case GUARD -> 8.0D;
        };
        FORMATION_ACCENTS.add(new FormationAccent(kind, position, normal, length, swordIndex, now, duration));
        // Keeps the newest 72 accents.
        if (FORMATION_ACCENTS.size() > 72) {
            FORMATION_ACCENTS.subList(0, FORMATION_ACCENTS.size() - 72).clear();
        }
        // STREAK accents and quiet calls are visual only. tickDashing uses quiet for the brake of
        // a sword that pierced its target, so only the pierce sound plays.
        if (quiet || kind == FormationAccentKind.STREAK) {
            return;
        }
        if (kind == FormationAccentKind.PIERCE) {
            // At most two pierce sounds play per tick.
            if (pierceSoundTick != now) {
                pierceSoundTick = now;
                pierceSoundsThisTick = 0;
            }
            // The post-increment counts every pierce in this tick. The calls that see 0 and 1
            // play, and a third sees 2 and returns.
            if (pierceSoundsThisTick++ >= 2) {
                return;
            }
            // Pitch rises with the sword index so simultaneous swords do not sound the same. Sword
            // 4 plays the first sound at 1.52 + 0.12 = 1.64.
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12514_,
                    SoundSource.PLAYERS, 0.46F, 1.52F + swordIndex * 0.03F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 0.30F, 1.62F + swordIndex * 0.04F, false);
        } else if (kind == FormationAccentKind.GUARD) {
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 0.62F, 1.48F + swordIndex * 0.025F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144052_,
                    SoundSource.PLAYERS, 0.52F, 1.22F + swordIndex * 0.035F, false);
        } else if (kind == FormationAccentKind.BRAKE) {
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144245_,
                    SoundSource.PLAYERS, 0.38F, 1.34F + swordIndex * 0.025F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.20F, 1.18F + swordIndex * 0.018F, false);
        } else {
            // Remaining kind is LAUNCH, since STREAK returned earlier and the other three have
            // their own branches.
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12520_,
                    SoundSource.PLAYERS, 0.52F, 1.18F + swordIndex * 0.035F, false);
            level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.34F, 1.72F + swordIndex * 0.025F, false);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Any level change, including leaving to no level, discards every effect and all
        // prediction state, because entity ids and game times from the old level no longer apply.
        if (level != lastLevel) {
            STROKES.clear();
            GUARDIAN_LAYOUTS.clear();
            FORMATION_VISUALS.clear();
            GUARD_COUNTER_DIRECTIONS.clear();
            POST_PHANTOMS.clear();
            FORMATION_ACCENTS.clear();
            PENDING_FIRST_PERSON_ACTIONS.clear();
            firstPersonAction = null;
            predictedLeftTwoWindow = false;
            predictedRecoveryUntil = Long.MIN_VALUE / 2;
            predictedBufferedUntil = Long.MIN_VALUE / 2;
            predictedRightStartedAt = Long.MIN_VALUE / 2;
            previousHandAction = null;
            lastLevel = level;
        }
        if (level == null) {
            return;
        }
        Player localPlayer = Minecraft.m_91087_().f_91074_;
        // Switching away from the sword within 13 ticks of a predicted right combo cancels the
        // prediction and the hand animation, and ends recovery at once.
        if (localPlayer != null
                && !(localPlayer.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)
                && level.m_46467_() < predictedRightStartedAt + 13L) {
            TianshuComboSoundManager.stop(localPlayer.m_19879_());
            PENDING_FIRST_PERSON_ACTIONS.clear();
            firstPersonAction = null;
            previousHandAction = null;
            predictedRecoveryUntil = level.m_46467_();
            predictedBufferedUntil = level.m_46467_();
            predictedRightStartedAt = Long.MIN_VALUE / 2;
        }
        // Expired strokes, phantoms and accents are removed every tick, so render passes only see
        // live effects.
        STROKES.removeIf(stroke -> stroke.finished(level.m_46467_()));
        POST_PHANTOMS.removeIf(phantom -> phantom.finished(level.m_46467_()));
        FORMATION_ACCENTS.removeIf(accent -> accent.finished(level.m_46467_()));
        // Counter directions are kept only while a GUARD_BLOCK or GUARD stroke with that seed is
        // alive, so the map cannot grow without bound.
        Set<Long> activeCounterSeeds = new HashSet<>();
        for (Stroke stroke : STROKES) {
            if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK
                    || stroke.visual == TianshuVisualPacket.Visual.GUARD) {
                activeCounterSeeds.add(stroke.seed);
            }
        }
        GUARD_COUNTER_DIRECTIONS.keySet().removeIf(seed -> !activeCounterSeeds.contains(seed));
        // Clears the hand animation once its end time has passed, so renderFirstPersonInk stops
        // drawing it.
        if (firstPersonAction != null && firstPersonAction.finished(level.m_46467_())) {
            firstPersonAction = null;
        }
        // Promotes due actions in queue order. Finished ones are dropped, and of the actions due
        // this tick the last one wins. R1 queued at 200 becomes current at 200 and R2 at 204,
        // because each due action leaves the list when it is promoted.
        double visualNow = level.m_46467_();
        FirstPersonAction newestDue = null;
        Iterator<FirstPersonAction> iterator = PENDING_FIRST_PERSON_ACTIONS.iterator();
        while (iterator.hasNext()) {
            FirstPersonAction pending = iterator.next();
            if (pending.finished(visualNow)) {
                iterator.remove();
                continue;
            }
            if (pending.startedAt <= visualNow) {
                newestDue = pending;
                iterator.remove();
            }
        }
        if (newestDue != null) {
            setFirstPersonAction(newestDue);
        }
        // The L2 window closes 40 ticks after L1 even without another press.
        if (predictedLeftTwoWindow && visualNow - predictedLeftOneAt > 40.0D) {
            predictedLeftTwoWindow = false;
        }
        // Guardian layouts of entities that have left the level are discarded.
        GUARDIAN_LAYOUTS.keySet().removeIf(id -> level.m_6815_(id) == null);
        Set<Integer> activeFormations = new HashSet<>();
        long now = level.m_46467_();
        // Steps the formation simulation for each tracked player with an active formation who is
        // present and alive. Others are skipped and lose their visual state at the end of this
        // method.
        for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
            TianshuStatePacket packet = entry.packet();
            if (!packet.formationActive()) {
                continue;
            }
            Entity entity = level.m_6815_(packet.entityId());
            if (!(entity instanceof Player player) || !player.m_6084_()) {
                continue;
            }
            activeFormations.add(packet.entityId());
            FormationVisualState formation = FORMATION_VISUALS.computeIfAbsent(packet.entityId(),
                    FormationVisualState::new);
            // For the local player, a guard request from input counts at once, before the server
            // confirms guarding.
            boolean visualGuarding = packet.formationGuarding()
                    || player == Minecraft.m_91087_().f_91074_ && TianshuClientInputHandler.isFormationGuardRequested();
            // remainingTicks <= 0 marks the formation as ending, which starts the outro once.
            formation.sync(packet.castId(), packet.formationSwordCount(), packet.targetEntityId(), visualGuarding,
                    packet.remainingTicks() <= 0, player, level, now);
            // sync must come first: it creates the swords and applies target and guard changes
            // that tick then acts on.
            formation.tick(player, level, now);
        }
        // Formations that were not active this tick are discarded, outro included.
        FORMATION_VISUALS.keySet().removeIf(id -> !activeFormations.contains(id));
    }

    private static void spawnPostPhantoms(TianshuVisualPacket packet, double now) {
        // Each of the five phantoms gets its own seed. Even seeds become slashes and odd seeds
        // thrusts.
        for (int index = 0; index < 5; index++) {
            long seed = packet.seed() + index * -7046029254386353131L;
            boolean slash = (seed & 1L) == 0L;
            // seedUnit with salts 1 to 5 gives independent values. The angle lies in [0, 2π), the
            // radius in [2.35, 3.07), and the height offset in [-0.48, 1.14).
            double angle = seedUnit(seed, 1) * ((float) Math.PI * 2.0F);
            double radius = 2.35D + seedUnit(seed, 2) * 0.72D;
            double height = -0.48D + seedUnit(seed, 3) * 1.62D;
            // Phantoms are staggered about 0.62 ticks apart with up to 0.24 of jitter, so phantom
            // 2 starts 1.24 to 1.48 ticks after the packet.
            double startDelay = index * 0.62D + seedUnit(seed, 4) * 0.24D;
            POST_PHANTOMS.add(new PostPhantom(packet.actorId(), seed, slash,
                    seedUnit(seed, 5) < 0.5D ? -1.0D : 1.0D,
                    angle, radius, height, now + startDelay, slash ? 8.5D : 7.0D));
        }
        // Keeps the newest 72 phantoms.
        if (POST_PHANTOMS.size() > 72) {
            POST_PHANTOMS.subList(0, POST_PHANTOMS.size() - 72).clear();
        }
    }

    // Mixes the seed with the salt and maps the result to [0, 1).
    private static double seedUnit(long seed, int salt) {
        // Adding a salt multiple before the mixing shifts and multiplies makes each salt yield an
        // unrelated value from the same seed.
        long mixed = seed + salt * 7146057691288625177L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        mixed *= -7723592293110705685L;
        mixed ^= mixed >>> 31;
        // Keeping 53 bits matches a double's significand, so every result is exact and never
        // reaches 1.0.
        return (mixed >>> 11) * 0x1.0p-53D;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, at the after-particles stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Pushes a pose translated by minus the camera position, so all the code below can use
        // world coordinates directly.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Fractional game time. Every animation below is evaluated at this same instant within a
        // frame.
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        List<VisibleSwordOwner> visibleOwners = new ArrayList<>();
        // First pass: collect players within 128 blocks (16384 is 128 squared) and draw their
        // solid sword models through the shared buffer source.
        for (ClientTianshuState.Entry entry : ClientTianshuState.all()) {
            TianshuStatePacket state = entry.packet();
            Entity entity = level.m_6815_(state.entityId());
            if (!(entity instanceof Player player)
                    || !player.m_6084_() || player.m_20238_(camera) > 16384.0D) {
                continue;
            }
            // The guardian frame is built once per player and frame and reused by the quad pass
            // below. Building it advances that player's GuardianLayout smoothing, so building it
            // twice would step the animation twice.
            GuardianFrame guardianFrame = state.guardianActive() && state.guardianCurrent() > 0
                    ? guardianFrame(player, state.guardianCurrent(), now) : null;
            visibleOwners.add(new VisibleSwordOwner(player, state, guardianFrame));
            renderGuardianModels(pose, buffers, level, player, guardianFrame);
            renderFormationModels(pose, buffers, level, player, state, now);
        }
        for (Stroke stroke : STROKES) {
            renderStrokeModel(pose, buffers, level, stroke, now);
        }
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomModel(pose, buffers, level, phantom, now);
        }
        // Ends the model batch so the sword models are drawn before the translucent effect quads
        // that follow.
        buffers.m_109911_();
        // Every effect quad from here to the end goes into this one consumer, transformed by the
        // camera-relative matrix captured now.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (VisibleSwordOwner owner : visibleOwners) {
            Player player = owner.player;
            TianshuStatePacket state = owner.state;
            renderGuardians(consumer, matrix, camera, player, owner.guardianFrame, now);
            renderFormation(consumer, matrix, camera, level, player, state, now);
            // The lock marker is shown only for the local player's own running formation, and not
            // while that formation is guarding.
            if (minecraft.f_91074_ != null && player.m_19879_() == minecraft.f_91074_.m_19879_()
                    && state.formationActive() && state.remainingTicks() > 0
                    && !isVisualFormationGuarding(player, state)) {
                renderLockMarker(consumer, matrix, camera, level, state, now);
            }
        }
        // The local player's own combat strokes are drawn by the first-person rig instead.
        int ownFirstPersonId = minecraft.f_91074_ != null
                && minecraft.f_91066_.m_92176_().m_90612_()
                ? minecraft.f_91074_.m_19879_() : Integer.MIN_VALUE;
        for (Stroke stroke : STROKES) {
            if (stroke.actorId == ownFirstPersonId && isFirstPersonCombatVisual(stroke.visual)) {
                continue;
            }
            renderStroke(consumer, matrix, camera, stroke, now);
        }
        for (PostPhantom phantom : POST_PHANTOMS) {
            renderPostPhantomEffect(consumer, matrix, camera, level, phantom, now);
        }
        for (FormationAccent accent : FORMATION_ACCENTS) {
            renderFormationAccent(consumer, matrix, camera, accent, now);
        }
        // Pops the camera translation, then ends the batch for this render type so the collected
        // quads are drawn.
        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    private static void renderGuardianModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
            Player player, GuardianFrame frame) {
        if (frame == null) {
            return;
        }
        int index = 0;
        for (SwordSample sample : frame.samples) {
            // Slots that have nearly faded out are skipped. The model seed player id * 31 + slot
            // index varies per sword.
            if (sample.scale <= 0.025F) {
                continue;
            }
            renderItemSword(pose, buffers, level, sample.center, sample.direction,
                    0.82F * sample.scale, sample.rollDegrees, player.m_19879_() * 31 + index++);
        }
    }

    private static void renderFormationModels(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
            Player player, TianshuStatePacket state, double now) {
        if (!state.formationActive()) {
            return;
        }
        FormationVisualState formation = FORMATION_VISUALS.get(player.m_19879_());
        if (formation == null) {
            return;
        }
        // The global partial tick interpolates each sword between its last two simulated
        // positions, facings and rolls.
        float partial = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : formation.swords) {
            Vec3 center = sword.renderPosition(partial);
            Vec3 direction = sword.renderFacing(partial);
            // outroScale stays 1 until the formation ends, then shrinks each sword to nothing on a
            // staggered schedule.
            float outroScale = formation.outroScale(sword.index, level.m_46467_() + partial);
            if (outroScale <= 0.025F) {
                continue;
            }
            // While guarding, swords shrink to 84% just after a block and grow back as readiness
            // returns. Readiness 0.5 gives a scale of 0.92.
            float guardScale = isVisualFormationGuarding(player, state)
                    ? 0.84F + sword.guardReadiness(now) * 0.16F : 1.0F;
            renderItemSword(pose, buffers, level, center, direction, 1.06F * outroScale * guardScale,
                    sword.renderRoll(partial), player.m_19879_() * 67 + sword.index);
        }
    }

    private static void renderStrokeModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
            Stroke stroke, double now) {
        // Counters delayed in handle have a future startedAt, and nothing is drawn before it.
        if (now < stroke.startedAt) {
            return;
        }
        float progress = stroke.progress(now);
        // Only guard strokes carry a visible sword model. Both follow the same motion functions as
        // their effect quads, so model and trail line up.
        if (stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK) {
            SwordMotion motion = guardianInterceptMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.92F,
                    0.0F, (int) stroke.seed);
        } else if (stroke.visual == TianshuVisualPacket.Visual.GUARD) {
            SwordMotion motion = guardianCounterMotion(stroke, progress);
            renderItemSword(pose, buffers, level, motion.center, motion.direction, 0.96F,
                    0.0F, (int) stroke.seed);
        }
    }

    private static void renderPostPhantomModel(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
            PostPhantom phantom, double now) {
        // A phantom is drawn only while its actor is a living entity that is still alive, since it
        // is anchored to that entity.
        Entity actor = level.m_6815_(phantom.actorId);
        if (!(actor instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        PostPhantomSample sample = samplePostPhantom(phantom, actor, now);
        if (sample.scale <= 0.025F) {
            return;
        }
        renderItemSword(pose, buffers, level, sample.center, sample.direction,
                0.92F * sample.scale, sample.rollDegrees, (int) phantom.seed);
    }

    private static void renderItemSword(PoseStack pose, MultiBufferSource buffers, ClientLevel level, Vec3 center,
            Vec3 direction, float scale, float rollDegrees, int seed) {
        // Degenerate direction or near-zero scale draws nothing, and the rotation below would be
        // undefined for a zero direction.
        if (direction.m_82556_() < 1.0E-6D || scale <= 0.01F) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        Vector3f target = new Vector3f((float) direction.f_82479_, (float) direction.f_82480_,
                (float) direction.f_82481_).normalize();
        // Rotation order: model +Y onto the direction, then roll about that axis, then a fixed
        // -45° tilt about Z, then uniform scale.
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), target));
        pose.m_252781_(Axis.f_252436_.m_252977_(rollDegrees));
        pose.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        pose.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(guardianSwordModel(),
                ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_,
                pose, buffers, level, seed);
        pose.m_85849_();
    }

    private static ItemStack guardianSwordModel() {
        // Built on the first call and reused afterwards, so no ItemStack is created per sword per
        // frame.
        if (guardianSwordModel.m_41619_()) {
            guardianSwordModel = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        }
        return guardianSwordModel;
    }

    private static void renderGuardians(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Player player, GuardianFrame frame, double now) {
        if (frame == null) {
            return;
        }
        float partial = eventPartial(player);
        // Body yaw interpolated for this frame. forward and side are the horizontal unit vectors
        // of the body's facing and its perpendicular.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        double yaw = Math.toRadians(bodyYaw);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 playerCenter = player.m_20318_(partial).m_82520_(0.0D, 1.18D, 0.0D);
        // Point 1.12 behind the player at chest height. The vertical sigil ring is drawn there,
        // turning 0.018 radians per tick.
        Vec3 base = playerCenter.m_82546_(forward.m_82490_(1.12D));
        renderVerticalSigil(consumer, matrix, camera, base.m_82549_(forward.m_82490_(0.05D)), side, 0.72D,
                now * 0.018D, 0.22F);
        for (SwordSample sample : frame.samples) {
            if (sample.scale <= 0.025F) {
                continue;
            }
            // Each visible guardian gets a glowing blade and a tether. The tether runs from 0.42
            // below the blade center to a point 0.42 behind the player, shifted sideways by phase
            // * 0.28.
            renderBlade(consumer, matrix, camera, sample.center, sample.direction, 1.34D, 0.13D,
                    sample.scale * 0.42F);
            Vec3 tetherEnd = playerCenter.m_82546_(forward.m_82490_(0.42D))
                    .m_82549_(side.m_82490_(sample.phase * 0.28D));
            drawRibbon(consumer, matrix, camera, sample.center.m_82546_(sample.direction.m_82490_(0.42D)),
                    tetherEnd, 0.018D, sample.scale * 0.30F);
        }
    }

    private static void renderFormation(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            ClientLevel level, Player player, TianshuStatePacket state, double now) {
        if (!state.formationActive()) {
            return;
        }
        FormationVisualState formation = FORMATION_VISUALS.get(player.m_19879_());
        if (formation == null) {
            return;
        }
        // Partial tick for interpolating sword positions, matching renderFormationModels.
        float partial = Minecraft.m_91087_().m_91296_();
        Vec3 playerAnchor = player.m_20318_(partial).m_82520_(0.0D, 1.05D, 0.0D);
        // Guard ring while guarding. Without a target, a plain idle ring of radius 2.72. With a
        // target, or once ending, no ring.
        if (isVisualFormationGuarding(player, state) && !formation.isEnding()) {
            renderFormationGuardRing(consumer, matrix, camera, playerAnchor, formation, now);
        } else if (state.targetEntityId() < 0 && !formation.isEnding()) {
            renderHorizontalRing(consumer, matrix, camera, playerAnchor, 2.72D, 0.0D, 0.025D,
                    0.22F, 1.0F, 0.72F, 0.12F);
        }
        for (FormationSwordVisual sword : formation.swords) {
            Vec3 current = sword.renderPosition(partial);
            double speed = sword.velocity.m_82553_();
            // Trails only for swords moving faster than 0.065 blocks per tick, so resting swords
            // leave no smear.
            if (speed > 0.065D) {
                renderFormationTrail(consumer, matrix, camera, sword, current,
                        formation.outroScale(sword.index, now));
            }
            // An aiming sword shows a small ring 0.66 ahead of its center. It adds a pulsing
            // cross-flash once a dash has been requested.
            if (sword.state == FormationSwordState.AIMING) {
                Vec3 tip = current.m_82549_(sword.renderFacing(partial).m_82490_(0.66D));
                renderOrientedRing(consumer, matrix, camera, tip, sword.renderFacing(partial), 0.12D, 0.0D,
                        0.018D, 0.52F, 1.0F, 0.90F, 0.52F);
                if (sword.dashRequested) {
                    renderFormationAimFlash(consumer, matrix, camera, sword, tip, now);
                }
            }
        }
    }

    private static boolean isVisualFormationGuarding(Player player, TianshuStatePacket state) {
        // Parsed as `formationGuarding() || (localPlayer && guardRequested)`, so the input request
        // only affects the local player's own formation.
        return state.formationGuarding() || player == Minecraft.m_91087_().f_91074_
                && TianshuClientInputHandler.isFormationGuardRequested();
    }

    private static void renderFormationAimFlash(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            FormationSwordVisual sword, Vec3 tip, double now) {
        Vec3 normal = sword.facing.m_82541_();
        Vec3 side = perpendicular(normal);
        Vec3 up = normal.m_82537_(side).m_82541_();
        // Pulse swings 0.60 to 0.84. At pulse 0.72 the cross arms are 0.222 long with alpha 0.62.
        // The ring shrinks slightly as the pulse rises.
        double age = Math.max(0.0D, now - sword.stateStartedAt);
        double pulse = 0.72D + Math.sin(age * 2.45D + sword.orbitSeed) * 0.12D;
        double length = 0.15D + pulse * 0.10D;
        float alpha = (float) (0.42D + pulse * 0.28D);
        drawColoredRibbon(consumer, matrix, camera, tip.m_82546_(side.m_82490_(length)),
                tip.m_82549_(side.m_82490_(length)), 0.014D, alpha, 1.0F, 0.94F, 0.68F);
        drawColoredRibbon(consumer, matrix, camera, tip.m_82546_(up.m_82490_(length)),
                tip.m_82549_(up.m_82490_(length)), 0.014D, alpha, 1.0F, 0.76F, 0.18F);
        renderOrientedRing(consumer, matrix, camera, tip, normal, 0.27D - pulse * 0.05D,
                age * 0.22D, 0.016D, alpha * 0.64F, 1.0F, 0.84F, 0.34F);
    }

    private static void renderFormationGuardRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 playerAnchor, FormationVisualState formation, double now) {
        // Two counter-rotating rings whose alpha pulses between 66% and 90% of base.
        float pulse = 0.78F + 0.12F * Mth.m_14031_((float) now * 0.18F);
        renderHorizontalRing(consumer, matrix, camera, playerAnchor.m_82520_(0.0D, 0.08D, 0.0D), 2.90D,
                now * 0.025D, 0.022D, 0.24F * pulse, 0.58F, 0.94F, 1.0F);
        renderHorizontalRing(consumer, matrix, camera, playerAnchor.m_82520_(0.0D, 0.06D, 0.0D), 2.68D,
                -now * 0.018D, 0.012D, 0.16F * pulse, 1.0F, 0.86F, 0.38F);
        float partial = Minecraft.m_91087_().m_91296_();
        for (FormationSwordVisual sword : formation.swords) {
            Vec3 station = sword.renderPosition(partial);
            Vec3 outward = new Vec3(station.f_82479_ - playerAnchor.f_82479_, 0.0D,
                    station.f_82481_ - playerAnchor.f_82481_);
            if (outward.m_82556_() < 1.0E-6D) {
                continue;
            }
            outward = outward.m_82541_();
            // Readiness 0 just after a block gives alpha 0.10 and blade alpha 0.18. Full readiness
            // gives 0.62 and 0.52, so recovering swords look dimmer.
            float ready = sword.guardReadiness(now);
            float alpha = 0.10F + ready * 0.52F;
            renderFormationGuardBlade(consumer, matrix, camera, station, outward, 0.18F + ready * 0.34F);
            // Radial ribbon from 0.27 inside to 0.46 outside the sword's station, plus a small
            // ring 0.12 below it that spins a little faster for higher indices.
            Vec3 inner = station.m_82546_(outward.m_82490_(0.27D));
            Vec3 outer = station.m_82549_(outward.m_82490_(0.46D));
            drawColoredRibbon(consumer, matrix, camera, inner, outer, 0.018D + ready * 0.018D, alpha,
                    0.62F + ready * 0.30F, 0.92F, 1.0F);
            renderHorizontalRing(consumer, matrix, camera, station.m_82520_(0.0D, -0.12D, 0.0D),
                    0.11D + ready * 0.08D, now * (0.08D + sword.index * 0.004D), 0.012D,
                    alpha * 0.72F, 0.74F, 0.96F, 1.0F);
        }
    }

    private static void renderFormationGuardBlade(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, Vec3 direction, float alpha) {
        // Three layers from wide and faint to narrow and bright, all in cool tones, unlike the
        // warm renderBlade.
        renderBladeLayer(consumer, matrix, camera, center, direction, 1.48D, 0.24D, alpha * 0.20F,
                0.28F, 0.82F, 1.0F);
        renderBladeLayer(consumer, matrix, camera, center, direction, 1.48D, 0.13D, alpha * 0.66F,
                0.62F, 0.96F, 1.0F);
        renderBladeLayer(consumer, matrix, camera, center, direction, 1.48D, 0.065D, alpha,
                0.94F, 1.0F, 1.0F);
    }

    private static void renderFormationAccent(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            FormationAccent accent, double now) {
        // STREAK and PIERCE have their own renderers. The other kinds fade as 1 -
        // smooth(progress).
        if (accent.kind == FormationAccentKind.STREAK) {
            renderFormationStreak(consumer, matrix, camera, accent, now);
            return;
        }
        if (accent.kind == FormationAccentKind.PIERCE) {
            renderFormationPierce(consumer, matrix, camera, accent, now);
            return;
        }
        float progress = accent.progress(now);
        float fade = 1.0F - smooth(progress);
        Vec3 direction = accent.direction.m_82541_();
        Vec3 side = perpendicular(direction);
        Vec3 up = direction.m_82537_(side).m_82541_();
        // LAUNCH: a ribbon from 0.15 behind to 0.22–0.90 ahead of the launch point, and a ring
        // that widens from 0.18 to 0.48 while turning.
        if (accent.kind == FormationAccentKind.LAUNCH) {
            double length = 0.22D + progress * 0.68D;
            drawColoredRibbon(consumer, matrix, camera, accent.position.m_82546_(direction.m_82490_(0.15D)),
                    accent.position.m_82549_(direction.m_82490_(length)), 0.10D * fade + 0.018D, fade * 0.88F,
                    1.0F, 0.77F, 0.16F);
            renderOrientedRing(consumer, matrix, camera, accent.position, direction,
                    0.18D + progress * 0.30D, progress * 0.72D, 0.035D, fade * 0.82F,
                    1.0F, 0.93F, 0.58F);
            return;
        }
        if (accent.kind == FormationAccentKind.GUARD) {
            // GUARD: the ring grows from 0.20 to 1.02 and thins. A smaller ring turns the other
            // way. Four rotating spokes reach from 34% to 100% of the radius.
            double radius = 0.20D + progress * 0.82D;
            renderOrientedRing(consumer, matrix, camera, accent.position, accent.direction,
                    radius, progress * 1.35D, 0.052D * (1.0D - progress * 0.62D),
                    fade * 0.92F, 0.58F, 0.95F, 1.0F);
            renderOrientedRing(consumer, matrix, camera, accent.position, accent.direction,
                    radius * 0.68D, -progress * 1.80D, 0.022D, fade * 0.72F, 1.0F, 0.86F, 0.34F);
            for (int index = 0; index < 4; index++) {
                double angle = (float) Math.PI * 2.0F * index / 4.0D + progress * 0.52D;
                Vec3 spoke = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                drawColoredRibbon(consumer, matrix, camera, accent.position.m_82549_(spoke.m_82490_(radius * 0.34D)),
                        accent.position.m_82549_(spoke.m_82490_(radius)), 0.026D, fade * 0.78F, 0.74F, 0.97F, 1.0F);
            }
            return;
        }
        // Remaining kind is BRAKE: a ring growing from 0.16 to 0.72 and a two-ribbon cross whose
        // arms grow from 0.17 to 0.51.
        double radius = 0.16D + progress * 0.56D;
        renderOrientedRing(consumer, matrix, camera, accent.position, direction,
                radius, -progress * 0.88D, 0.045D * (1.0D - progress * 0.55D), fade * 0.92F,
                1.0F, 0.72F, 0.10F);
        double spoke = 0.17D + progress * 0.34D;
        drawColoredRibbon(consumer, matrix, camera, accent.position.m_82546_(side.m_82490_(spoke)),
                accent.position.m_82549_(side.m_82490_(spoke)), 0.028D, fade * 0.72F, 1.0F, 0.95F, 0.68F);
        drawColoredRibbon(consumer, matrix, camera, accent.position.m_82546_(up.m_82490_(spoke)),
                accent.position.m_82549_(up.m_82490_(spoke)), 0.028D, fade * 0.72F, 1.0F, 0.82F, 0.24F);
    }

    private static void renderFormationStreak(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            FormationAccent accent, double now) {
        // Before its start, or for a streak of length 0.05 or less, nothing is drawn.
        double age = now - accent.startedAt;
        if (age < 0.0D || accent.length <= 0.05D) {
            return;
        }
        Vec3 direction = accent.direction;
        // The head moves 2.9 per tick up to the full length. After 2.2 ticks the tail settles
        // toward 82% of the head over the rest of the 11-tick life. At age 4 settle ≈ 0.108, so
        // with a 12-block head the tail is ≈ 1.07.
        double headDistance = Math.min(accent.length, 0.4D + age * 2.9D);
        float settle = smooth((float) ((age - 2.2D) / (accent.duration - 2.2D)));
        double tailDistance = headDistance * 0.82D * settle;
        float fade = 1.0F - settle;
        if (fade <= 0.01F || headDistance - tailDistance < 0.05D) {
            return;
        }
        double widthScale = 0.30D + 0.70D * fade;
        Vec3 tail = accent.position.m_82549_(direction.m_82490_(tailDistance));
        Vec3 head = accent.position.m_82549_(direction.m_82490_(headDistance));
        // Seven segments. Width rises along a quarter sine that reaches full width at about 85% of
        // the length (1/1.18), and the last end is cut to 45% for a pointed head.
        int segments = 7;
        Vec3 previous = tail;
        for (int index = 1; index <= segments; index++) {
            double along = (double) index / segments;
            Vec3 next = tail.m_165921_(head, along);
            double from = (double) (index - 1) / segments;
            double w0 = Math.sin(Math.min(1.0D, from * 1.18D) * Math.PI * 0.5D);
            double w1 = Math.sin(Math.min(1.0D, along * 1.18D) * Math.PI * 0.5D);
            if (index == segments) {
                w1 *= 0.45D;
            }
            drawTaperedRibbon(consumer, matrix, camera, previous, next, 0.30D * widthScale * w0,
                    0.30D * widthScale * w1, fade * 0.22F, 1.0F, 0.42F, 0.05F);
            drawTaperedRibbon(consumer, matrix, camera, previous, next, 0.10D * widthScale * w0,
                    0.10D * widthScale * w1, fade * 0.86F, 1.0F, 0.78F, 0.22F);
            drawTaperedRibbon(consumer, matrix, camera, previous, next, 0.028D * w0 + 0.006D,
                    0.028D * w1 + 0.006D, fade, 1.0F, 0.98F, 0.88F);
            previous = next;
        }
        // Side hairlines are skipped beyond 48 blocks (2304 is 48 squared).
        if (camera.m_82557_(head) > 2304.0D) {
            return;
        }
        // viewSide is perpendicular to both the view line and the streak, so the two hairlines sit
        // on either side as seen from the camera.
        Vec3 viewSide = camera.m_82546_(tail.m_82549_(head).m_82490_(0.5D)).m_82537_(direction);
        if (viewSide.m_82556_() < 1.0E-6D) {
            viewSide = perpendicular(direction);
        }
        viewSide = viewSide.m_82541_().m_82490_(0.24D + 0.10D * settle);
        // The hairlines fade with the square of fade, so they vanish before the body.
        float hairline = fade * fade * 0.40F;
        Vec3 hairStart = tail.m_165921_(head, 0.30D);
        Vec3 hairEnd = tail.m_165921_(head, 0.88D);
        drawTaperedRibbon(consumer, matrix, camera, hairStart.m_82549_(viewSide),
                hairEnd.m_82549_(viewSide), 0.0D, 0.016D, hairline, 1.0F, 0.86F, 0.46F);
        drawTaperedRibbon(consumer, matrix, camera, hairStart.m_82546_(viewSide),
                hairEnd.m_82546_(viewSide), 0.0D, 0.016D, hairline, 1.0F, 0.86F, 0.46F);
    }

    private static void renderFormationPierce(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            FormationAccent accent, double now) {
        // Pierces created in a future tick wait until their start.
        if (now < accent.startedAt) {
            return;
        }
        float progress = accent.progress(now);
        Vec3 point = accent.position;
        Vec3 direction = accent.direction;
        Vec3 side = perpendicular(direction);
        Vec3 up = direction.m_82537_(side).m_82541_();
        // The star flash plays over the first 45% of the life. At progress 0.225, flash = 0.5,
        // alpha 0.5 and size ≈ 0.16 + 0.92 * 0.707 ≈ 0.81.
        float flash = Mth.m_14036_(progress / 0.45F, 0.0F, 1.0F);
        if (flash < 1.0F) {
            Vec3 view = camera.m_82546_(point);
            view = view.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : view.m_82541_();
            // The flash is billboarded: right and billboardUp are built from the camera direction,
            // with a fallback when looking straight up or down.
            Vec3 right = view.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (right.m_82556_() < 1.0E-5D) {
                right = perpendicular(view);
            }
            right = right.m_82541_();
            Vec3 billboardUp = right.m_82537_(view).m_82541_();
            float alpha = 1.0F - flash;
            double size = 0.16D + 0.92D * Math.sqrt(1.0D - flash);
            renderPierceSpike(consumer, matrix, camera, point, right, size, alpha);
            renderPierceSpike(consumer, matrix, camera, point, billboardUp, size * 0.78D, alpha);
            Vec3 diagonal = right.m_82549_(billboardUp).m_82541_();
            Vec3 antiDiagonal = right.m_82546_(billboardUp).m_82541_();
            renderPierceSpike(consumer, matrix, camera, point, diagonal, size * 0.36D, alpha * 0.70F);
            renderPierceSpike(consumer, matrix, camera, point, antiDiagonal, size * 0.36D, alpha * 0.70F);
        }
        // Ring radius eases out from 0.24 to 1.26. Its opacity falls as (1 - progress)^1.4, and
        // the starting angle is offset by the sword index.
        float ring = easeOutCubic(progress);
        float ringFade = (float) Math.pow(1.0F - progress, 1.4D);
        renderOrientedRing(consumer, matrix, camera, point, direction,
                0.24D + 1.02D * ring, accent.swordIndex * 0.7D,
                0.07D * (1.0D - progress) + 0.008D, ringFade * 0.90F, 1.0F, 0.82F, 0.30F);
        // The inner ring and spray are skipped beyond 48 blocks.
        if (camera.m_82557_(point) > 2304.0D) {
            return;
        }
        renderOrientedRing(consumer, matrix, camera, point.m_82549_(direction.m_82490_(0.45D)), direction,
                0.14D + 0.66D * ring, -accent.swordIndex * 0.9D,
                0.035D * (1.0D - progress) + 0.006D, ringFade * 0.62F, 1.0F, 0.96F, 0.78F);
        Vec3 exit = point.m_82549_(direction.m_82490_(0.22D));
        // Six spray ribbons in a cone beyond the point, alternating wide and narrow. At the end an
        // even ray has its head at 1.73 and its tail at 1.53, and rays shorter than 0.04 are
        // skipped.
        for (int index = 0; index < 6; index++) {
            double angle = (float) Math.PI * 2.0F * index / 6.0D + accent.swordIndex * 0.73D + (index % 2) * 0.21D;
            double spread = index % 2 == 0 ? 0.52D : 0.34D;
            Vec3 cone = direction.m_82549_(side.m_82490_(Math.cos(angle) * spread))
                    .m_82549_(up.m_82490_(Math.sin(angle) * spread)).m_82541_();
            double headDistance = 0.18D + (index % 2 == 0 ? 1.55D : 1.10D) * ring;
            double tailDistance = Math.max(0.0D, headDistance - 0.75D) + progress * 0.55D;
            if (headDistance - tailDistance < 0.04D) {
                continue;
            }
            Vec3 from = exit.m_82549_(cone.m_82490_(tailDistance));
            Vec3 to = exit.m_82549_(cone.m_82490_(headDistance));
            float alpha = (1.0F - progress) * 0.85F;
            drawTaperedRibbon(consumer, matrix, camera, from, to, 0.0D, 0.042D * (1.0D - progress) + 0.008D,
                    alpha, 1.0F, 0.72F, 0.18F);
            drawTaperedRibbon(consumer, matrix, camera, from, to, 0.0D, 0.014D,
                    alpha, 1.0F, 0.96F, 0.80F);
        }
    }

    private static void renderPierceSpike(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, Vec3 axis, double length, float alpha) {
        // Two tapered halves meet at the center, so each spike is widest in the middle and pointed
        // at both ends. Glow and core widths scale with alpha.
        Vec3 reach = axis.m_82490_(length);
        double glow = 0.085D * alpha + 0.020D;
        double core = 0.030D * alpha + 0.008D;
        drawTaperedRibbon(consumer, matrix, camera, center.m_82546_(reach), center, 0.0D, glow,
                alpha * 0.30F, 1.0F, 0.58F, 0.10F);
        drawTaperedRibbon(consumer, matrix, camera, center, center.m_82549_(reach), glow, 0.0D,
                alpha * 0.30F, 1.0F, 0.58F, 0.10F);
        drawTaperedRibbon(consumer, matrix, camera, center.m_82546_(reach), center, 0.0D, core,
                alpha, 1.0F, 0.97F, 0.82F);
        drawTaperedRibbon(consumer, matrix, camera, center, center.m_82549_(reach), core, 0.0D,
                alpha, 1.0F, 0.97F, 0.82F);
    }

    private static void renderLockMarker(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            ClientLevel level, TianshuStatePacket state, double now) {
        // The confirmed target comes from server state. The candidate, switching and grace flags
        // come from local input handling.
        int confirmedId = state.targetEntityId();
        int candidateId = TianshuClientInputHandler.lockCandidateEntityId();
        boolean switching = TianshuClientInputHandler.isSwitchingFrom(confirmedId);
        boolean grace = TianshuClientInputHandler.isInFocusGrace(confirmedId);
        Entity confirmedEntity = confirmedId < 0 ? null : level.m_6815_(confirmedId);
        if (confirmedEntity instanceof LivingEntity confirmed && confirmed.m_6084_()) {
            // During focus grace the confirmed box pulses between 0.36 and 0.72 alpha in a more
            // orange tint. Otherwise it is steady at 0.92.
            float gracePulse = grace ? 0.54F + 0.18F * Mth.m_14031_((float) now * 0.85F) : 0.92F;
            renderEntityLockBox(consumer, matrix, camera, confirmed, 0.18D, gracePulse,
                    1.0F, grace ? 0.48F : 0.68F, grace ? 0.12F : 0.06F, now, true);
        }
        // The candidate box is shown only when nothing is confirmed, or while switching away from
        // the confirmed target.
        if (candidateId < 0 || confirmedId >= 0 && !switching) {
            return;
        }
        Entity candidateEntity = level.m_6815_(candidateId);
        if (!(candidateEntity instanceof LivingEntity candidate) || !candidate.m_6084_()) {
            return;
        }
        // With no confirmed target the candidate shows as fully locked. While switching, lock
        // progress (from whole ticks of now) shrinks the box padding from 0.62 to 0.22.
        float progress = confirmedId < 0 ? 1.0F
                : TianshuClientInputHandler.lockCandidateProgress((long) now);
        double expansion = Mth.m_14139_(progress, 0.62D, 0.22D);
        // The candidate passes -now, which with the -0.050 factor in renderEntityLockBox gives a
        // rotation of +0.05 * now.
        renderEntityLockBox(consumer, matrix, camera, candidate, expansion, 0.46F + progress * 0.38F,
                1.0F, 0.92F, 0.48F, -now, false);
    }

    private static void renderEntityLockBox(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            LivingEntity target, double expansion, float alpha,
            float red, float green, float blue, double now, boolean confirmed) {
        // The box is padded by the expansion horizontally and by max(0.10, 0.65 * expansion)
        // vertically. At 0.18 the vertical padding is 0.117.
        AABB box = target.m_20191_().m_82377_(expansion, Math.max(0.10D, expansion * 0.65D), expansion);
        // Corners 0–3 form the bottom face and 4–7 the top face, in the same order, so edges {i, i
        // + 4} are the vertical ones.
        Vec3[] corners = {
                new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), new Vec3(box.f_82291_, box.f_82289_, box.f_82290_),
                new Vec3(box.f_82291_, box.f_82289_, box.f_82293_), new Vec3(box.f_82288_, box.f_82289_, box.f_82293_),
                new Vec3(box.f_82288_, box.f_82292_, box.f_82290_), new Vec3(box.f_82291_, box.f_82292_, box.f_82290_),
                new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), new Vec3(box.f_82288_, box.f_82292_, box.f_82293_)
        };
        int[][] edges = {
                {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] edge : edges) {
            drawColoredRibbon(consumer, matrix, camera, corners[edge[0]], corners[edge[1]],
                    confirmed ? 0.035D : 0.022D, alpha, red, green, blue);
        }
        Vec3 crown = new Vec3((box.f_82288_ + box.f_82291_) * 0.5D, box.f_82292_ + 0.28D,
                (box.f_82290_ + box.f_82293_) * 0.5D);
        // The crown ring sits 0.28 above the box, with a radius of 64% of the wider horizontal
        // size and at least 0.55.
        double radius = Math.max(0.55D, Math.max(box.m_82362_(), box.m_82385_()) * 0.64D);
        renderHorizontalRing(consumer, matrix, camera, crown, radius, now * (confirmed ? 0.075D : -0.050D),
                confirmed ? 0.055D : 0.035D, alpha, red, green, blue);
        // Only a confirmed lock gets the vertical beam above the crown, and its top bobs by ±0.12.
        if (confirmed) {
            drawColoredRibbon(consumer, matrix, camera, crown.m_82520_(0.0D, 0.12D, 0.0D),
                    crown.m_82520_(0.0D, 1.25D + Math.sin(now * 0.18D) * 0.12D, 0.0D),
                    0.055D, 0.72F, red, green, blue);
        }
    }

    private static void renderStroke(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Stroke stroke, double now) {
        if (now < stroke.startedAt) {
            return;
        }
        float progress = stroke.progress(now);
        // Fade stays 1 until progress 0.48, then falls linearly to 0 at 1. At 0.74 it is 0.5.
        float fade = 1.0F - Mth.m_14036_((progress - 0.48F) / 0.52F, 0.0F, 1.0F);
        switch (stroke.visual) {
            case R1, R2, R3, R4 -> renderSlash(consumer, matrix, camera, stroke, progress, fade);
            case HIT -> renderBurst(consumer, matrix, camera, stroke, progress, fade);
            case GUARD_BLOCK -> renderGuardianIntercept(consumer, matrix, camera, stroke, progress, fade);
            case GUARD -> renderGuardianCounter(consumer, matrix, camera, stroke, progress, fade);
            case FORMATION_START -> renderFormationOpening(consumer, matrix, camera, stroke, progress, fade);
            // Formation command visuals draw nothing. Visuals not listed, such as L1, L2 and
            // EXECUTION, fall through to renderThrust.
            case FORMATION_PREPARE, FORMATION_DASH, FORMATION_GUARD_BLOCK -> {}
            default -> renderThrust(consumer, matrix, camera, stroke, progress, fade);
        }
    }

    private static void renderFormationTrail(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            FormationSwordVisual sword, Vec3 current, float visibility) {
        if (visibility <= 0.01F) {
            return;
        }
        // Dashing swords leave the widest and brightest trail, travelling swords a medium one and
        // the rest a faint one.
        boolean dashing = sword.state == FormationSwordState.DASHING
                || sword.state == FormationSwordState.GUARD_INTERCEPT;
        boolean travelling = sword.state == FormationSwordState.RETARGETING
                || sword.state == FormationSwordState.RETURNING
                || sword.state == FormationSwordState.PREPARING
                || sword.state == FormationSwordState.GUARD_RECOVER;
        double baseWidth = dashing ? 0.235D : travelling ? 0.125D : 0.082D;
        float baseAlpha = (dashing ? 0.92F : travelling ? 0.58F : 0.34F) * visibility;
        // Six segments from the current position back through the five-step history. The age
        // weight falls from 1.00 to 0.20, thinning and dimming the older segments.
        renderFormationTrailSegment(consumer, matrix, camera, current, sword.previousPosition, baseWidth, baseAlpha, 1.00F);
        renderFormationTrailSegment(consumer, matrix, camera, sword.previousPosition, sword.trailOne, baseWidth, baseAlpha, 0.84F);
        renderFormationTrailSegment(consumer, matrix, camera, sword.trailOne, sword.trailTwo, baseWidth, baseAlpha, 0.68F);
        renderFormationTrailSegment(consumer, matrix, camera, sword.trailTwo, sword.trailThree, baseWidth, baseAlpha, 0.52F);
        renderFormationTrailSegment(consumer, matrix, camera, sword.trailThree, sword.trailFour, baseWidth, baseAlpha, 0.36F);
        renderFormationTrailSegment(consumer, matrix, camera, sword.trailFour, sword.trailFive, baseWidth, baseAlpha, 0.20F);
    }

    private static void renderFormationTrailSegment(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 start, Vec3 end, double baseWidth, float baseAlpha, float age) {
        // Zero-length segments, which occur while a sword has not moved, are skipped.
        if (start == null || end == null || start.m_82557_(end) < 1.0E-5D) {
            return;
        }
        // Three layers: a wide faint outer glow, a middle band and a thin bright core, all scaled
        // by age.
        drawColoredRibbon(consumer, matrix, camera, start, end, baseWidth * (0.62D + age * 0.58D),
                baseAlpha * age * 0.28F, 1.0F, 0.30F, 0.015F);
        drawColoredRibbon(consumer, matrix, camera, start, end, baseWidth * (0.30D + age * 0.34D),
                baseAlpha * age * 0.88F, 1.0F, 0.72F, 0.12F);
        drawColoredRibbon(consumer, matrix, camera, start, end, baseWidth * (0.075D + age * 0.12D),
                baseAlpha * age, 1.0F, 0.97F, 0.76F);
    }

    private static void renderPostPhantomEffect(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            ClientLevel level, PostPhantom phantom, double now) {
        Entity actor = level.m_6815_(phantom.actorId);
        if (!(actor instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        PostPhantomSample current = samplePostPhantom(phantom, actor, now);
        if (current.scale <= 0.01F) {
            return;
        }
        // Samples 0.42 and 0.82 ticks earlier give a two-segment trail behind the phantom's
        // current position.
        PostPhantomSample recent = samplePostPhantom(phantom, actor, now - 0.42D);
        PostPhantomSample older = samplePostPhantom(phantom, actor, now - 0.82D);
        float alpha = current.fade;
        drawColoredRibbon(consumer, matrix, camera, older.center, recent.center,
                phantom.slash ? 0.17D : 0.13D, alpha * 0.18F, 1.0F, 0.34F, 0.03F);
        drawColoredRibbon(consumer, matrix, camera, recent.center, current.center,
                phantom.slash ? 0.23D : 0.18D, alpha * 0.62F, 1.0F, 0.73F, 0.18F);
        drawColoredRibbon(consumer, matrix, camera, recent.center, current.center,
                0.052D, alpha * 0.92F, 1.0F, 0.96F, 0.72F);
        if (phantom.slash) {
            renderPostSlashArc(consumer, matrix, camera, actor, phantom, now);
        }
    }

    private static void renderPostSlashArc(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Entity actor,
            PostPhantom phantom, double now) {
        float progress = phantom.progress(now);
        // The swing arc is drawn only during the strike, and stops at 94% of the life.
        float strike = smooth((progress - 0.16F) / 0.48F);
        if (strike <= 0.015F || progress >= 0.94F) {
            return;
        }
        int segments = 7;
        // Seven samples spread over the last 2.55 ticks. Segment i runs from the (i - 1)th sample
        // to the ith, and width and alpha grow toward the newest sample.
        double historyTicks = 2.55D;
        PostPhantomSample previous = samplePostPhantom(phantom, actor, now - historyTicks);
        for (int index = 1; index <= segments; index++) {
            double sampledAt = now - historyTicks + historyTicks * index / segments;
            PostPhantomSample current = samplePostPhantom(phantom, actor, sampledAt);
            // Segments with an invisible end or no movement are skipped, but the sample still
            // becomes the next segment's start.
            if (previous.scale > 0.01F && current.scale > 0.01F
                    && previous.center.m_82557_(current.center) > 1.0E-5D) {
                float along = (float) index / segments;
                float tail = smooth(along);
                float fade = Math.min(previous.fade, current.fade);
                float bodyAlpha = fade * tail;
                drawColoredRibbon(consumer, matrix, camera, previous.center, current.center,
                        Mth.m_14139_(along, 0.22D, 0.48D), bodyAlpha * 0.20F, 1.0F, 0.29F, 0.015F);
                drawColoredRibbon(consumer, matrix, camera, previous.center, current.center,
                        Mth.m_14139_(along, 0.110D, 0.245D), bodyAlpha * 0.72F, 1.0F, 0.69F, 0.10F);
                drawColoredRibbon(consumer, matrix, camera, previous.center, current.center,
                        Mth.m_14139_(along, 0.022D, 0.060D), bodyAlpha * 0.96F, 1.0F, 0.97F, 0.74F);
            }
            previous = current;
        }
    }

    private static PostPhantomSample samplePostPhantom(PostPhantom phantom, Entity actor, double now) {
        float progress = phantom.progress(now);
        // Appears over the first 16% of the life and fades over the last 30%. Scale is the product
        // of the two.
        float appear = smooth(progress / 0.16F);
        float fade = 1.0F - smooth((progress - 0.70F) / 0.30F);
        float scale = appear * fade;
        // Anchored 1 block plus the phantom's height offset above the actor's interpolated
        // position.
        Vec3 anchor = actor.m_20318_(eventPartial(actor)).m_82520_(0.0D, 1.0D + phantom.height, 0.0D);
        if (phantom.slash) {
            // A slash sweeps ±0.78 radians around its angle between progress 0.16 and 0.64. Its
            // radius swells by up to 0.22 and it lifts by up to 0.18 at mid-swing.
            float strike = smooth((progress - 0.16F) / 0.48F);
            double angle = phantom.angle + phantom.directionSign * Mth.m_14139_(strike, -0.78D, 0.78D);
            Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle))
                    .m_82490_(phantom.directionSign).m_82520_(0.0D, 0.10D * Math.sin(phantom.angle * 1.7D), 0.0D)
                    .m_82541_();
            double radius = phantom.radius + Math.sin(strike * Math.PI) * 0.22D;
            Vec3 center = anchor.m_82549_(radial.m_82490_(radius))
                    .m_82520_(0.0D, Math.sin(strike * Math.PI) * 0.18D, 0.0D);
            return new PostPhantomSample(center, tangent, scale, fade,
                    (float) (phantom.directionSign * 18.0D));
        }
        // A thrust accelerates inward between progress 0.18 and 0.58, pointing at the anchor. With
        // radius 2.5 it travels from 3.6 to 0.98 from the anchor's axis.
        float thrust = easeInCubic(Mth.m_14036_((progress - 0.18F) / 0.40F, 0.0F, 1.0F));
        Vec3 radial = new Vec3(Math.cos(phantom.angle), 0.0D, Math.sin(phantom.angle));
        Vec3 direction = radial.m_82490_(-1.0D).m_82520_(0.0D, -0.08D + phantom.height * 0.035D, 0.0D).m_82541_();
        double radius = Mth.m_14139_(thrust, phantom.radius + 1.10D, Math.max(0.72D, phantom.radius - 1.52D));
        Vec3 center = anchor.m_82549_(radial.m_82490_(radius));
        return new PostPhantomSample(center, direction, scale, fade,
                (float) (phantom.directionSign * 7.0D));
    }

    private static void renderThrust(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
            float progress, float fade) {
        // Reach grows to full by progress ≈ 0.263 (1 / 3.8). The ribbon starts 0.18 behind the
        // origin.
        double reach = stroke.reach * Mth.m_14036_(progress * 3.8F, 0.0F, 1.0F);
        Vec3 side = perpendicular(stroke.direction);
        Vec3 up = stroke.direction.m_82537_(side).m_82541_();
        Vec3 start = stroke.origin.m_82546_(stroke.direction.m_82490_(0.18D));
        Vec3 end = start.m_82549_(stroke.direction.m_82490_(reach));
        // Width by visual: EXECUTION widest, then L2. Listed cases that never reach this method
        // still take their own widths here.
        double width = switch (stroke.visual) {
            case L2 -> 0.32D;
            case EXECUTION -> 0.46D;
            case GUARD -> 0.24D;
            case FORMATION_DASH -> 0.29D;
            default -> 0.18D;
        };
        drawColoredRibbon(consumer, matrix, camera, start, end, width * 2.0D, fade * 0.24F, 1.0F, 0.42F, 0.04F);
        drawColoredRibbon(consumer, matrix, camera, start, end, width, fade, 1.0F, 0.76F, 0.16F);
        drawColoredRibbon(consumer, matrix, camera, start.m_82549_(side.m_82490_(width * 0.70D)),
                end.m_82549_(side.m_82490_(width * 0.16D)), width * 0.19D, fade, 1.0F, 0.96F, 0.72F);
        // Heavy thrusts add an upper accent ribbon and two counter-rotating rings at the tip.
        // Their start angle comes from the stroke seed through nowRotation.
        if (stroke.visual == TianshuVisualPacket.Visual.L2
                || stroke.visual == TianshuVisualPacket.Visual.FORMATION_DASH
                || stroke.visual == TianshuVisualPacket.Visual.EXECUTION) {
            drawColoredRibbon(consumer, matrix, camera, start.m_82549_(up.m_82490_(width * 0.78D)),
                    end.m_82549_(up.m_82490_(width * 0.10D)), width * 0.14D, fade * 0.90F, 1.0F, 0.90F, 0.50F);
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (2.4D + progress * 2.2D), nowRotation(stroke.seed), width * 0.16D,
                    fade, 1.0F, 0.72F, 0.10F);
            renderOrientedRing(consumer, matrix, camera, end.m_82546_(stroke.direction.m_82490_(0.18D)),
                    stroke.direction, width * (1.35D + progress * 1.25D), -nowRotation(stroke.seed),
                    width * 0.08D, fade * 0.82F, 1.0F, 0.96F, 0.74F);
        } else if (stroke.visual == TianshuVisualPacket.Visual.L1) {
            renderOrientedRing(consumer, matrix, camera, end, stroke.direction,
                    width * (1.8D + progress * 1.4D), nowRotation(stroke.seed), width * 0.11D,
                    fade * 0.72F, 0.82F, 0.94F, 1.0F);
        }
    }

    private static void renderSlash(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
            float progress, float fade) {
        Vec3 forward = stroke.direction.m_82541_();
        Vec3 side = perpendicular(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();
        // R4 sweeps a wider arc (70% of reach against 56%).
        double radius = stroke.reach * (stroke.visual == TianshuVisualPacket.Visual.R4 ? 0.70D : 0.56D);
        // Stage 0–3 for R1–R4. Even stages sweep one way and odd stages the other, and each stage
        // has its own vertical path below.
        int stage = stroke.visual.ordinal() - TianshuVisualPacket.Visual.R1.ordinal();
        double horizontalSign = stage % 2 == 0 ? 1.0D : -1.0D;
        int segments = 56;
        // The reveal rises to 1 by progress 0.30, then gains up to 0.70 more between 0.36 and
        // 0.96. The tail trails the head by 0.70, so the arc wipes away. At progress 0.66 the
        // reveal is 1.35, giving head 1 and tail 0.65.
        double reveal = smooth(progress / 0.30F)
                + smooth((progress - 0.36F) / 0.60F) * 0.70D;
        double head = Math.min(1.0D, reveal);
        double tail = Math.max(0.0D, reveal - 0.70D);
        if (tail >= head) {
            return;
        }
        int visible = segments;
        Vec3 previous = null;
        for (int index = 0; index <= visible; index++) {
            double local = (double) index / segments;
            // The 57 sample points cover only the visible part of the arc, from tail to head.
            double t = Mth.m_14139_(local, tail, head);
            double across = horizontalSign * (1.0D - t * 2.0D) * radius;
            double vertical = switch (stage) {
                case 0 -> (0.72D - t * 1.35D) * radius;
                case 1 -> (-0.56D + t * 1.18D) * radius;
                case 2 -> (0.96D - t * 1.82D) * radius;
                default -> (-0.92D + t * 1.84D) * radius;
            };
            // Depth bulges forward by 0.22 * radius at mid-arc, so the path curves around the
            // actor.
            double depth = 0.70D + Math.sin(t * Math.PI) * radius * 0.22D;
            Vec3 point = stroke.origin.m_82549_(forward.m_82490_(depth))
                    .m_82549_(side.m_82490_(across)).m_82549_(up.m_82490_(vertical));
            if (previous != null) {
                // The edge fade narrows and dims both ends of the visible part.
                float edgeFade = (float) Math.pow(Math.max(0.0D, Math.sin(local * Math.PI)), 0.70D);
                drawColoredRibbon(consumer, matrix, camera, previous, point,
                        (stroke.visual == TianshuVisualPacket.Visual.R4 ? 0.48D : 0.32D) * edgeFade,
                        fade * edgeFade * 0.18F, 1.0F, 0.55F, 0.09F);
                drawColoredRibbon(consumer, matrix, camera, previous, point,
                        (stroke.visual == TianshuVisualPacket.Visual.R4 ? 0.20D : 0.12D) * edgeFade,
                        fade * edgeFade * 0.72F, 1.0F, 0.78F, 0.30F);
                drawColoredRibbon(consumer, matrix, camera, previous.m_82549_(up.m_82490_(0.045D)),
                        point.m_82549_(up.m_82490_(0.045D)), 0.023D * edgeFade, fade * edgeFade,
                        1.0F, 0.98F, 0.86F);
            }
            previous = point;
        }
        // R4 adds a diagonal cross-cut 1.25 ahead of the origin.
        if (stroke.visual == TianshuVisualPacket.Visual.R4) {
            Vec3 crossing = stroke.origin.m_82549_(forward.m_82490_(1.25D));
            drawColoredRibbon(consumer, matrix, camera,
                    crossing.m_82549_(side.m_82490_(-1.10D)).m_82549_(up.m_82490_(-0.80D)),
                    crossing.m_82549_(side.m_82490_(1.10D)).m_82549_(up.m_82490_(0.80D)), 0.15D, fade * 0.82F,
                    1.0F, 0.84F, 0.28F);
        }
    }

    private static void renderBurst(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Stroke stroke,
            float progress, float fade) {
        // Radius reaches full reach by progress ≈ 0.357.
        double radius = stroke.reach * Mth.m_14036_(progress * 2.8F, 0.0F, 1.0F);
        int rays = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 16 : 12;
        float red = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.65F : 1.0F;
        float green = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 0.92F : 0.68F;
        float blue = stroke.visual == TianshuVisualPacket.Visual.GUARD_BLOCK ? 1.0F : 0.08F;
        for (int index = 0; index < rays; index++) {
            double angle = (float) Math.PI * 2.0F * index / rays + nowRotation(stroke.seed);
            // Ray heights cycle -0.42, 0 and +0.42 by index mod 3 before normalizing. GUARD_BLOCK
            // bursts use 16 cool-colored rays, others 12 warm ones.
            double lift = ((index % 3) - 1) * 0.42D;
            Vec3 direction = new Vec3(Math.cos(angle), lift, Math.sin(angle)).m_82541_();
            drawColoredRibbon(consumer, matrix, camera, stroke.origin,
                    stroke.origin.m_82549_(direction.m_82490_(radius)), 0.055D, fade, red, green, blue);
        }
        renderHorizontalRing(consumer, matrix, camera, stroke.origin, radius * 0.72D,
                nowRotation(stroke.seed), 0.045D, fade, red, green, blue);
    }

    private static void renderGuardianIntercept(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Stroke stroke, float progress, float fade) {
        Vec3 impact = stroke.origin.m_82549_(stroke.direction.m_82490_(stroke.reach));
        SwordMotion motion = guardianInterceptMotion(stroke, progress);
        // The flight trail fades from the moment the sword reaches the impact point (progress
        // 0.38) over a further 0.28.
        float trailFade = 1.0F - smooth((progress - 0.38F) / 0.28F);
        drawColoredRibbon(consumer, matrix, camera, stroke.origin, motion.center, 0.075D,
                fade * trailFade * 0.58F, 1.0F, 0.72F, 0.10F);
        if (progress >= 0.38F) {
            float burstProgress = Mth.m_14036_((progress - 0.38F) / 0.34F, 0.0F, 1.0F);
            // The impact burst is a synthetic stroke at the impact point. It starts at 38% of the
            // block, lasts 34% of it and has reach 0.68. It is tagged GUARD_BLOCK so renderBurst
            // picks 16 cool rays.
            Stroke burst = new Stroke(stroke.actorId, TianshuVisualPacket.Visual.GUARD_BLOCK, impact,
                    stroke.direction, 0.68F, stroke.startedAt + stroke.duration * 0.38D,
                    stroke.duration * 0.34D, stroke.targetId, stroke.seed);
            renderBurst(consumer, matrix, camera, burst, burstProgress, fade);
        }
    }

    private static void renderGuardianCounter(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Stroke stroke, float progress, float fade) {
        SwordMotion motion = guardianCounterMotion(stroke, progress);
        Vec3 direction = motion.direction.m_82556_() < 1.0E-6D ? stroke.direction : motion.direction.m_82541_();
        // During the first 18% the counter is only winding back, shown as a faint line.
        if (progress < 0.18F) {
            drawColoredRibbon(consumer, matrix, camera, stroke.origin, motion.center,
                    0.045D, fade * 0.34F, 1.0F, 0.82F, 0.34F);
            return;
        }
        // Thrust eases in over progress 0.18–0.80. The bright ribbon spans the last 0.30 of thrust
        // travel behind the sword.
        float thrust = easeInCubic(Mth.m_14036_((progress - 0.18F) / 0.62F, 0.0F, 1.0F));
        Vec3 launch = stroke.origin.m_82546_(direction.m_82490_(0.20D));
        Vec3 recent = launch.m_165921_(motion.center, Math.max(0.0F, thrust - 0.30F));
        drawColoredRibbon(consumer, matrix, camera, recent, motion.center, 0.18D, fade * 0.22F,
                1.0F, 0.38F, 0.02F);
        drawColoredRibbon(consumer, matrix, camera, recent, motion.center, 0.075D, fade * 0.88F,
                1.0F, 0.82F, 0.28F);
        Vec3 tip = motion.center.m_82549_(direction.m_82490_(0.56D));
        renderOrientedRing(consumer, matrix, camera, tip, direction, 0.11D + thrust * 0.07D,
                nowRotation(stroke.seed), 0.014D, fade * (0.34F + thrust * 0.46F), 1.0F, 0.92F, 0.60F);
    }

    private static void renderFormationOpening(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Stroke stroke, float progress, float fade) {
        // Full radius by progress ≈ 0.69. Two counter-rotating rings at different heights and
        // seven pillars rising up to 2.6.
        double radius = stroke.reach * Mth.m_14036_(progress * 1.45F, 0.0F, 1.0F);
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, -0.90D, 0.0D),
                radius, progress * 1.4D, 0.10D, fade, 1.0F, 0.66F, 0.06F);
        renderHorizontalRing(consumer, matrix, camera, stroke.origin.m_82520_(0.0D, 0.25D, 0.0D),
                radius * 0.72D, -progress * 2.0D, 0.065D, fade, 1.0F, 0.90F, 0.46F);
        for (int index = 0; index < 7; index++) {
            double angle = (float) Math.PI * 2.0F * index / 7.0D + progress * 0.7D;
            Vec3 edge = stroke.origin.m_82520_(Math.cos(angle) * radius, -0.85D, Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, edge, edge.m_82520_(0.0D, 2.6D * progress, 0.0D),
                    0.060D, fade * 0.75F, 1.0F, 0.72F, 0.10F);
        }
    }

    private static void renderBlade(VertexConsumer consumer, Matrix4f matrix, Vec3 camera, Vec3 center,
            Vec3 direction, double length, double width, float alpha) {
        // Three stacked layers, wide and faint to narrow and bright, give a glowing blade.
        renderBladeLayer(consumer, matrix, camera, center, direction, length, width * 2.25D,
                alpha * 0.22F, 1.0F, 0.38F, 0.02F);
        renderBladeLayer(consumer, matrix, camera, center, direction, length, width * 1.32D,
                alpha * 0.72F, 1.0F, 0.66F, 0.08F);
        renderBladeLayer(consumer, matrix, camera, center, direction, length, width * 0.62D,
                alpha, 1.0F, 0.96F, 0.72F);
    }

    private static void renderBladeLayer(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, Vec3 direction, double length, double width, float alpha,
            float red, float green, float blue) {
        Vec3 axis = direction.m_82541_();
        // The blade's width axis faces the camera, so the flat diamond is seen face-on. If the
        // camera lies on the blade axis, any perpendicular is used.
        Vec3 side = camera.m_82546_(center).m_82537_(axis);
        if (side.m_82556_() < 1.0E-5D) {
            side = perpendicular(axis);
        }
        side = side.m_82541_();
        // Diamond quad with its tip 62% ahead of the center and its base 38% behind. A crossbar
        // 1.9 times the width sits 8% of the length above the base.
        Vec3 tip = center.m_82549_(axis.m_82490_(length * 0.62D));
        Vec3 base = center.m_82546_(axis.m_82490_(length * 0.38D));
        Vec3 left = center.m_82549_(side.m_82490_(width));
        Vec3 right = center.m_82546_(side.m_82490_(width));
        quad(consumer, matrix, tip, right, base, left, red, green, blue, alpha);
        Vec3 hiltCenter = base.m_82549_(axis.m_82490_(length * 0.08D));
        Vec3 hilt = side.m_82490_(width * 1.90D);
        drawColoredRibbon(consumer, matrix, camera, hiltCenter.m_82546_(hilt), hiltCenter.m_82549_(hilt),
                width * 0.38D, alpha * 0.90F, red, green, blue);
    }

    private static void drawRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 start, Vec3 end, double width, float alpha) {
        // Shorthand with a fixed warm gold color.
        drawColoredRibbon(consumer, matrix, camera, start, end, width, alpha, 1.0F, 0.76F, 0.18F);
    }

    // Camera-facing quad between two points.
    private static void drawColoredRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 start, Vec3 end, double width, float alpha, float red, float green, float blue) {
        // Zero-length segments are skipped, since no width direction exists for them.
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-6D) {
            return;
        }
        // Width lies along (camera - midpoint) × segment, so the quad faces the viewer around the
        // segment. When looking straight along the segment, a fixed perpendicular is used.
        Vec3 side = camera.m_82546_(start.m_82549_(end).m_82490_(0.5D)).m_82537_(direction);
        if (side.m_82556_() < 1.0E-6D) {
            side = perpendicular(direction);
        }
        side = side.m_82541_().m_82490_(width);
        quad(consumer, matrix, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side),
                red, green, blue, alpha);
    }

    private static void drawTaperedRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 start, Vec3 end, double startWidth, double endWidth, float alpha,
            float red, float green, float blue) {
        Vec3 direction = end.m_82546_(start);
        // Also skips nearly transparent ribbons, which many fades reach near the end of their
        // life.
        if (direction.m_82556_() < 1.0E-6D || alpha <= 0.002F) {
            return;
        }
        Vec3 side = camera.m_82546_(start.m_82549_(end).m_82490_(0.5D)).m_82537_(direction);
        if (side.m_82556_() < 1.0E-6D) {
            side = perpendicular(direction);
        }
        side = side.m_82541_();
        // Vertex order is start+, end+, end-, start-, the same winding as drawColoredRibbon.
        quad(consumer, matrix, start.m_82549_(side.m_82490_(startWidth)), end.m_82549_(side.m_82490_(endWidth)),
                end.m_82546_(side.m_82490_(endWidth)), start.m_82546_(side.m_82490_(startWidth)),
                red, green, blue, alpha);
    }

    private static void renderHorizontalRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, double radius, double rotation, double width, float alpha,
            float red, float green, float blue) {
        // Tiny or invisible rings draw nothing.
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        int segments = 28;
        // A polyline of 28 chords in the horizontal plane. rotation shifts the starting angle so
        // rings can spin.
        Vec3 previous = center.m_82520_(Math.cos(rotation) * radius, 0.0D, Math.sin(rotation) * radius);
        for (int index = 1; index <= segments; index++) {
            double angle = rotation + (float) Math.PI * 2.0F * index / segments;
            Vec3 next = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            drawColoredRibbon(consumer, matrix, camera, previous, next, width, alpha, red, green, blue);
            previous = next;
        }
    }

    private static void renderOrientedRing(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, Vec3 normal, double radius, double rotation, double width, float alpha,
            float red, float green, float blue) {
        if (radius <= 0.01D || alpha <= 0.001F) {
            return;
        }
        // Ring plane spanned by two axes perpendicular to the normal. 32 chords.
        Vec3 horizontal = perpendicular(normal);
        Vec3 vertical = normal.m_82541_().m_82537_(horizontal).m_82541_();
        int segments = 32;
        Vec3 previous = center.m_82549_(horizontal.m_82490_(Math.cos(rotation) * radius))
                .m_82549_(vertical.m_82490_(Math.sin(rotation) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = rotation + (float) Math.PI * 2.0F * index / segments;
            Vec3 next = center.m_82549_(horizontal.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(vertical.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, next, width, alpha, red, green, blue);
            previous = next;
        }
    }

    private static void renderVerticalSigil(VertexConsumer consumer, Matrix4f matrix, Vec3 camera,
            Vec3 center, Vec3 horizontal, double radius, double rotation, float alpha) {
        // Ring in the plane spanned by the given horizontal axis and world up, so it stands
        // upright. 24 chords.
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 24;
        Vec3 previous = center.m_82549_(horizontal.m_82490_(Math.cos(rotation) * radius))
                .m_82549_(up.m_82490_(Math.sin(rotation) * radius));
        for (int index = 1; index <= segments; index++) {
            double angle = rotation + (float) Math.PI * 2.0F * index / segments;
            Vec3 next = center.m_82549_(horizontal.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            drawColoredRibbon(consumer, matrix, camera, previous, next, 0.025D, alpha, 1.0F, 0.70F, 0.10F);
            previous = next;
        }
    }

    private static double nowRotation(long seed) {
        // Maps the seed's low 10 bits to an angle in [0, 2π]. Low bits of 512 give about π.
        return (seed & 1023L) / 1023.0D * (float) Math.PI * 2.0F;
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 first, Vec3 second,
            Vec3 third, Vec3 fourth, float red, float green, float blue, float alpha) {
        // Four vertices of one quad. The winding comes from the caller's argument order.
        vertex(consumer, matrix, first, red, green, blue, alpha);
        vertex(consumer, matrix, second, red, green, blue, alpha);
        vertex(consumer, matrix, third, red, green, blue, alpha);
        vertex(consumer, matrix, fourth, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
            float red, float green, float blue, float alpha) {
        // Alpha is clamped to [0, 1] here, so callers can pass products of fades without clamping.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // Crosses with world up. For a vertical direction that gives zero, so +X is used instead.
        // (0, 1, 0) yields a unit vector along ±Z.
        Vec3 result = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (result.m_82556_() < 1.0E-5D) {
            result = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        return result.m_82541_();
    }

    private static float eventPartial(Entity entity) {
        // Returns the client's frame partial tick. The entity argument does not affect the result.
        return Minecraft.m_91087_().m_91296_();
    }

    private static GuardianFrame guardianFrame(Player player, int count, double now) {
        // The layout persists per player, so sword count changes animate instead of jumping.
        GuardianLayout layout = GUARDIAN_LAYOUTS.computeIfAbsent(player.m_19879_(), ignored -> new GuardianLayout());
        List<LayoutSample> layoutSamples = layout.sample(Math.max(0, count), now);
        float partial = eventPartial(player);
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        double yaw = Math.toRadians(bodyYaw);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 base = player.m_20318_(partial).m_82520_(0.0D, 1.08D, 0.0D).m_82546_(forward.m_82490_(1.08D));
        List<SwordSample> samples = new ArrayList<>(layoutSamples.size());
        int index = 0;
        for (LayoutSample sample : layoutSamples) {
            // Slot phase in [-1, 1] maps to an arc of ±70° behind the player. At phase 1 the sword
            // sits about 1.09 to the side, 0.16 further back and 0.24 higher than at phase 0.
            double arc = Math.toRadians(70.0D) * sample.phase;
            // Each sword bobs ±0.075 on its own offset phase.
            double bob = Math.sin(now * 0.22D + index * 1.47D) * 0.075D;
            Vec3 center = base.m_82549_(side.m_82490_(Math.sin(arc) * 1.16D))
                    .m_82546_(forward.m_82490_((1.0D - Math.cos(arc)) * 0.24D))
                    .m_82520_(0.0D, Math.cos(arc) * 0.70D + bob, 0.0D);
            // Swords point mostly up, leaning 0.17 × phase sideways and 0.10 forward. Roll cancels
            // the body yaw, plus 8° per unit of phase.
            Vec3 direction = new Vec3(0.0D, 1.0D, 0.0D)
                    .m_82549_(side.m_82490_(-sample.phase * 0.17D)).m_82549_(forward.m_82490_(0.10D)).m_82541_();
            float roll = -bodyYaw + (float) sample.phase * 8.0F;
            samples.add(new SwordSample(sample.phase, sample.scale, center, direction, roll));
            index++;
        }
        return new GuardianFrame(samples);
    }

    private static SwordMotion guardianInterceptMotion(Stroke stroke, float progress) {
        // Phases: fly to the impact point (0–0.38, easing out), hold (0.38–0.52), turn toward the
        // stored counter direction (0.52–0.84), then hold that direction.
        Vec3 impact = stroke.origin.m_82549_(stroke.direction.m_82490_(stroke.reach));
        if (progress < 0.38F) {
            float travel = easeOutCubic(Mth.m_14036_(progress / 0.38F, 0.0F, 1.0F));
            return new SwordMotion(stroke.origin.m_165921_(impact, travel), stroke.direction);
        }
        if (progress < 0.52F) {
            return new SwordMotion(impact, stroke.direction);
        }
        // Without a stored counter for this seed, the sword keeps its own direction.
        Vec3 counter = GUARD_COUNTER_DIRECTIONS.getOrDefault(stroke.seed, stroke.direction);
        if (progress < 0.84F) {
            float turn = smooth((progress - 0.52F) / 0.32F);
            return new SwordMotion(impact, interpolateDirection(stroke.direction, counter, turn));
        }
        return new SwordMotion(impact, counter);
    }

    private static SwordMotion guardianCounterMotion(Stroke stroke, float progress) {
        // Aims at the center of the target's bounding box while it is alive, otherwise at origin +
        // direction * reach.
        Vec3 destination = stroke.origin.m_82549_(stroke.direction.m_82490_(stroke.reach));
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null && stroke.targetId >= 0) {
            Entity target = minecraft.f_91073_.m_6815_(stroke.targetId);
            if (target instanceof LivingEntity living && living.m_6084_()) {
                destination = living.m_20191_().m_82399_();
            }
        }
        Vec3 counterVector = destination.m_82546_(stroke.origin);
        Vec3 direction = counterVector.m_82556_() < 1.0E-6D
                ? new Vec3(0.0D, 1.0D, 0.0D) : counterVector.m_82541_();
        // Recoils up to 0.20 back over the first 18%, then thrusts with an ease-in from that point
        // to the destination by progress 0.80.
        if (progress < 0.18F) {
            float recoil = smooth(progress / 0.18F);
            return new SwordMotion(stroke.origin.m_82546_(direction.m_82490_(0.20D * recoil)), direction);
        }
        float thrust = easeInCubic(Mth.m_14036_((progress - 0.18F) / 0.62F, 0.0F, 1.0F));
        Vec3 start = stroke.origin.m_82546_(direction.m_82490_(0.20D));
        Vec3 end = destination;
        return new SwordMotion(start.m_165921_(end, thrust), direction);
    }

    private static Vec3 interpolateDirection(Vec3 from, Vec3 to, float progress) {
        // Zero vectors fall back to up for the start and to the start itself for the end, so the
        // rotation always has unit inputs.
        Vec3 start = from.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : from.m_82541_();
        Vec3 end = to.m_82556_() < 1.0E-6D ? start : to.m_82541_();
        return rotateDirection(start, end, progress);
    }

    // Rotates a fraction of the way from one direction toward another (Rodrigues' rotation).
    private static Vec3 rotateDirection(Vec3 from, Vec3 to, double fraction) {
        Vec3 start = from.m_82541_();
        Vec3 end = to.m_82541_();
        // The dot product is clamped so rounding cannot push acos out of range. Near-equal
        // directions snap to the end.
        double dot = Mth.m_14008_(start.m_82526_(end), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        if (angle < 1.0E-6D) {
            return end;
        }
        Vec3 axis = start.m_82537_(end);
        // Opposite directions give a zero cross product. Any perpendicular axis then works for a
        // 180° turn.
        if (axis.m_82556_() < 1.0E-8D) {
            axis = perpendicular(start);
        } else {
            axis = axis.m_82541_();
        }
        // Fraction is clamped to [0, 1]. Turning halfway from +X to +Z gives the unit vector at
        // 45° between them.
        double step = angle * Mth.m_14008_(fraction, 0.0D, 1.0D);
        Vec3 rotated = start.m_82490_(Math.cos(step))
                .m_82549_(axis.m_82537_(start).m_82490_(Math.sin(step)))
                .m_82549_(axis.m_82490_(axis.m_82526_(start) * (1.0D - Math.cos(step))));
        return rotated.m_82541_();
    }

    private static float easeOutCubic(float value) {
        // Does not clamp. Both callers pass values already in [0, 1].
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInCubic(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * value;
    }

    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at both ends.
        return value * value * (3.0F - 2.0F * value);
    }

    private static boolean isFirstPersonCombatVisual(TianshuVisualPacket.Visual visual) {
        // The six combo visuals animated by the first-person rig. Strokes with these visuals from
        // the local player are hidden in first person.
        return visual == TianshuVisualPacket.Visual.L1 || visual == TianshuVisualPacket.Visual.L2
                || visual == TianshuVisualPacket.Visual.R1 || visual == TianshuVisualPacket.Visual.R2
                || visual == TianshuVisualPacket.Visual.R3 || visual == TianshuVisualPacket.Visual.R4;
    }

    /**
     * Mutable phase and scale of one guardian slot, eased toward targets each frame.
     */
    private static final class AnimatedSlot {
        private double phase;
        private float scale;

        private AnimatedSlot(double phase, float scale) {
            this.phase = phase;
            this.scale = scale;
        }
    }

    private static final class GuardianLayout {
        private final List<AnimatedSlot> slots = new ArrayList<>();
        /**
         * NaN until the first sample, so the first call moves nothing and new slots start
         * invisible.
         */
        private double lastTime = Double.NaN;

        private List<LayoutSample> sample(int desiredCount, double now) {
            // New slots start at phase 0 and scale 0, so they fade in from the center.
            while (slots.size() < desiredCount) {
                slots.add(new AnimatedSlot(0.0D, 0.0F));
            }
            double elapsed = Double.isNaN(lastTime) ? 0.0D : Math.max(0.0D, now - lastTime);
            lastTime = now;
            // Exponential smoothing based on elapsed ticks, which makes the speed independent of
            // frame rate. After 1 tick the phase covers 28.8% of the remaining gap and the scale
            // 36.9%.
            double positionFactor = 1.0D - Math.exp(-elapsed * 0.34D);
            float scaleFactor = (float) (1.0D - Math.exp(-elapsed * 0.46D));
            List<LayoutSample> result = new ArrayList<>(slots.size());
            for (int index = 0; index < slots.size(); index++) {
                AnimatedSlot slot = slots.get(index);
                boolean active = index < desiredCount;
                // Inactive slots keep their phase and only fade out.
                double targetPhase = !active ? slot.phase
                        : desiredCount <= 1 ? 0.0D : -1.0D + index * 2.0D / (desiredCount - 1.0D);
                slot.phase += (targetPhase - slot.phase) * positionFactor;
                float targetScale = active ? 1.0F : 0.0F;
                slot.scale += (targetScale - slot.scale) * scaleFactor;
                result.add(new LayoutSample(slot.phase, slot.scale));
            }
            // Inactive slots are always at the end. They are removed from the end once faded below
            // 0.025, together with their samples.
            while (slots.size() > desiredCount && slots.get(slots.size() - 1).scale < 0.025F) {
                slots.remove(slots.size() - 1);
                result.remove(result.size() - 1);
            }
            return result;
        }
    }

    private record GuardianFrame(List<SwordSample> samples) {}

    /**
     * Carries a player's state and guardian frame from the model pass to the quad pass in
     * onRenderLevel.
     */
    private record VisibleSwordOwner(Player player, TianshuStatePacket state,
            GuardianFrame guardianFrame) {}

    private record SwordSample(double phase, float scale, Vec3 center, Vec3 direction, float rollDegrees) {}

    private record SwordMotion(Vec3 center, Vec3 direction) {}

    private record PostPhantomSample(Vec3 center, Vec3 direction, float scale,
            float fade, float rollDegrees) {}

    /**
     * Phantom spawned by spawnPostPhantoms. directionSign is ±1 and sets the sweep direction and
     * roll.
     */
    private record PostPhantom(int actorId, long seed, boolean slash, double directionSign,
            double angle, double radius, double height, double startedAt, double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            // Strictly after the end, so the final frame at progress 1 is still kept.
            return now > startedAt + duration;
        }
    }

    private record LayoutSample(double phase, float scale) {}

    /**
     * One timed effect from a visual packet. startedAt and duration are in game ticks. reach has
     * already been raised to at least 0.5.
     */
    private record Stroke(int actorId, TianshuVisualPacket.Visual visual, Vec3 origin, Vec3 direction,
            float reach, double startedAt, double duration, int targetId, long seed) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now > startedAt + duration;
        }
    }

    /**
     * Kinds of formation accents, each with its own duration in spawnFormationAccent and its own
     * drawing.
     */
    private enum FormationAccentKind {
        LAUNCH,
        STREAK,
        PIERCE,
        BRAKE,
        GUARD
    }

    /**
     * length is used only by STREAK. Finished is inclusive, unlike Stroke and PostPhantom.
     */
    private record FormationAccent(FormationAccentKind kind, Vec3 position, Vec3 direction,
            double length, int swordIndex, double startedAt, double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            return now >= startedAt + duration;
        }
    }

    /**
     * Per-sword animation states. The tick* methods of FormationSwordVisual move between them.
     */
    private enum FormationSwordState {
        RETURNING,
        STANDBY,
        RETARGETING,
        ORBITING,
        PREPARING,
        AIMING,
        DASHING,
        POST_DASH,
        GUARDING,
        GUARD_INTERCEPT,
        GUARD_RECOVER
    }

    /**
     * Client simulation of one player's formation swords. It follows server state through sync,
     * applies per-sword commands from packets, and runs the outro once ending.
     */
    private static final class FormationVisualState {
        private final int actorId;
        private final List<FormationSwordVisual> swords = new ArrayList<>();
        /**
         * Commands for sword indices that do not exist yet, replayed on the next sync.
         */
        private final List<FormationCommand> queuedCommands = new ArrayList<>();
        /**
         * A different cast id from the server starts a fresh set of swords.
         */
        private UUID castId;
        /**
         * -1 while the formation is running, otherwise the tick the outro began.
         */
        private long endingStartedAt = -1L;
        private boolean guarding;
        /**
         * Outro length in ticks used by outroScale.
         */
        private static final long OUTRO_TICKS = 42L;

        private FormationVisualState(int actorId) {
            this.actorId = actorId;
        }

        private void sync(UUID newCastId, int swordCount, int targetId, boolean newGuarding,
                boolean ending, Player player, ClientLevel level, long now) {
            // A new cast discards the old swords and their ending and guard state, so two casts
            // never mix.
            if (!newCastId.equals(castId)) {
                castId = newCastId;
                swords.clear();
                endingStartedAt = -1L;
                guarding = false;
            }
            // New swords spawn in a short row at chest height, spaced 0.08 apart around the
            // player. Five swords get x offsets from -0.16 to 0.16.
            while (swords.size() < swordCount) {
                int index = swords.size();
                Vec3 spawn = player.m_20182_().m_82520_(0.0D, 1.15D, 0.0D)
                        .m_82520_((index - (swordCount - 1) * 0.5D) * 0.08D, 0.0D, 0.0D);
                swords.add(new FormationSwordVisual(index, spawn, now, actorId));
            }
            while (swords.size() > swordCount) {
                swords.remove(swords.size() - 1);
            }
            // Enters the outro once, the first time the server reports ending.
            if (ending && endingStartedAt < 0L) {
                beginEnding(now);
            }
            // Guard changes reach every sword, but only before ending.
            if (!isEnding() && guarding != newGuarding) {
                guarding = newGuarding;
                for (FormationSwordVisual sword : swords) {
                    sword.setGuarding(guarding, now);
                }
            }
            for (FormationSwordVisual sword : swords) {
                // While ending or guarding, swords observe no target (-1).
                sword.observeTarget(!isEnding() && !guarding ? targetId : -1, now);
            }
            if (isEnding()) {
                queuedCommands.clear();
                return;
            }
            // Commands that arrived before their sword existed are replayed once the swords are synced.
            if (!queuedCommands.isEmpty()) {
                List<FormationCommand> commands = new ArrayList<>(queuedCommands);
                queuedCommands.clear();
                for (FormationCommand command : commands) {
                    apply(command, level, now);
                }
            }
        }

        private void tick(Player player, ClientLevel level, long now) {
            // Count is at least 1, so the angle divisions in the sword methods never divide by
            // zero.
            int count = Math.max(1, swords.size());
            for (FormationSwordVisual sword : swords) {
                if (isEnding()) {
                    sword.tickOutro(player, count, now, endingStartedAt);
                } else {
                    sword.tick(player, level, count, now, guarding);
                }
            }
        }

        private void beginEnding(long now) {
            // Idempotent, since both the ending flag in sync and a FORMATION_END packet call it.
            if (endingStartedAt >= 0L) {
                return;
            }
            endingStartedAt = now;
            queuedCommands.clear();
            for (FormationSwordVisual sword : swords) {
                sword.beginOutro(now);
            }
        }

        private boolean isEnding() {
            return endingStartedAt >= 0L;
        }

        private long endingStartedAt() {
            return endingStartedAt;
        }

        /**
         * 1 until ending. Each sword starts fading 30 + 0.75·index ticks into the outro. Sword 0
         * fades over 12 ticks and is at half size at tick 36. Late indices get at least 3 ticks of
         * fade.
         */
        private float outroScale(int index, double now) {
            if (!isEnding()) {
                return 1.0F;
            }
            double fadeStart = 30.0D + index * 0.75D;
            double fade = (now - endingStartedAt - fadeStart) / Math.max(3.0D, OUTRO_TICKS - fadeStart);
            return 1.0F - TianshuVisualRenderer.smooth((float) fade);
        }

        private void prepare(int index, int targetId, long now) {
            FormationCommand command = new FormationCommand(FormationCommandKind.PREPARE, index, targetId, Vec3.f_82478_, now);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no level, or a sword index that does not exist yet, the command is queued for
            // replay after the next sync.
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, now);
            }
        }

        private void dash(int index, int targetId, long now) {
            FormationCommand command = new FormationCommand(FormationCommandKind.DASH, index, targetId, Vec3.f_82478_, now);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, now);
            }
        }

        private void guardBlock(int index, Vec3 impact, long now) {
            FormationCommand command = new FormationCommand(FormationCommandKind.GUARD_BLOCK,
                    index, -1, impact, now);
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null || index < 0 || index >= swords.size()) {
                queuedCommands.add(command);
            } else {
                apply(command, level, now);
            }
        }

        private void apply(FormationCommand command, ClientLevel level, long now) {
            // Commands are ignored during the outro or for indices that are still out of range
            // after replay.
            if (isEnding()) {
                return;
            }
            if (command.index < 0 || command.index >= swords.size()) {
                return;
            }
            FormationSwordVisual sword = swords.get(command.index);
            switch (command.kind) {
                case PREPARE -> {
                    // Attack commands are ignored while guarding.
                    if (!guarding) {
                        sword.requestPrepare(command.targetId, level, now);
                    }
                }
                case DASH -> {
                    if (!guarding) {
                        sword.requestDash(command.targetId, level, now);
                    }
                }
                case GUARD_BLOCK -> {
                    // A guard block switches the whole formation into guarding before the blocking
                    // sword intercepts.
                    if (!guarding) {
                        guarding = true;
                        for (FormationSwordVisual formationSword : swords) {
                            formationSword.setGuarding(true, now);
                        }
                    }
                    sword.requestGuardBlock(command.position, level, now);
                }
            }
        }
    }

    private record FormationCommand(FormationCommandKind kind, int index, int targetId, Vec3 position, long receivedAt) {}

    private enum FormationCommandKind {
        PREPARE,
        DASH,
        GUARD_BLOCK
    }

    private static final class FormationSwordVisual {
        /**
         * Distinct from -1, which means no target, so a pending switch to no target can still be
         * stored.
         */
        private static final int NO_PENDING_TARGET = Integer.MIN_VALUE;
        private final int index;
        /**
         * Per-sword phase offset from index and actor id. It varies orbits, bobbing and flash
         * pulses.
         */
        private final double orbitSeed;
        /**
         * Orbit angular speed in radians per tick: 0.042, 0.049 or 0.056 by index mod 3.
         */
        private final double orbitRate;
        private Vec3 position;
        /**
         * previousPosition to position is the span interpolated when rendering. trailOne to
         * trailFive keep the older positions for the trail.
         */
        private Vec3 previousPosition;
        private Vec3 trailOne;
        private Vec3 trailTwo;
        private Vec3 trailThree;
        private Vec3 trailFour;
        private Vec3 trailFive;
        /**
         * Velocity in blocks per tick, added to position each tick.
         */
        private Vec3 velocity = Vec3.f_82478_;
        private Vec3 facing = new Vec3(0.0D, 1.0D, 0.0D);
        private Vec3 previousFacing = facing;
        private float roll;
        private float previousRoll;
        private Vec3 targetPosition;
        /**
         * Offset from the target center where the sword waits before dashing, set by
         * requestPrepare.
         */
        private Vec3 stagingOffset = Vec3.f_82478_;
        /**
         * Offset added to the target center when aiming and dashing.
         */
        private Vec3 visualAimOffset = Vec3.f_82478_;
        /**
         * Where the sword heads after a dash, relative to the target center.
         */
        private Vec3 recoveryOffset = Vec3.f_82478_;
        private Vec3 dashTargetPoint = Vec3.f_82478_;
        private Vec3 dashDirection = new Vec3(0.0D, 1.0D, 0.0D);
        /**
         * Point the sword flies to when intercepting a guard block.
         */
        private Vec3 guardImpactPoint = Vec3.f_82478_;
        private FormationSwordState state = FormationSwordState.RETURNING;
        /**
         * -1 when the sword has no target.
         */
        private int targetId = -1;
        private int pendingTargetId = NO_PENDING_TARGET;
        private int streakTargetId = -1;
        /**
         * Consecutive dashes on streakTargetId. A higher streak speeds up preparing, orbiting,
         * aiming and the hold before the dash.
         */
        private int attackStreak;
        private long stateStartedAt;
        private long lastAttackAt = Long.MIN_VALUE / 2;
        /**
         * For 12 ticks after a prepare or dash command, state-packet target changes are ignored
         * unless they match the current target.
         */
        private long directiveTargetUntil;
        /**
         * Set 25 ticks after a block. guardReadiness rises from 0 to 1 over that span.
         */
        private long guardCooldownUntil;
        /**
         * Set by requestDash. tickAiming launches the dash once the hold time is over and the aim
         * is close.
         */
        private boolean dashRequested;

        private FormationSwordVisual(int index, Vec3 spawn, long now, int actorId) {
            this.index = index;
            this.position = spawn;
            this.previousPosition = spawn;
            // All history points start at the spawn point, so trail segments are zero-length and
            // skipped until the sword moves.
            this.trailOne = spawn;
            this.trailTwo = spawn;
            this.trailThree = spawn;
            this.trailFour = spawn;
            this.trailFive = spawn;
            this.targetPosition = spawn;
            this.stateStartedAt = now;
            this.orbitSeed = index * 2.399963229728653D + Math.sin(index * 4.17D) * 0.31D + actorId * 0.071D;
            this.orbitRate = 0.042D + (index % 3) * 0.007D;
        }

        private void observeTarget(int observedTargetId, long now) {
            // Inside the directive window, a different observed target is ignored, which keeps a
            // commanded target from being overwritten by a lagging state packet.
            if (now < directiveTargetUntil && observedTargetId != targetId) {
                return;
            }
            if (observedTargetId == targetId || observedTargetId == pendingTargetId) {
                return;
            }
            // A sword mid-dash finishes first. The new target is applied in tickPostDash.
            if (state == FormationSwordState.DASHING || state == FormationSwordState.POST_DASH) {
                pendingTargetId = observedTargetId;
            } else {
                changeTarget(observedTargetId, now);
            }
        }

        private void changeTarget(int newTargetId, long now) {
            // A switch to a different target resets the attack streak.
            if (newTargetId != streakTargetId) {
                streakTargetId = newTargetId;
                attackStreak = 0;
            }
            targetId = newTargetId;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            // Keeps 94% of the momentum, so the turn toward the new destination is smooth.
            velocity = velocity.m_82490_(0.94D);
            transition(newTargetId < 0 ? FormationSwordState.RETURNING : FormationSwordState.RETARGETING, now);
        }

        private void requestPrepare(int requestedTargetId, ClientLevel level, long now) {
            if (requestedTargetId < 0) {
                return;
            }
            directiveTargetUntil = now + 12L;
            // A sword mid-dash remembers the target and skips staging for now.
            if (state == FormationSwordState.DASHING || state == FormationSwordState.POST_DASH) {
                pendingTargetId = requestedTargetId;
                return;
            }
            if (targetId != requestedTargetId) {
                changeTarget(requestedTargetId, now);
            }
            LivingEntity target = living(level, requestedTargetId);
            if (target == null) {
                return;
            }
            Vec3 center = targetCenter(target);
            Vec3 radial = position.m_82546_(center);
            // If the sword is within 0.4 of the target center (0.16 is 0.4 squared), its direction
            // from the target is unreliable, so a fixed per-sword direction is used.
            if (radial.m_82556_() < 0.16D) {
                radial = new Vec3(Math.cos(orbitSeed), 0.12D, Math.sin(orbitSeed));
            }
            // Staging radius 4.72–5.12 and height bias -0.57 to 0.57, both from the index. Index 2
            // gets radius 4.92 and bias +0.19.
            double radius = 4.72D + ((index * 31) % 5) * 0.10D;
            double verticalBias = (((index * 37) % 7) - 3) * 0.19D;
            stagingOffset = radial.m_82541_().m_82490_(radius).m_82520_(0.0D, verticalBias, 0.0D);
            visualAimOffset = Vec3.f_82478_;
            dashRequested = false;
            transition(FormationSwordState.PREPARING, now);
        }

        private void requestDash(int requestedTargetId, ClientLevel level, long now) {
            if (requestedTargetId < 0) {
                return;
            }
            directiveTargetUntil = now + 12L;
            if (targetId != requestedTargetId && state != FormationSwordState.DASHING
                    && state != FormationSwordState.POST_DASH) {
                changeTarget(requestedTargetId, now);
            }
            // Counts consecutive dashes on the same target and restarts at 1 on a new one.
            if (streakTargetId == requestedTargetId) {
                attackStreak++;
            } else {
                streakTargetId = requestedTargetId;
                attackStreak = 1;
            }
            dashRequested = true;
            lastAttackAt = now;
            // From an idle state the sword first stages through requestPrepare. That call clears
            // dashRequested, so the flag is set again afterwards. From PREPARING or AIMING the
            // flag alone is enough.
            if (state == FormationSwordState.ORBITING || state == FormationSwordState.RETARGETING
                    || state == FormationSwordState.STANDBY || state == FormationSwordState.RETURNING) {
                requestPrepare(requestedTargetId, level, now);
                dashRequested = true;
            }
        }

        private void setGuarding(boolean guarding, long now) {
            // Guarding clears all targeting and ends any directive window.
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.78D);
            if (guarding) {
                // Swords already intercepting or recovering keep those states until their own
                // ticks finish them.
                if (state != FormationSwordState.GUARD_INTERCEPT
                        && state != FormationSwordState.GUARD_RECOVER) {
                    transition(FormationSwordState.GUARDING, now);
                }
            } else if (state == FormationSwordState.GUARDING
                    || state == FormationSwordState.GUARD_INTERCEPT
                    || state == FormationSwordState.GUARD_RECOVER) {
                transition(FormationSwordState.RETURNING, now);
            }
        }

        private void requestGuardBlock(Vec3 impact, ClientLevel level, long now) {
            setGuarding(true, now);
            guardImpactPoint = impact;
            guardCooldownUntil = now + 25L;
            Vec3 approach = impact.m_82546_(position);
            if (approach.m_82556_() > 1.0E-6D) {
                // Keeps 22% of the old velocity and adds 0.72 per tick toward the impact point, so
                // the sword lunges straight at it.
                velocity = velocity.m_82490_(0.22D).m_82549_(approach.m_82541_().m_82490_(0.72D));
            }
            transition(FormationSwordState.GUARD_INTERCEPT, now);
            // If the sword already sits on the impact point, the accent uses its facing as the
            // ring normal.
            spawnFormationAccent(level, FormationAccentKind.GUARD, impact,
                    approach.m_82556_() < 1.0E-6D ? facing : approach, now, index);
        }

        private void tick(Player player, ClientLevel level, int swordCount, long now, boolean guarding) {
            // History must shift before any movement, so rendering interpolates across exactly
            // this tick's step.
            capturePreviousFrame();
            if (guarding) {
                switch (state) {
                    case GUARD_INTERCEPT -> tickGuardIntercept(player, swordCount, now);
                    case GUARD_RECOVER -> tickGuardRecover(player, swordCount, now);
                    default -> tickGuarding(player, swordCount, now);
                }
                tickRoll(now);
                return;
            }
            LivingEntity target = living(level, targetId);
            // A lost target sends the sword home, but not mid-dash. tickPostDash handles that
            // case.
            if (targetId >= 0 && target == null && state != FormationSwordState.DASHING
                    && state != FormationSwordState.POST_DASH) {
                changeTarget(-1, now);
            }
            switch (state) {
                // Guard states found while not guarding simply return to standby.
                case RETURNING, GUARD_INTERCEPT, GUARD_RECOVER, GUARDING ->
                        tickReturning(player, swordCount, now);
                case STANDBY -> tickStandby(player, swordCount, now);
                case RETARGETING -> tickRetargeting(target, now);
                case ORBITING -> tickOrbiting(target, now);
                case PREPARING -> tickPreparing(target, now);
                case AIMING -> tickAiming(target, now);
                case DASHING -> tickDashing(now);
                case POST_DASH -> tickPostDash(target, now);
            }
            tickRoll(now);
        }

        private void capturePreviousFrame() {
            // Shifted from oldest to newest, so each slot takes the next newer value before it is
            // overwritten.
            trailFive = trailFour;
            trailFour = trailThree;
            trailThree = trailTwo;
            trailTwo = trailOne;
            trailOne = previousPosition;
            previousPosition = position;
            previousFacing = facing;
            previousRoll = roll;
        }

        private void beginOutro(long now) {
            // Drops all targeting, keeps 88% of the momentum, and uses RETURNING so tickRoll picks
            // a quiet roll.
            targetId = -1;
            pendingTargetId = NO_PENDING_TARGET;
            dashRequested = false;
            directiveTargetUntil = 0L;
            velocity = velocity.m_82490_(0.88D);
            transition(FormationSwordState.RETURNING, now);
        }

        private void tickOutro(Player player, int swordCount, long now, long endingStartedAt) {
            capturePreviousFrame();
            double elapsed = Math.max(0.0D, now - endingStartedAt);
            double bodyYaw = Math.toRadians(player.f_20883_);
            // Swords circle the player, faster for higher index mod 3. The radius collapses from
            // about 2.55 to about 0.6 between outro ticks 15 and 37. At tick 26 the collapse is
            // 0.5, giving sword 0 a radius of 1.565.
            double angle = bodyYaw + orbitSeed + (float) Math.PI * 2.0F * index / Math.max(1, swordCount)
                    + elapsed * (0.105D + (index % 3) * 0.007D);
            double collapse = TianshuVisualRenderer.smooth((float) ((elapsed - 15.0D) / 22.0D));
            double radius = Mth.m_14139_(collapse, 2.55D + (index % 2) * 0.18D,
                    0.58D + (index % 3) * 0.055D);
            double height = 1.12D + Math.sin(angle * 1.65D + orbitSeed)
                    * Mth.m_14139_(collapse, 0.34D, 0.09D);
            Vec3 destination = player.m_20182_().m_82520_(Math.cos(angle) * radius,
                    height, Math.sin(angle) * radius);
            // A fast catch-up speed for the first 14 ticks, then a speed that drops from 1.34 to
            // 0.62 as the circle collapses.
            double speed = elapsed < 14.0D ? travelSpeed(2.28D) : Mth.m_14139_(collapse, 1.34D, 0.62D);
            moveToward(destination, speed, elapsed < 14.0D ? 0.33D : 0.24D, true);
            // State is forced every tick, so tickRoll uses the gentle RETURNING roll for the whole
            // outro.
            state = FormationSwordState.RETURNING;
            tickRoll(now);
        }

        private void tickRoll(long now) {
            // Even and odd swords roll to opposite sides.
            float side = (index & 1) == 0 ? 1.0F : -1.0F;
            float target = switch (state) {
                case GUARD_INTERCEPT -> side * 18.0F;
                case GUARD_RECOVER -> side * 8.0F;
                case GUARDING -> side * 2.0F;
                case RETURNING, STANDBY -> (float) Math.sin(now * 0.075D + orbitSeed) * 4.0F;
                case RETARGETING, ORBITING -> (float) Math.sin(now * 0.11D + orbitSeed) * 8.0F;
                case PREPARING -> side * (6.0F + (index % 3) * 4.0F);
                case AIMING -> side * (-4.0F + (index % 4) * 4.5F);
                case DASHING -> side * (8.0F + (index % 4) * 5.0F);
                case POST_DASH -> side * (12.0F + (index % 3) * 6.0F);
            };
            // Eases 34% of the way to the target roll per tick while dashing, 18% otherwise.
            roll = Mth.m_14189_(state == FormationSwordState.DASHING ? 0.34F : 0.18F, roll, target);
        }

        private void tickReturning(Player player, int swordCount, long now) {
            Vec3 destination = standbyPosition(player, swordCount, now);
            moveToward(destination, travelSpeed(1.58D), 0.25D, true);
            // Settles into STANDBY once within about 0.35 of its station (0.12 squared distance)
            // and slower than about 0.28 per tick.
            if (position.m_82557_(destination) < 0.12D && velocity.m_82556_() < 0.08D) {
                transition(FormationSwordState.STANDBY, now);
            }
        }

        private void tickStandby(Player player, int swordCount, long now) {
            Vec3 destination = standbyPosition(player, swordCount, now);
            moveToward(destination, 0.28D, 0.18D, false);
            // At rest each sword points almost straight up, tilted slightly outward along its
            // station angle.
            double angle = Math.toRadians(player.f_20883_) + (float) Math.PI * 2.0F * index / swordCount;
            Vec3 quietFacing = new Vec3(Math.cos(angle) * 0.16D, 1.0D, Math.sin(angle) * 0.16D).m_82541_();
            turnToward(quietFacing, 0.09D);
            // A sword more than 1.5 from its station (2.25 is 1.5 squared) goes back to RETURNING
            // to catch up faster.
            if (position.m_82557_(destination) > 2.25D) {
                transition(FormationSwordState.RETURNING, now);
            }
        }

        private void tickRetargeting(LivingEntity target, long now) {
            if (target == null) {
                return;
            }
            Vec3 destination = orbitPosition(targetCenter(target), now);
            moveToward(destination, travelSpeed(1.94D), 0.26D, true);
            // Starts orbiting once within about 0.85 of its orbit point.
            if (position.m_82557_(destination) < 0.72D) {
                transition(FormationSwordState.ORBITING, now);
            }
        }

        private void tickOrbiting(LivingEntity target, long now) {
            if (target == null) {
                return;
            }
            // Orbit speed grows by 0.014 per streak step, up to +0.20.
            moveToward(orbitPosition(targetCenter(target), now), 0.58D + Math.min(0.20D, attackStreak * 0.014D), 0.17D, true);
        }

        private void tickPreparing(LivingEntity target, long now) {
            if (target == null) {
                return;
            }
            Vec3 destination = targetCenter(target).m_82549_(stagingOffset);
            moveToward(destination, travelSpeed(1.52D) + Math.min(0.42D, attackStreak * 0.032D), 0.27D, true);
            // Starts aiming once within about 0.68 of the staging point and slower than about 0.58
            // per tick.
            if (position.m_82557_(destination) < 0.46D && velocity.m_82556_() < 0.34D) {
                transition(FormationSwordState.AIMING, now);
            }
        }

        private void tickAiming(LivingEntity target, long now) {
            // Bleeds off 66% of the velocity each tick, so the sword comes to a near stop while
            // aiming.
            velocity = velocity.m_82490_(0.34D);
            position = position.m_82549_(velocity);
            if (target == null) {
                return;
            }
            Vec3 aim = targetCenter(target).m_82549_(visualAimOffset).m_82546_(position);
            double turnRate = Math.min(0.52D, 0.30D + attackStreak * 0.012D);
            turnToward(aim, turnRate);
            // The hold before a dash shrinks with the streak: 4 ticks for streaks 0–3, 3 for 4–7,
            // 2 for 8–11 and 1 from 12 on.
            int holdTicks = Math.max(1, 4 - attackStreak / 4);
            // Pull back slightly while charging before the dash.
            if (dashRequested && now - stateStartedAt < holdTicks && aim.m_82556_() > 1.0E-6D) {
                double charge = 1.0D - (double) (now - stateStartedAt) / holdTicks;
                position = position.m_82546_(aim.m_82541_().m_82490_(0.018D + charge * 0.012D));
            }
            // Launches after the hold once facing within about 10° of the aim (dot 0.985). Without
            // a dash request it returns to orbiting after 7 ticks.
            if (dashRequested && now - stateStartedAt >= holdTicks
                    && facing.m_82526_(aim.m_82541_()) >= 0.985D) {
                beginDash(target, now);
            } else if (!dashRequested && now - stateStartedAt >= 7L) {
                transition(FormationSwordState.ORBITING, now);
            }
        }

        private void beginDash(LivingEntity target, long now) {
            dashTargetPoint = targetCenter(target).m_82549_(visualAimOffset);
            Vec3 exactAim = dashTargetPoint.m_82546_(position);
            dashDirection = exactAim.m_82556_() < 1.0E-7D ? facing.m_82541_() : exactAim.m_82541_();
            facing = dashDirection;
            // Dash speed 2.79–3.01 per tick from the index. Index 1 gets 2.90 + 2 * 0.055 = 3.01.
            double speed = 2.90D + (((index * 19) % 5) - 2) * 0.055D;
            velocity = dashDirection.m_82490_(speed);
            Vec3 tangent = new Vec3(-dashDirection.f_82481_, 0.0D, dashDirection.f_82479_);
            double recoverySide = (index & 1) == 0 ? 1.0D : -1.0D;
            // After the dash, the sword heads 3.25 past the target along the dash, 1.18–1.50 to
            // one side (alternating with the index), with a height offset from the index and
            // streak.
            recoveryOffset = dashDirection.m_82490_(3.25D)
                    .m_82549_(tangent.m_82490_(recoverySide * (1.18D + (index % 3) * 0.16D)))
                    .m_82520_(0.0D, (((index * 23) + attackStreak * 5) % 5 - 2) * 0.16D, 0.0D);
            dashRequested = false;
            // The launch accent plays a sound. The streak accent is quiet and extends 2.4 past the
            // target point.
            if (target.m_9236_() instanceof ClientLevel level) {
                spawnFormationAccent(level, FormationAccentKind.LAUNCH, position, dashDirection, now, index);
                spawnFormationAccent(level, FormationAccentKind.STREAK, position, dashDirection,
                        position.m_82554_(dashTargetPoint) + 2.4D, now, index, true);
            }
            transition(FormationSwordState.DASHING, now);
        }

        private void tickDashing(long now) {
            Vec3 before = dashTargetPoint.m_82546_(position);
            position = position.m_82549_(velocity);
            turnToward(velocity, 0.08D);
            Vec3 after = dashTargetPoint.m_82546_(position);
            // Crossed means the target point moved from ahead of the sword to behind it along the
            // dash. Starting 1.0 ahead with speed 2.9, the point ends 1.9 behind, so the dash
            // counts as crossed.
            boolean crossed = before.m_82526_(dashDirection) >= 0.0D && after.m_82526_(dashDirection) <= 0.0D;
            // The dash ends on crossing or after 9 ticks, whichever comes first. Velocity drops to
            // 18%.
            if (crossed || now - stateStartedAt >= 9L) {
                velocity = velocity.m_82490_(0.18D);
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                if (level != null) {
                    // Only a real crossing spawns the pierce. When it does, the brake accent is
                    // silent so only the pierce sound plays.
                    if (crossed) {
                        spawnFormationAccent(level, FormationAccentKind.PIERCE, dashTargetPoint,
                                dashDirection, 0.0D, now, index, false);
                    }
                    spawnFormationAccent(level, FormationAccentKind.BRAKE, position, dashDirection,
                            0.0D, now, index, crossed);
                }
                transition(FormationSwordState.POST_DASH, now);
            }
        }

        private void tickPostDash(LivingEntity target, long now) {
            long age = now - stateStartedAt;
            // Ages 0 and 1 coast on the leftover speed with heavy damping.
            if (age <= 1L) {
                position = position.m_82549_(velocity);
                velocity = velocity.m_82490_(0.12D);
                return;
            }
            if (target != null) {
                moveToward(targetCenter(target).m_82549_(recoveryOffset), travelSpeed(1.62D), 0.48D, true);
                if (velocity.m_82556_() > 0.0025D) {
                    turnToward(velocity, 0.82D);
                }
            } else {
                position = position.m_82549_(velocity);
                velocity = velocity.m_82490_(0.56D);
            }
            // After 5 ticks the sword takes a pending target, or returns home with no target, or
            // goes back to orbiting.
            int settleTicks = 5;
            if (now - stateStartedAt < settleTicks) {
                return;
            }
            if (pendingTargetId != NO_PENDING_TARGET) {
                changeTarget(pendingTargetId, now);
            } else if (targetId < 0) {
                transition(FormationSwordState.RETURNING, now);
            } else {
                transition(FormationSwordState.ORBITING, now);
            }
        }

        private void tickGuarding(Player player, int swordCount, long now) {
            Vec3 destination = guardPosition(player, swordCount, now);
            double distance = position.m_82554_(destination);
            // Far from its guard station (over 2.2 away) the sword travels fast. Close by it moves
            // gently, always facing outward.
            moveToward(destination, distance > 2.20D ? travelSpeed(1.78D) : 0.46D,
                    distance > 2.20D ? 0.34D : 0.22D, false);
            turnToward(guardOutward(player), 0.42D);
            state = FormationSwordState.GUARDING;
        }

        private void tickGuardIntercept(Player player, int swordCount, long now) {
            Vec3 delta = guardImpactPoint.m_82546_(position);
            // Chases the impact point for at most 4 ticks, or until it is within about 0.12. Then
            // it brakes and recovers in the same tick.
            if (delta.m_82556_() > 0.015D && now - stateStartedAt < 4L) {
                moveToward(guardImpactPoint, travelSpeed(1.92D), 0.58D, true);
                turnToward(delta, 0.76D);
                return;
            }
            velocity = velocity.m_82490_(0.18D);
            transition(FormationSwordState.GUARD_RECOVER, now);
            tickGuardRecover(player, swordCount, now);
        }

        private void tickGuardRecover(Player player, int swordCount, long now) {
            Vec3 destination = guardPosition(player, swordCount, now);
            moveToward(destination, travelSpeed(1.36D), 0.42D, true);
            Vec3 outward = guardOutward(player);
            // Back on guard when within about 0.42 of the station or after 7 ticks.
            if (position.m_82557_(destination) < 0.18D || now - stateStartedAt >= 7L) {
                transition(FormationSwordState.GUARDING, now);
            }
            turnToward(outward, 0.54D);
        }

        private Vec3 guardPosition(Player player, int swordCount, long now) {
            // Guard stations are evenly spaced on a 2.88 ring that turns 0.052 radians per tick,
            // at chest height with a small bob.
            double angle = now * 0.052D + (float) Math.PI * 2.0F * index / Math.max(1, swordCount)
                    + Math.sin(orbitSeed) * 0.045D;
            double radius = 2.88D;
            double bob = Math.sin(now * 0.11D + orbitSeed) * 0.045D;
            return player.m_20182_().m_82520_(Math.cos(angle) * radius,
                    1.13D + bob, Math.sin(angle) * radius);
        }

        private Vec3 guardOutward(Player player) {
            Vec3 outward = new Vec3(position.f_82479_ - player.m_20185_(), 0.0D, position.f_82481_ - player.m_20189_());
            // Horizontal direction from the player to the sword, with +X when the sword is
            // directly above or below the player.
            return outward.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : outward.m_82541_();
        }

        private float guardReadiness(double now) {
            if (guardCooldownUntil <= now) {
                return 1.0F;
            }
            // 0 at the block and 1 after 25 ticks. With 10 ticks of cooldown left, readiness is
            // 0.6.
            return Mth.m_14036_((float) (1.0D - (guardCooldownUntil - now) / 25.0D), 0.0F, 1.0F);
        }

        private Vec3 standbyPosition(Player player, int swordCount, long now) {
            double yaw = Math.toRadians(player.f_20883_);
            // Stations are evenly spaced around the player, starting from the body yaw. The radius
            // alternates 2.52 and 2.74, and the height steps by ±0.12 from (index * 5) mod 3.
            double angle = yaw + (float) Math.PI * 2.0F * index / Math.max(1, swordCount);
            double radius = 2.52D + (index % 2) * 0.22D;
            double quietBob = Math.sin(now * 0.075D + orbitSeed) * 0.055D;
            return player.m_20182_().m_82520_(Math.cos(angle) * radius,
                    1.12D + quietBob + (((index * 5) % 3) - 1) * 0.12D, Math.sin(angle) * radius);
        }

        private Vec3 orbitPosition(Vec3 center, long now) {
            // The orbit angle advances at orbitRate with a slow wobble. The radius swings around
            // 3.18 by ±0.62, plus 0.26 for odd swords.
            double angle = orbitSeed + now * orbitRate + Math.sin(now * 0.031D + orbitSeed) * 0.34D;
            double radius = 3.18D + Math.sin(now * 0.053D + index * 1.71D) * 0.62D + (index % 2) * 0.26D;
            double height = Math.sin(angle * (1.35D + (index % 3) * 0.12D) + orbitSeed) * 0.92D
                    + (((index * 7) % 5) - 2) * 0.14D;
            return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        }

        // Eases velocity toward the destination, capped at maxSpeed.
        private void moveToward(Vec3 destination, double maxSpeed, double response, boolean faceVelocity) {
            targetPosition = destination;
            Vec3 delta = destination.m_82546_(position);
            double distance = delta.m_82553_();
            // Desired speed is 38% of the remaining distance, at least 0.04 and at most maxSpeed.
            // At distance 2 with maxSpeed 1.58 that is 0.76 toward the destination.
            Vec3 desiredVelocity = distance < 1.0E-5D
                    ? Vec3.f_82478_ : delta.m_82490_(Math.min(maxSpeed, Math.max(0.04D, distance * 0.38D)) / distance);
            // response is the share of the desired velocity blended in per tick. The result is
            // then capped at maxSpeed.
            velocity = velocity.m_82490_(1.0D - response).m_82549_(desiredVelocity.m_82490_(response));
            if (velocity.m_82553_() > maxSpeed) {
                velocity = velocity.m_82541_().m_82490_(maxSpeed);
            }
            position = position.m_82549_(velocity);
            if (faceVelocity && velocity.m_82556_() > 0.0025D) {
                turnToward(velocity, 0.24D);
            }
        }

        private double travelSpeed(double base) {
            // Per-sword speed variation of -10.5% to +10.5% from (index * 37) mod 7. Sword 0 gets
            // -10.5%, so base 1.58 becomes about 1.414.
            double variation = (((index * 37) % 7) - 3) * 0.035D;
            return base * (1.0D + variation);
        }

        private void turnToward(Vec3 desired, double maxRadians) {
            if (desired.m_82556_() < 1.0E-8D) {
                return;
            }
            Vec3 target = desired.m_82541_();
            double dot = Mth.m_14008_(facing.m_82541_().m_82526_(target), -1.0D, 1.0D);
            double angle = Math.acos(dot);
            // Snaps when nearly aligned. Otherwise it turns at most maxRadians per call along the
            // shortest arc.
            if (angle < 1.0E-4D) {
                facing = target;
                return;
            }
            double factor = Math.min(1.0D, maxRadians / angle);
            facing = TianshuVisualRenderer.rotateDirection(facing, target, factor);
        }

        private Vec3 renderPosition(float partial) {
            // Linear blend from the previous tick's position to this tick's position by the
            // frame's partial tick.
            return previousPosition.m_165921_(position, partial);
        }

        private Vec3 renderFacing(float partial) {
            return TianshuVisualRenderer.rotateDirection(previousFacing, facing, partial);
        }

        private float renderRoll(float partial) {
            return Mth.m_14189_(partial, previousRoll, roll);
        }

        private void transition(FormationSwordState next, long now) {
            // Re-entering the same state keeps stateStartedAt, so hold and timeout checks keep
            // counting.
            if (state == next) {
                return;
            }
            state = next;
            stateStartedAt = now;
        }

        private static LivingEntity living(ClientLevel level, int entityId) {
            // Negative ids and dead or non-living entities all give null.
            Entity entity = entityId < 0 ? null : level.m_6815_(entityId);
            return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
        }

        private static Vec3 targetCenter(LivingEntity target) {
            // Aim point at 52% of the target's height, from its interpolated position.
            return target.m_20318_(Minecraft.m_91087_().m_91296_()).m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
        }
    }

    private record FirstPersonAction(TianshuVisualPacket.Visual visual, double startedAt, double duration) {
        private float progress(double now) {
            return Mth.m_14036_((float) ((now - startedAt) / duration), 0.0F, 1.0F);
        }

        private boolean finished(double now) {
            // Finished is inclusive: at startedAt + duration the action counts as done.
            return now >= startedAt + duration;
        }
    }

    private static void setFirstPersonAction(FirstPersonAction next) {
        // Remembers the replaced action so onRenderHand can cross-fade out of it.
        previousHandAction = firstPersonAction;
        firstPersonAction = next;
    }

    /**
     * HIGHEST priority puts this listener ahead of lower-priority ones, so the vanilla hand render
     * is cancelled first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ClientTianshuState.Entry localState = ClientTianshuState.local();
        // While the local formation runs in first person, both hands are cancelled and the
        // main-hand call draws the whole formation pose instead.
        if (localState != null && localState.packet().formationActive()
                && minecraft.f_91066_.m_92176_().m_90612_()) {
            event.setCanceled(true);
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                renderFormationDrawPose(event, minecraft.f_91074_, localState);
            }
            return;
        }
        // Otherwise only the main hand is replaced, and only when it holds the Tianshu sword.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getItemStack().m_41720_() instanceof TianshuEdictSwordItem)
                || minecraft.f_91073_ == null) {
            return;
        }
        event.setCanceled(true);
        AbstractClientPlayer player = minecraft.f_91074_;
        HumanoidArm arm = player.m_5737_();
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        // Rest pose unless an action is still in progress.
        TianshuFirstPersonRig.Pose handPose = TianshuFirstPersonRig.rest(arm);
        if (firstPersonAction != null && firstPersonAction.progress(now) < 1.0F) {
            handPose = TianshuFirstPersonRig.sample(arm, firstPersonAction.visual,
                    firstPersonAction.progress(now));
            // Cross-fade from the previous action over the first ticks of the new one.
            float blend = smooth((float) ((now - firstPersonAction.startedAt) / 1.75D));
            if (previousHandAction != null && blend < 1.0F) {
                handPose = TianshuFirstPersonRig.sample(arm, previousHandAction.visual,
                        previousHandAction.progress(now)).blend(handPose, blend);
            }
        }
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        TianshuFirstPersonRig.apply(pose, arm, handPose, event.getEquipProgress());
        // Draws the held stack with the rig's transform. The left-hand flag follows the player's
        // main arm.
        minecraft.m_91290_().m_234586_().m_269530_(player, event.getItemStack(),
                arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                arm == HumanoidArm.LEFT, pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.m_85849_();
    }

    private static void renderFormationDrawPose(RenderHandEvent event, AbstractClientPlayer player,
            ClientTianshuState.Entry entry) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        FormationVisualState formation = FORMATION_VISUALS.get(player.m_19879_());
        boolean ending = formation != null && formation.isEnding();
        // Draw progress over the formation's first 600 ticks.
        float activeProgress = formationDrawProgress(entry, event.getPartialTick());
        float handProgress = activeProgress;
        // sink starts at 1 and reaches 0 once 10 ticks have passed (activeProgress * 600 is
        // elapsed ticks), so the sword rises into view.
        float sink = 1.0F - smooth((activeProgress * 600.0F) / 10.0F);
        // Ending: the hand finishes the stroke over 4 ticks from where it stood, returns over the
        // next 12, and the sword sinks from tick 16 to 38. With 25% progress at close, tick 2
        // gives hand progress 0.625.
        if (ending) {
            float endingTicks = (float) Math.max(0.0D, now - formation.endingStartedAt());
            float progressAtClose = formationDrawProgressAt(entry, formation.endingStartedAt());
            float finishStroke = smooth(endingTicks / 4.0F);
            handProgress = Mth.m_14179_(finishStroke, progressAtClose, 1.0F);
            if (endingTicks > 4.0F) {
                float returnStroke = smooth((endingTicks - 4.0F) / 12.0F);
                handProgress = Mth.m_14179_(returnStroke, 1.0F, 0.0F);
            }
            sink = smooth((endingTicks - 16.0F) / 22.0F);
        }
        // A slight breathing sway of ±0.006 while active, none while ending.
        float breath = ending ? 0.0F : Mth.m_14031_((float) now * 0.095F) * 0.006F;
        float stroke = smooth(handProgress);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(0.020D, -0.145D + breath - sink * 1.42F, -0.885D - sink * 0.10F);
        pose.m_252781_(Axis.f_252529_.m_252977_(-3.5F + sink * 5.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(-135.0F));
        float swordScale = 1.22F - sink * 0.20F;
        pose.m_85841_(swordScale, swordScale, swordScale);
        minecraft.m_91291_().m_269128_(guardianSwordModel(), ItemDisplayContext.FIXED,
                15728880, OverlayTexture.f_118083_,
                pose, event.getMultiBufferSource(), minecraft.f_91073_, player.m_19879_() * 37 + 11);
        pose.m_85849_();
        // Arms are drawn only for a visible player whose renderer is a PlayerRenderer, since the
        // arm calls need it.
        if (!player.m_20145_() && minecraft.m_91290_()
                .m_114382_(player) instanceof PlayerRenderer renderer) {
            renderFormationGripHand(pose, event.getMultiBufferSource(), event.getPackedLight(),
                    player, renderer, breath, sink);
            renderFormationTracingHand(pose, event.getMultiBufferSource(), event.getPackedLight(),
                    player, renderer, stroke, breath, sink);
        }
    }

    private static void renderFormationGripHand(PoseStack pose, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, PlayerRenderer renderer, float breath, float sink) {
        // The left hand holds a fixed grip pose that moves only with breath and sink.
        renderFormationArm(pose, buffers, packedLight, player, renderer,
                HumanoidArm.LEFT, -0.515F, -0.238F + breath - sink * 1.34F,
                -0.585F - sink * 0.08F, -24.0F, 11.0F, 0.0F, -1.0F, 1.0F);
    }

    private static void renderFormationTracingHand(PoseStack pose, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, PlayerRenderer renderer, float stroke, float breath, float sink) {
        // The right hand slides from x 0.015 to 0.665 along the stroke and dips 0.010 at
        // mid-stroke.
        float rightX = Mth.m_14179_(stroke, 0.015F, 0.665F);
        float rightY = Mth.m_14179_(stroke, -0.288F, -0.188F);
        float rightZ = Mth.m_14179_(stroke, -0.555F, -0.525F);
        float contactPress = -Mth.m_14031_(stroke * (float) Math.PI) * 0.010F;
        renderFormationArm(pose, buffers, packedLight, player, renderer, HumanoidArm.RIGHT,
                rightX, rightY + contactPress + breath - sink * 1.34F,
                rightZ - sink * 0.08F, Mth.m_14179_(stroke, 24.0F, 18.0F),
                Mth.m_14179_(stroke, -11.0F, -7.0F), 0.0F, 1.0F, 0.76F);
    }

    private static float formationDrawProgress(ClientTianshuState.Entry entry, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return 0.0F;
        }
        // A negative start time means no recorded start, and progress stays 0.
        if (entry.formationStartedAt() < 0L) {
            return 0.0F;
        }
        // Clamped to [0, 1]. 300 ticks after the start, progress is 0.5.
        double elapsed = Math.max(0.0D, minecraft.f_91073_.m_46467_() + partialTick - entry.formationStartedAt());
        return Mth.m_14036_((float) (elapsed / 600.0D), 0.0F, 1.0F);
    }

    private static float formationDrawProgressAt(ClientTianshuState.Entry entry, double at) {
        if (entry.formationStartedAt() < 0L) {
            return 0.0F;
        }
        // Same 600-tick scale, evaluated at a given tick such as the ending start.
        return Mth.m_14036_((float) ((at - entry.formationStartedAt()) / 600.0D), 0.0F, 1.0F);
    }

    private static void renderFormationArm(PoseStack pose, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, PlayerRenderer renderer, HumanoidArm arm, float x,
            float y, float z, float yawOffset, float rollOffset, float pitchOffset,
            float transformSide, float modelScale) {
        float side = transformSide;
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * 45.0F + yawOffset));
        pose.m_252781_(Axis.f_252403_.m_252977_(rollOffset));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitchOffset));
        // Fixed arm model offsets applied after the caller's placement. transformSide mirrors them
        // for the left arm.
        pose.m_252880_(side * -1.0F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 120.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -135.0F));
        pose.m_252880_(side * 5.6F, 0.0F, 0.0F);
        pose.m_85841_(modelScale, modelScale, modelScale);
        // Binds the player's skin before drawing the bare arm.
        RenderSystem.setShaderTexture(0, player.m_108560_());
        if (arm == HumanoidArm.RIGHT) {
            renderer.m_117770_(pose, buffers, packedLight, player);
        } else {
            renderer.m_117813_(pose, buffers, packedLight, player);
        }
        pose.m_85849_();
    }

    static void renderFirstPersonInk(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws only while an action plays in first person, with no screen open and the sword in
        // the main hand.
        if (firstPersonAction == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)) {
            return;
        }
        float progress = firstPersonAction.progress(minecraft.f_91073_.m_46467_() + partialTick);
        if (progress >= 1.0F) {
            return;
        }
        // The ink overlay is mirrored for left-handed players.
        float side = minecraft.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        TianshuFirstPersonInk.draw(graphics, width, height, side, firstPersonAction.visual, progress);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears every effect list and most prediction state, as a level change does
        // in onTick.
        STROKES.clear();
        GUARDIAN_LAYOUTS.clear();
        FORMATION_VISUALS.clear();
        GUARD_COUNTER_DIRECTIONS.clear();
        POST_PHANTOMS.clear();
        FORMATION_ACCENTS.clear();
        PENDING_FIRST_PERSON_ACTIONS.clear();
        firstPersonAction = null;
        predictedLeftTwoWindow = false;
        predictedRecoveryUntil = Long.MIN_VALUE / 2;
        predictedBufferedUntil = Long.MIN_VALUE / 2;
        previousHandAction = null;
    }
}
