package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the court: owns the figures, moves them between their stations,
 * queues what they say, and handles the seats, the crown and the candle.
 */
public final class CourtDirector {

    // --- the floor, in court-relative coordinates -------------------------
    // +z runs from the throne toward the fire.

    /** The middle fire. */
    public static final Vec3 FIRE = new Vec3(0.5, 0.0, 11.5);
    /** The candle. */
    public static final BlockPos CANDLE = new BlockPos(1, 1, 1);
    /** The king's throne seat. */
    public static final BlockPos THRONE_SEAT = new BlockPos(0, 1, 0);

    /** A station: stand somewhere, hold a pose for a while, walk on later. */
    public record Station(String id, CourtActor actor,
                          Vec3 stand, Vec3 seat, float yaw,
                          CourtPose pose, int weight, int minTicks, int maxTicks,
                          boolean hop) {}
    // weight is the relative chance of picking it; the tick range is how
    // long it lingers before considering leaving.

    private static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }

    public static final List<Station> STATIONS = List.of(
        // --- the king: mostly on his step, sometimes looking at the sky ---
        new Station("king_step", CourtActor.KING,
                v(0.5, 1, 2.72), v(0.5, 1, 2.72), 0f, CourtPose.LEDGE,
                7, 1200, 2600, false),
        new Station("king_sky", CourtActor.KING,
                v(0.5, 1, 2.72), v(0.5, 1, 2.72), 0f, CourtPose.LEDGE_SKY,
                3, 400, 900, false),
        // --- jinjun: tends the fire, sits the west bench, stands the post
        new Station("guard_tend", CourtActor.JINJUN,
                v(-0.95, 0, 11.5), v(-0.95, 0, 11.5), -90f, CourtPose.TEND,
                3, 500, 1200, false),
        new Station("guard_bench", CourtActor.JINJUN,
                v(-1.75, 0, 10.5), v(-2.5, 0.5, 10.5), -90f, CourtPose.BENCH_POLISH,
                4, 900, 1800, false),
        new Station("guard_post", CourtActor.JINJUN,
                v(-9.5, 0, 6.5), v(-9.5, 0, 6.5), -40f, CourtPose.ATTENTION,
                2, 400, 900, false),
        // --- yueshen: writes at the bench, mends at the bench, alcove, stargazes
        new Station("moon_bench", CourtActor.YUESHEN,
                v(2.75, 0, 12.5), v(3.5, 0.5, 12.5), 90f, CourtPose.BENCH_WRITE,
                5, 900, 2000, false),
        new Station("moon_mend", CourtActor.YUESHEN,
                v(2.75, 0, 12.5), v(3.5, 0.5, 12.5), 90f, CourtPose.BENCH_MEND,
                2, 600, 1200, false),
        new Station("moon_alcove", CourtActor.YUESHEN,
                v(-7.5, 0, -7.2), v(-7.5, 0, -7.2), -45f, CourtPose.GROUND_WRITE,
                2, 700, 1400, false),
        new Station("moon_stars", CourtActor.YUESHEN,
                v(-4.6, 0, 5.2), v(-4.6, 0, 5.2), 20f, CourtPose.STARGAZE,
                1, 300, 700, false),
        // --- huguan: up the pillar (three poses), by the fire, and the post
        new Station("fox_pillar", CourtActor.HUGUAN,
                v(8.5, 0, -2.05), v(8.5, 4, -3.22), 10f, CourtPose.LEDGE,
                3, 900, 2000, true),
        new Station("fox_sky", CourtActor.HUGUAN,
                v(8.5, 0, -2.05), v(8.5, 4, -3.22), 10f, CourtPose.LEDGE_SKY,
                2, 500, 1100, true),
        new Station("fox_doze", CourtActor.HUGUAN,
                v(8.5, 0, -2.05), v(8.5, 4, -3.22), 10f, CourtPose.LEDGE_DOZE,
                1, 600, 1200, true),
        new Station("fox_fire", CourtActor.HUGUAN,
                v(2.1, 0, 9.3), v(2.1, 0, 9.3), 40f, CourtPose.GROUND_TOSS,
                4, 700, 1600, false),
        new Station("fox_post", CourtActor.HUGUAN,
                v(11.5, 0, 7.5), v(11.5, 0, 7.5), 110f, CourtPose.LEAN,
                1, 300, 700, false));

    /** The seats a player can take. */
    public record Seat(String id, BlockPos block, Vec3 at, float yaw, boolean bySide) {}
    // at = where the guest sits (relative); yaw turns them to face the
    // court; bySide = the king's side bench, which clicking does not find.
    public static final List<Seat> SEATS = List.of(
            new Seat("stone", new BlockPos(0, 0, 14), v(0.5, 0.1, 14.5), 180f, false),
            new Seat("bench_w", new BlockPos(-3, 0, 11), v(-2.5, 0.1, 11.5), -90f, false),
            new Seat("bench_e", new BlockPos(3, 0, 11), v(3.5, 0.1, 11.5), 90f, false),
            new Seat("king_side", new BlockPos(-1, 0, 2), v(-0.55, 0.6, 2.72), 0f, true));

    // --- walking ----------------------------------------------------------

    private static final double WALK_SPEED = 0.085;   // blocks per tick
    private static final double LISTEN_RANGE = 26.0;  // how near a listener must be for banter
    private static final double LOOK_RANGE = 7.5;     // face the nearest visitor within this
    private static final int NAV_RADIUS = 44;         // half-size of the floor map

    private final UUID courtId;
    private final BlockPos center;
    private final EnumMap<CourtActor, Figure> figures = new EnumMap<>(CourtActor.class);

    /** The crown's marker stand on the throne, once placed. */
    @Nullable private UUID crownId;

    private int tick;
    private final Deque<Scheduled> bubbles = new ArrayDeque<>();
    private final ArrayDeque<String> recentBanter = new ArrayDeque<>();
    private int nextBanterAt = 800;
    private boolean candleLit;
    /** The visitors currently sitting, by player → their seat. */
    private final Map<UUID, SeatTaken> seated = new HashMap<>();

    public CourtDirector(UUID courtId, BlockPos center) {
        this.courtId = courtId;
        this.center = center;
    }

    public BlockPos center() { return center; }

    /** Court-relative → world. */
    public Vec3 world(Vec3 rel) {
        return new Vec3(center.m_123341_() + rel.f_82479_, center.m_123342_() + rel.f_82480_,
                center.m_123343_() + rel.f_82481_);
    }

    public BlockPos world(BlockPos rel) { return center.m_121955_(rel); }

    // --- adoption ----------------------------------------------------------

    /** Take ownership of a court mob: remember its equipment and put it on
     *  its first station. */
    public void adopt(CourtActor actor, LivingEntity body) {
        // The equipment is copied stack by stack, so later changes to the body's slots never alter
        // what restoreArms gives back.
        Figure f = new Figure(actor, body.m_20148_());
        EnumMap<EquipmentSlot, ItemStack> arms = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot s : EquipmentSlot.values()) arms.put(s, body.m_6844_(s).m_41777_());
        f.arms = arms;
        // Stagger first stands so four figures never do one thing on one frame.
        Station first = STATIONS.stream().filter(s -> s.actor == actor).findFirst().orElseThrow();
        f.station = first;
        f.anchor = world(first.seat);
        f.yaw = first.yaw;
        f.pose = first.pose;
        // The first stay lasts 400 to 999 ticks, drawn per body, so the figures leave their first
        // stations at different times.
        f.until = 400 + body.m_217043_().m_188503_(600);
        body.m_7678_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_, first.yaw, 0f);
        body.m_20242_(true);
        body.m_20225_(true);
        figures.put(actor, f);
        // Courtiers other than the king plant the banner they wore and go off duty.
        if (actor != CourtActor.KING && body.m_9236_() instanceof ServerLevel sl) {
            // The banner is read from the head slot before offDuty empties that slot.
            plantBanner(sl, actor, body.m_6844_(EquipmentSlot.HEAD)); // before off_duty strips it
            offDuty(actor, body);
        }
    }

    /** Where each courtier's banner is planted, court-relative. */
    private static final Map<CourtActor, BlockPos> STANDARDS = Map.of(
            CourtActor.JINJUN,  new BlockPos(-10, 0, 4),
            CourtActor.YUESHEN, new BlockPos(-8, 0, -10),
            CourtActor.HUGUAN,  new BlockPos(11, 0, 5)
    );

    /** Plant the banner a courtier wore on its head at its standard, turned
     *  toward the fire. */
    private void plantBanner(ServerLevel level, CourtActor actor, ItemStack helm) {
        BlockPos rel = STANDARDS.get(actor);
        if (rel == null || !(helm.m_41720_() instanceof BannerItem item)) return;
        BlockPos pos = world(rel);
        double tx = FIRE.f_82479_ - (rel.m_123341_() + 0.5), tz = FIRE.f_82481_ - (rel.m_123343_() + 0.5);
        double yawRad = Math.atan2(tx, tz);
        // The banner rotation runs over 16 steps of 22.5 degrees. The yaw toward the fire, as a
        // fraction of a full turn, is negated, scaled to 16 and shifted by 8 so the face turns
        // toward the fire, then wrapped into 0..15. Example: the JINJUN standard at (-10, 4) has
        // its block centre at (-9.5, 4.5), so the fire lies at (+10, +7). atan2 gives about 0.96
        // rad, which is about 2.45 steps; the value becomes round(-2.45) + 8 = 6.
        int seg = Math.floorMod(Math.round((float) (-yawRad / (2 * Math.PI) * 16.0)) + 8, 16);
        BlockState state =
                BannerBlock.m_49014_(item.m_40545_()).m_49966_()
                        .m_61124_(BannerBlock.f_49007_, seg);
        level.m_7731_(pos, state, 3);
        if (level.m_7702_(pos) instanceof BannerBlockEntity be) {
            be.m_58489_(helm, item.m_40545_());    // patterns come from the item itself
            be.m_6596_();
        }
    }

    private static void offDuty(CourtActor actor, LivingEntity body) {
        body.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        if (actor != CourtActor.YUESHEN) {
            body.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        } else {
            body.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42614_));
        }
    }

    /** Spawn the crown as a marker stand on the throne. */
    public void placeCrown(ServerLevel level) {
        ArmorStand crown = EntityType.f_20529_.m_20615_(level);
        if (crown == null) return;
        Vec3 at = world(v(0.5, 0.54, 0.5));
        crown.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180f, 0f);
        tagCourtEntity(crown, false);
        crown.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        crown.m_31597_(new Rotations(6f, 18f, -7f)); // lies tilted, not square
        crown.m_20049_("fantasyweapons_court");
        level.m_7967_(crown);
        this.crownId = crown.m_20148_();
    }

    @Nullable public UUID crownId() { return crownId; }

    public @Nullable UUID figureId(CourtActor actor) {
        Figure f = figures.get(actor);
        return f == null ? null : f.id;
    }

    public @Nullable CourtActor actorOf(UUID entityId) {
        for (Figure f : figures.values()) if (f.id.equals(entityId)) return f.actor;
        return null;
    }

    public @Nullable LivingEntity entity(ServerLevel level, CourtActor actor) {
        Figure f = figures.get(actor);
        return f != null && level.m_8791_(f.id) instanceof LivingEntity le ? le : null;
    }

    /** Give a figure back the equipment it was adopted with. */
    public void restoreArms(LivingEntity body) {
        for (Figure f : figures.values()) {
            // The stored stacks are copied again, so the saved equipment is never handed out and
            // altered.
            if (f.id.equals(body.m_20148_()) && f.arms != null) {
                f.arms.forEach((slot, stack) -> body.m_8061_(slot, stack.m_41777_()));
                f.prop = null;
            }
        }
    }

    /**
     * A courtier is handed back to the court: stop any walk, rest where it
     * stands, reconsider its station soon and go off duty again.
     */
    public void released(ServerLevel level, CourtActor actor) {
        Figure f = figures.get(actor);
        LivingEntity body = entity(level, actor);
        if (f == null || body == null) return;
        f.segments.clear();
        f.anchor = body.m_20182_();
        // The figure reconsiders its station 60 ticks later, unless it is in conversation.
        f.until = tick + 60;
        f.prop = null;
        offDuty(actor, body);
    }

    // --- conversation -------------------------------------------------------

    public void beginConversation(ServerLevel level, CourtActor actor, ServerPlayer player) {
        Figure f = figures.get(actor);
        if (f == null) return;
        f.talkingTo = player.m_20148_();
        // A walking figure stops where it is and walks on after the talk.
        LivingEntity body = entity(level, actor);
        if (body != null && !f.segments.isEmpty()) {
            f.segments.clear();
            f.anchor = body.m_20182_();
            f.pose = CourtPose.STAND;
            // The resume flag is only set when a walk was actually interrupted. A resting figure
            // keeps its timer.
            f.resume = true;
        }
    }

    public void endConversation(CourtActor actor) {
        Figure f = figures.get(actor);
        if (f == null) return;
        f.talkingTo = null;
        if (f.resume) {
            // Let it walk on by choosing a station again.
            f.resume = false;
            // Setting until to the current tick makes move() choose a station on the next tick,
            // since choosing needs tick >= until.
            f.until = tick; // -> choose, next tick
        }
    }

    /** Look at a player for the given number of ticks. */
    public void glance(CourtActor actor, ServerPlayer player, int ticks) {
        Figure f = figures.get(actor);
        if (f == null) return;
        f.glanceAt = player.m_20148_();
        f.glanceUntil = tick + ticks;
    }

    /** Play a one-shot gesture on a figure. */
    public void gesture(ServerLevel level, CourtActor actor, CourtGesture g) {
        Figure f = figures.get(actor);
        if (f == null || g == CourtGesture.NONE) return;
        f.gesture = g;
        f.gestureSince = level.m_46467_();
    }

    // --- facts the world asks of the court ----------------------------------

    public boolean isAt(String spot) {
        // "actor:station_id"; the station part matches as a prefix.
        int colon = spot.indexOf(':');
        // Without a colon, or with an unknown actor id, the answer is false. An empty station part
        // after the colon matches any station.
        CourtActor actor = colon < 0 ? null : CourtActor.byId(spot.substring(0, colon)).orElse(null);
        Figure f = actor == null ? null : figures.get(actor);
        // A figure still walking toward a station does not count as being at it.
        return f != null && f.station != null && f.segments.isEmpty()
                && f.station.id.startsWith(spot.substring(colon + 1));
    }

    public boolean busy(CourtActor actor) {
        Figure f = figures.get(actor);
        // An actor that has not been adopted counts as busy.
        return f == null || f.talkingTo != null;
    }

    // --- speech ------------------------------------------------------------

    /** Queue a speech bubble over a figure; returns how long it holds the floor. */
    public int say(CourtActor actor, Component text, boolean action, int delayTicks) {
        int len = text.getString().length();
        // Bubbles last at least 40 ticks, otherwise 22 + 2.4 per character. Example: 30 characters
        // gives 22 + 72 = 94 ticks. The bubble itself lingers 36 ticks longer than the returned
        // floor time.
        int ticks = Math.max(40, 22 + (int) (len * 2.4f));
        bubbles.addLast(new Scheduled(actor, text, action, tick + delayTicks, ticks + 36));
        return ticks;
    }

    /** Fire one named reaction, by a random eligible speaker. */
    public void react(ServerLevel level, String key, @Nullable CourtActor speaker, CourtContext ctx) {
        List<CourtScript.Reaction> eligible = CourtScript.get()
                .reactions(key).stream()
                .filter(r -> speaker == null || r.who() == speaker)
                .filter(r -> ctx.as(r.who()).test(r.when()))
                .toList();
        if (eligible.isEmpty()) return;
        CourtScript.Reaction pick = eligible.get(level.m_213780_().m_188503_(eligible.size()));
        say(pick.who(), ctx.as(pick.who()).line(pick.key(), pick.args()), false, 0);
    }

    /** Fire every eligible line of a reaction key, one after another. */
    public void chorus(String key, CourtContext ctx) {
        int at = 0;
        for (CourtScript.Reaction r : CourtScript.get().reactions(key)) {
            if (!ctx.as(r.who()).test(r.when())) continue;
            // Each line's delay is the sum of the floor times before it, so the lines play in
            // order without overlapping.
            at += say(r.who(), ctx.as(r.who()).line(r.key(), r.args()), false, at);
        }
    }

    // --- the loop ----------------------------------------------------------

    public void tick(ServerLevel level, List<ServerPlayer> visitors,
                     Predicate<UUID> away, Function<ServerPlayer, CourtContext> ctxFor) {
        tick++;

        for (Figure f : figures.values()) {
            Entity e = level.m_8791_(f.id);
            // Bodies that are not loaded, or not mobs, are skipped, but their figures are kept.
            if (!(e instanceof Mob body)) continue;
            // Figures the caller reports as away are neither held in place nor synced on this
            // tick.
            if (away.test(f.id)) continue;
            keep(body);
            move(level, f, body, visitors);
            sync(level, f, body);
        }

        tickCrownAndCandle(level, visitors, ctxFor);
        tickSeats(level);
        tickBanter(level, visitors, ctxFor);
        flushBubbles(level);
    }

    /** Keep every figure still, harmless and unhurt. */
    private static void keep(Mob body) {
        body.m_20331_(true);
        body.m_21557_(true);
        body.m_20242_(true);
        // These run every tick so outside effects, targets, fire and damage never persist on a
        // figure.
        body.m_6710_(null);
        body.m_21561_(false);
        body.m_20095_();
        if (!body.m_21220_().isEmpty()) body.m_21219_();
        if (body.m_21223_() < body.m_21233_()) body.m_21153_(body.m_21233_());
    }

    private void move(ServerLevel level, Figure f, Mob body, List<ServerPlayer> visitors) {
        // A figure in conversation or mid-walk never picks a new station, however long ago its
        // timer ran out.
        if (f.talkingTo == null && f.segments.isEmpty() && tick >= f.until) {
            chooseStation(level, f, body);
        }

        if (!f.segments.isEmpty()) {
            // Walking: advance along the segment, face travel, stamp the stand.
            Segment s = f.segments.peekFirst();
            s.age++;
            float t = Mth.m_14036_((float) s.age / s.ticks, 0f, 1f);
            Vec3 p = s.from.m_165921_(s.to, t);
            // 4t(1-t) peaks at 1 when t = 0.5, so arc is the peak height in blocks added above the
            // straight line.
            if (s.arc > 0) p = p.m_82520_(0, s.arc * 4.0 * t * (1 - t), 0); // a step up/down
            Vec3 dir = s.to.m_82546_(s.from);
            float faceYaw = s.face != null ? s.face
                    : dir.m_165925_() > 1.0e-4 ? (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_)) : f.yaw;
            // The yaw turns at most 18 degrees per tick toward the travel direction, so corners
            // bend instead of snapping.
            f.yaw = Mth.m_14148_(f.yaw, faceYaw, 18f);
            body.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            body.m_146922_(f.yaw);
            body.m_5618_(f.yaw);
            body.m_5616_(f.yaw);
            body.m_146926_(0f);
            f.pose = CourtPose.STAND; // upright while walking
            if (t >= 1f) {
                f.segments.removeFirst();
                // arrive() is only reached when the last segment finishes, so the pose, anchor and
                // timer change only on a completed walk.
                if (f.segments.isEmpty()) arrive(f, body);
            }
            return;
        }

        // At rest: hold the stand, then let the head do its small business.
        if (body.m_20182_().m_82557_(f.anchor) > 0.05 * 0.05) {
            body.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
        }
        body.m_20256_(Vec3.f_82478_);
        // Hold the body square to the station's yaw.
        body.m_5618_(f.yaw);
        body.m_146922_(f.yaw);

        ServerPlayer look = lookTarget(level, f, body, visitors);
        f.attending = look != null;
        if (look != null) {
            Vec3 eye = look.m_146892_();
            Vec3 delta = eye.m_82546_(body.m_146892_());
            float want = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
            // Seated figures turn their head less far, and never their body.
            float limit = f.pose.seated() ? 60f : 80f;
            if (f.talkingTo != null && !f.pose.seated()) {
                f.yaw = Mth.m_14148_(f.yaw, want, 10f);
                body.m_5618_(f.yaw);
                body.m_146922_(f.yaw);
            }
            float rel = Mth.m_14036_(Mth.m_14177_(want - f.yaw), -limit, limit);
            body.m_5616_(Mth.m_14148_(body.m_6080_(), f.yaw + rel, 9f));
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_,
                    Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
            // The pitch is clamped between -35 and 40 degrees and eases by 4 degrees per tick.
            body.m_146926_(Mth.m_14121_(body.m_146909_(), Mth.m_14036_(pitch, -35f, 40f), 4f));
        } else {
            body.m_5616_(Mth.m_14148_(body.m_6080_(), f.yaw, 3f));
            body.m_146926_(Mth.m_14121_(body.m_146909_(), 0f, 2f));
        }
    }

    private @Nullable ServerPlayer lookTarget(ServerLevel level, Figure f, Mob body, List<ServerPlayer> visitors) {
        if (f.talkingTo != null) {
            return level.m_7654_().m_6846_().m_11259_(f.talkingTo);
        }
        if (f.glanceAt != null && tick < f.glanceUntil) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(f.glanceAt);
            if (p != null) return p;
        }
        // Reclining or tending figures don't look around.
        if (f.pose.seat == CourtPose.Seat.RECLINE || f.pose == CourtPose.TEND) return null;
        ServerPlayer best = null;
        double bestD = LOOK_RANGE * LOOK_RANGE;
        for (ServerPlayer p : visitors) {
            double d = p.m_20280_(body);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void chooseStation(ServerLevel level, Figure f, Mob body) {
        // Weighted pick among this actor's stations, weighting down the one
        // they are at (nobody pingpongs around a bench).
        List<Station> candidates = new ArrayList<>();
        int total = 0;
        for (Station s : STATIONS) {
            if (s.actor != f.actor) continue;
            candidates.add(s);
            // The station the figure is at counts half its weight, but never less than 1, so
            // staying stays possible. Example: at king_step (weight 7), the total is 3 + 3 = 6, so
            // the chance of staying is one half.
            total += s == f.station ? Math.max(1, s.weight / 2) : s.weight;
        }
        // Math.max(1, total) keeps nextInt away from a zero bound. Every actor has at least one
        // station, so candidates.get(0) below always exists.
        int roll = level.m_213780_().m_188503_(Math.max(1, total));
        Station next = candidates.get(0);
        for (Station s : candidates) {
            int w = s == f.station ? Math.max(1, s.weight / 2) : s.weight;
            // Subtracting weights in the same order they were summed makes the roll land on
            // exactly one station. The default next is only used if the loop never breaks.
            if ((roll -= w) < 0) { next = s; break; }
        }
        // The linger time falls between minTicks and maxTicks, with the upper end excluded. The
        // max(1, ...) guards a station whose minTicks equals its maxTicks.
        int until = next.minTicks + level.m_213780_().m_188503_(Math.max(1, next.maxTicks - next.minTicks));
        if (next == f.station && f.anchor.m_82557_(world(next.seat)) < 0.04) {
            f.until = tick + until; // chose to stay; settle in
            return;
        }
        // The new station is committed only if a route exists. Otherwise f.station keeps the old
        // value, and the half weight applies to it again on the retry.
        if (!route(level, f, body.m_20182_(), next)) {
            f.until = tick + 200; // no way there; try again in a little
            return;
        }
        f.station = next;
        f.stationLength = until;
    }

    /** Plan a walk to a station: step down from the current seat, follow the
     *  floor route to the stand, then hop or step onto the seat. False if
     *  there is no way across the floor. */
    private boolean route(ServerLevel level, Figure f, Vec3 from, Station next) {
        Station prev = f.station;
        List<Segment> segs = new ArrayList<>();
        Vec3 cursor = from;

        // Stepping down only happens when the figure sits within 0.2 blocks of the previous seat
        // (0.04 is that distance squared) and the seat differs from the stand. A hop down lasts 12
        // ticks with an arc of 1.0; a plain step lasts 7 ticks.
        if (prev != null && world(prev.seat).m_82557_(cursor) < 0.04 && !prev.stand.equals(prev.seat)) {
            Vec3 down = world(prev.stand);
            segs.add(new Segment(cursor, down, prev.hop ? 12 : 7, prev.hop ? 1.0 : 0.0, null));
            cursor = down;
        }

        Vec3 standW = world(next.stand);
        // CourtNav works in court-relative x/z, so the world cursor is shifted back by center
        // before routing.
        List<double[]> path = CourtNav.route(floor(level),
                cursor.f_82479_ - center.m_123341_(), cursor.f_82481_ - center.m_123343_(),
                next.stand.f_82479_, next.stand.f_82481_);
        if (path.isEmpty()) return false;
        double groundY = center.m_123342_() + next.stand.f_82480_;
        for (int i = 0; i < path.size(); i++) {
            double[] wp = path.get(i);
            // Intermediate waypoints are held at the target stand's ground height, and the last
            // one snaps to the exact stand. Example: a leg 1.7 blocks long at 0.085 blocks per
            // tick lasts ceil(20) = 20 ticks; very short legs still take at least 4 ticks.
            Vec3 w = i == path.size() - 1 ? standW
                    : new Vec3(center.m_123341_() + wp[0], groundY, center.m_123343_() + wp[1]);
            int ticks = Math.max(4, (int) Math.ceil(cursor.m_82554_(w) / WALK_SPEED));
            segs.add(new Segment(cursor, w, ticks, 0, null));
            cursor = w;
        }

        Vec3 seatW = world(next.seat);
        if (!next.seat.equals(next.stand)) {
            // The final leg fixes the yaw to the station's yaw. A hop up lasts 16 ticks with a
            // 1.4-block arc. When the seat equals the stand, a 6-tick settle still runs, so
            // arrive() fires through the segment queue.
            segs.add(new Segment(cursor, seatW, next.hop ? 16 : 8, next.hop ? 1.4 : 0, next.yaw));
        } else {
            segs.add(new Segment(cursor, seatW, 6, 0, next.yaw));
        }

        f.segments.clear();
        f.segments.addAll(segs);
        return true;
    }

    private CourtNav.Floor floor(ServerLevel level) {
        // Which floor tiles a figure may stand on. Remapped every 600 ticks
        // so changes to the room are picked up without mapping per walk.
        if (floorMap == null || tick - floorMappedAt > 600) {
            int n = NAV_RADIUS * 2 + 1;
            boolean[][] map = new boolean[n][n];
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int x = -NAV_RADIUS; x <= NAV_RADIUS; x++) {
                for (int z = -NAV_RADIUS; z <= NAV_RADIUS; z++) {
                    p.m_122178_(center.m_123341_() + x, center.m_123342_(), center.m_123343_() + z);
                    map[x + NAV_RADIUS][z + NAV_RADIUS] =
                            level.m_46749_(p) && standable(level, p);
                }
            }
            floorMap = map;
            floorMappedAt = tick;
        }
        boolean[][] map = floorMap;
        // Coordinates outside the 44-block radius are reported as blocked instead of indexing past
        // the array.
        return (fx, fz) -> Math.abs(fx) <= NAV_RADIUS && Math.abs(fz) <= NAV_RADIUS
                && map[fx + NAV_RADIUS][fz + NAV_RADIUS];
    }

    @Nullable private boolean[][] floorMap;
    private int floorMappedAt;

    /** A figure may stand here: something solid below, and room for the
     *  body in this block and the one above. */
    private static boolean standable(ServerLevel level, BlockPos p) {
        BlockPos below = p.m_7495_();
        // The block below must have a non-empty collision shape for the tile to count as floor.
        if (level.m_8055_(below).m_60812_(level, below).m_83281_()) return false;
        return passable(level, p) && passable(level, p.m_7494_());
    }

    private static boolean passable(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        if (s.m_60795_()) return true;
        // Blocks in this tag count as passable before the general rule below applies.
        if (s.m_204336_(BlockTags.f_215838_)) return true;
        // Otherwise only replaceable, dry blocks without collision.
        return s.m_247087_() && s.m_60819_().m_76178_()
                && s.m_60812_(level, p).m_83281_() && !s.m_204336_(BlockTags.f_13076_);
    }

    private void arrive(Figure f, Mob body) {
        Station s = f.station;
        f.anchor = world(s.seat);
        f.yaw = s.yaw;
        f.pose = s.pose;
        f.until = tick + f.stationLength;
        body.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
        if (s.hop) {
            body.m_9236_().m_5594_(null, body.m_20183_(), SoundEvents.f_11951_,
                    SoundSource.NEUTRAL, 0.35f, 1.2f);
        }
    }

    private void sync(ServerLevel level, Figure f, Mob body) {
        long now = level.m_46467_();
        // A body that is not a CourtFigure still has its prop handled, but gets no court state.
        CourtState prev = body instanceof CourtFigure cf ? cf.courtState() : CourtState.NONE;
        CourtState next = prev.withPose(f.pose, now).withAttending(f.attending);
        if (f.gesture != CourtGesture.NONE) {
            next = next.withGesture(f.gesture, f.gestureSince);
            // The gesture is cleared once it has been copied into the state, so it is sent a
            // single time.
            f.gesture = CourtGesture.NONE; // one-shot
        }
        if (!next.equals(prev) && body instanceof CourtFigure cf) {
            cf.setCourtState(next);
        }

        ItemStack want = prop(f);
        // This compares references. prop() returns shared constants, so the mainhand is only
        // rewritten when the hands category changes.
        if (want != f.prop) {
            f.prop = want;
            if (f.arms != null) {
                body.m_8061_(EquipmentSlot.MAINHAND,
                        want != null ? want.m_41777_()
                                : f.arms.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.f_41583_).m_41777_());
            }
        }
    }

    private static final class Props {
        static final ItemStack POKER = new ItemStack(Items.f_42398_);
        static final ItemStack QUILL = new ItemStack(Items.f_42402_);
        static final ItemStack PEBBLE = new ItemStack(Items.f_42484_);
    }

    private static @Nullable ItemStack prop(Figure f) {
        return switch (f.pose.hands) {
            case POKE -> Props.POKER;
            case WRITE, MEND -> Props.QUILL;
            case TOSS -> Props.PEBBLE;
            // The king's hand stays empty; null gives the others back
            // their own mainhand.
            default -> f.actor == CourtActor.KING ? ItemStack.f_41583_ : null;
        };
    }

    // --- crown + candle -----------------------------------------------------

    private void tickCrownAndCandle(ServerLevel level, List<ServerPlayer> visitors,
                                    Function<ServerPlayer, CourtContext> ctxFor) {
        // The candle is checked once every 20 ticks.
        if (tick % 20 != 0) return;

        // The candle burns while any visitor's memory has the candle flag.
        boolean anyWears = visitors.stream().anyMatch(p -> ctxFor.apply(p).memory.flag("candle"));
        setCandle(level, anyWears);
    }

    public boolean candleLit() { return candleLit; }

    public void setCandle(ServerLevel level, boolean lit) {
        BlockPos pos = world(CANDLE);
        BlockState s = level.m_8055_(pos);
        // A missing candle block is replaced with a default candle before the lit state is
        // applied.
        if (!s.m_60713_(Blocks.f_152482_)) s = Blocks.f_152482_.m_49966_();
        // No block update is made when the block is already a candle in the wanted state. Only the
        // cached flag is synced.
        if (s.m_61143_(CandleBlock.f_152791_) == lit && level.m_8055_(pos).m_60713_(Blocks.f_152482_)) {
            candleLit = lit;
            return;
        }
        level.m_7731_(pos, s.m_61124_(CandleBlock.f_152791_, lit), 3);
        // The lighting sound plays only on a change from unlit to lit, as this director last knew
        // it.
        if (lit && !candleLit) {
            level.m_5594_(null, pos, SoundEvents.f_11942_, SoundSource.BLOCKS, 0.6f, 1.1f);
        }
        candleLit = lit;
    }

    // --- seats --------------------------------------------------------------

    /** The seat for a clicked block, if it is one. */
    public @Nullable Seat seatAt(BlockPos pos) {
        // The bySide seat is never returned here. It is reached only through kingSide().
        for (Seat s : SEATS) if (!s.bySide && world(s.block).equals(pos)) return s;
        return null;
    }

    /** The king's side bench. */
    public Seat kingSide() { return SEATS.get(SEATS.size() - 1); } // last in SEATS

    /** Sit a player down: an invisible marker stand at the seat, mounted.
     *  False if the seat is taken or the player is already riding
     *  something. */
    public boolean sit(ServerLevel level, ServerPlayer player, Seat seat) {
        // A seat counts as taken when any seated entry already holds that same Seat instance.
        if (player.m_20159_() || seated.values().stream().anyMatch(t -> t.seat == seat)) return false;
        ArmorStand chair = EntityType.f_20529_.m_20615_(level);
        if (chair == null) return false;
        Vec3 at = world(seat.at);
        chair.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, seat.yaw, 0f);
        chair.m_6842_(true);
        chair.m_20242_(true);
        chair.m_20331_(true);
        chair.m_20225_(true);
        tagCourtEntity(chair, false);
        chair.m_20049_("fantasyweapons_court");
        level.m_7967_(chair);
        player.m_7998_(chair, true);
        player.m_146922_(seat.yaw);
        player.m_5616_(seat.yaw);
        // The start tick is kept so seatedFor can count from it.
        seated.put(player.m_20148_(), new SeatTaken(seat, chair.m_20148_(), tick));
        return true;
    }

    public boolean isSeated(UUID player) { return seated.containsKey(player); }

    public @Nullable Seat seatOf(UUID player) {
        SeatTaken t = seated.get(player);
        return t == null ? null : t.seat;
    }

    /** How long they have been seated, in ticks. */
    public int seatedFor(UUID player) {
        SeatTaken t = seated.get(player);
        return t == null ? 0 : tick - t.since;
    }

    /** Forget anyone no longer sitting (dismounted, logged off) and remove their chair. */
    private void tickSeats(ServerLevel level) {
        seated.entrySet().removeIf(en -> {
            Entity chair = level.m_8791_(en.getValue().chair);
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(en.getKey());
            // An entry stays only while both the chair and the player exist and the player is
            // riding that exact chair.
            boolean still = chair != null && p != null && p.m_20202_() == chair;
            if (!still && chair != null) chair.m_146870_(); // a standing player's empty chair
            return !still;
        });
    }

    // --- banter -------------------------------------------------------------

    private void tickBanter(ServerLevel level, List<ServerPlayer> visitors,
                            Function<ServerPlayer, CourtContext> ctxFor) {
        // New banter waits until the cooldown has passed, every queued bubble has flushed, and at
        // least one visitor is present.
        if (tick < nextBanterAt || !bubbles.isEmpty() || visitors.isEmpty()) return; // a lull
        // Banter comes sooner while someone is seated.
        boolean audience = visitors.stream().anyMatch(p -> seated.containsKey(p.m_20148_()));
        // Banter comes back after 520 to 1119 ticks when someone is seated, and after 840 to 1439
        // ticks otherwise.
        nextBanterAt = tick + (audience ? 520 : 840) + level.m_213780_().m_188503_(600);

        // Conditions are checked against one random listener.
        ServerPlayer listener = visitors.get(level.m_213780_().m_188503_(visitors.size()));
        CourtContext ctx = ctxFor.apply(listener);

        List<CourtScript.Banter> pool = new ArrayList<>();
        for (CourtScript.Banter b : CourtScript.get().banter) {
            if (recentBanter.contains(b.id()) || !ctx.test(b.when())) continue;
            boolean ready = true;
            for (CourtActor a : b.who()) {
                Figure f = figures.get(a);
                LivingEntity body = entity(level, a);
                // Every speaker in the banter must be adopted, loaded, out of conversation, and
                // within 26 blocks of the listener (compared squared).
                if (f == null || body == null || f.talkingTo != null
                        || body.m_20280_(listener) > LISTEN_RANGE * LISTEN_RANGE) { ready = false; break; }
            }
            if (ready) pool.add(b);
        }
        if (pool.isEmpty()) return;
        CourtScript.Banter picked = pool.get(level.m_213780_().m_188503_(pool.size()));
        recentBanter.addLast(picked.id());
        // Remember recent picks so they don't repeat soon.
        int keep = Math.max(0, Math.min(Math.max(8, CourtScript.get().banter.size() / 2),
                CourtScript.get().banter.size() - 2));
        while (recentBanter.size() > keep) recentBanter.removeFirst();

        int at = 0;
        for (CourtScript.Beat b : picked.lines()) {
            if (b.actor() == null) continue; // beats without a speaker are skipped
            Component line = ctx.as(b.actor()).line(b.key(), b.args());
            at += say(b.actor(), line, false, at);
        }
    }

    private void flushBubbles(ServerLevel level) {
        // Bubbles are queued in order of their call but can have different delays. A later-due
        // bubble at the front holds back the ones behind it.
        while (!bubbles.isEmpty() && bubbles.peekFirst().at <= tick) {
            Scheduled s = bubbles.removeFirst();
            LivingEntity body = entity(level, s.actor);
            // A bubble whose speaker is not loaded is dropped, not delayed.
            if (body == null) continue;
            ModMessages.sendToAllAround(
                    new CourtBubblePacket(body.m_19879_(), s.text, s.actor.color, s.ticks, s.actions),
                    body.m_9236_().m_46472_(), body.m_20185_(), body.m_20186_(), body.m_20189_(), 30);
            // Speaking plays the talk gesture.
            gesture(level, s.actor, CourtGesture.TALK);
        }
    }

    /** Is anybody mid-sentence? */
    public boolean speaking() { return !bubbles.isEmpty(); }

    public void discardProps(ServerLevel level) {
        // This removes every tagged entity within 40 blocks of the centre, including the crown and
        // the chairs.
        for (Entity e : level.m_6249_((Entity) null, new AABB(center).m_82400_(40),
                en -> en.m_19880_().contains("fantasyweapons_court"))) {
            e.m_146870_();
        }
        seated.clear(); // their chairs went with the props
    }

    public UUID courtId() { return courtId; }

    // ======================================================================
    // Operator tools for tuning the court. Not for players.
    // ======================================================================

    /** Put a courtier at a station at once, without walking. */
    public void forceStation(ServerLevel level, CourtActor actor, String stationId) {
        Figure f = figures.get(actor);
        LivingEntity body = entity(level, actor);
        Station s = STATIONS.stream().filter(x -> x.id.equals(stationId)).findFirst().orElse(null);
        if (f == null || body == null || s == null) return;
        f.segments.clear();
        f.station = s;
        // A stay of 12000 ticks holds the station long enough for tuning.
        f.stationLength = 12000; // stand here until told otherwise
        arriveNow(f, body);
    }

    /** Walk there like a courtier would (tuning, and "watch it walk"). */
    public void previewWalk(ServerLevel level, CourtActor actor, String stationId) {
        Figure f = figures.get(actor);
        LivingEntity body = entity(level, actor);
        Station s = STATIONS.stream().filter(x -> x.id.equals(stationId)).findFirst().orElse(null);
        if (f == null || body == null || s == null) return;
        if (route(level, f, body.m_20182_(), s)) {
            f.station = s;
            f.stationLength = 12000;
        }
    }

    /** The floor as a courtier reads it, with the bench -> alcove walk drawn
     *  over it. Also checks every route between an actor's stations for
     *  legs that pass through blocked tiles. */
    public String routeReport(ServerLevel level) {
        CourtNav.Floor floor = floor(level);
        StringBuilder out = new StringBuilder(
                "court floor ('#' blocked, '.' open, '*' Moon Court bench -> alcove):\n");
        // Draw the bench -> alcove route on the map.
        Set<Long> demo = new HashSet<>();
        Station from = STATIONS.stream().filter(s -> s.id.equals("moon_bench")).findFirst().orElseThrow();
        Station to = STATIONS.stream().filter(s -> s.id.equals("moon_alcove")).findFirst().orElseThrow();
        double px = from.stand.f_82479_, pz = from.stand.f_82481_;
        for (double[] wp : CourtNav.route(floor, px, pz, to.stand.f_82479_, to.stand.f_82481_)) {
            // The route is sampled every 0.2 blocks to mark the tiles it crosses. x and z are
            // packed into one long, with z masked so negative values don't overwrite the x bits.
            int steps = (int) Math.ceil(Math.hypot(wp[0] - px, wp[1] - pz) / 0.2);
            for (int i = 0; i <= steps; i++) {
                int gx = (int) Math.floor(px + (wp[0] - px) * i / Math.max(1, steps));
                int gz = (int) Math.floor(pz + (wp[1] - pz) * i / Math.max(1, steps));
                demo.add(((long) gx << 32) | (gz & 0xffffffffL));
            }
            px = wp[0];
            pz = wp[1];
        }
        for (int z = -14; z <= 18; z++) {
            for (int x = -20; x <= 20; x++) {
                boolean onRoute = demo.contains(((long) x << 32) | (z & 0xffffffffL));
                out.append(onRoute ? '*' : floor.walkable(x, z) ? '.' : '#');
            }
            out.append('\n');
        }
        // Pairwise check: no leg of a route may pass through a blocked tile.
        int checked = 0, bad = 0;
        for (Station a : STATIONS) for (Station b : STATIONS) {
            // Pairs that share a stand, such as the fox pillar poses, are skipped, since there is
            // no walk between them.
            if (a == b || a.actor != b.actor || a.stand.equals(b.stand)) continue;
            checked++;
            List<double[]> path = CourtNav.route(floor, a.stand.f_82479_, a.stand.f_82481_,
                    b.stand.f_82479_, b.stand.f_82481_);
            String defect = path.isEmpty() ? "no way" : null;
            double lx = a.stand.f_82479_, lz = a.stand.f_82481_;
            for (int i = 0; defect == null && i < path.size(); i++) {
                double[] wp = path.get(i);
                // Legs are sampled every 0.05 blocks, so even a corner cut through a tile is
                // caught.
                int steps = (int) Math.ceil(Math.hypot(wp[0] - lx, wp[1] - lz) / 0.05);
                for (int s = 0; s <= steps; s++) {
                    double x = lx + (wp[0] - lx) * s / Math.max(1, steps);
                    double z = lz + (wp[1] - lz) * s / Math.max(1, steps);
                    // The start and end of a route may lie in a blocked tile.
                    boolean legitimate = (i == 0 && Math.hypot(x - a.stand.f_82479_, z - a.stand.f_82481_) < 0.6)
                            || (i == path.size() - 1 && Math.hypot(x - b.stand.f_82479_, z - b.stand.f_82481_) < 0.6);
                    if (!legitimate && !floor.walkable((int) Math.floor(x), (int) Math.floor(z))) {
                        defect = String.format("through a block at %.1f, %.1f", x, z);
                        break;
                    }
                }
                lx = wp[0];
                lz = wp[1];
            }
            if (defect != null) {
                bad++;
                out.append("  ").append(a.id).append(" -> ").append(b.id).append(": ").append(defect).append('\n');
            }
        }
        return out.append("routes checked: ").append(checked).append(", bad: ").append(bad).toString();
    }

    private void arriveNow(Figure f, LivingEntity body) {
        Station s = f.station;
        f.anchor = world(s.seat);
        f.yaw = s.yaw;
        f.pose = s.pose;
        f.until = tick + f.stationLength;
        body.m_6034_(f.anchor.f_82479_, f.anchor.f_82480_, f.anchor.f_82481_);
    }

    /** Speak a whole banter right now (tuning). The selection rules are
     *  skipped. */
    public void playBanter(String id, CourtContext ctx) {
        for (CourtScript.Banter b : CourtScript.get().banter) {
            if (!b.id().equals(id)) continue;
            int at = 0;
            for (CourtScript.Beat beat : b.lines()) {
                if (beat.actor() == null) continue;
                at += say(beat.actor(), ctx.as(beat.actor()).line(beat.key(), beat.args()), false, at);
            }
        }
    }

    // --- small types ---------------------------------------------------------

    private static final class Figure {
        final CourtActor actor;
        final UUID id;
        Station station;          // the stand it is at, or walking to
        int stationLength;        // …and how long to hold it once there
        int until;                // tick when it next considers leaving
        Vec3 anchor = Vec3.f_82478_;  // where it stands at rest
        float yaw;
        CourtPose pose = CourtPose.STAND;
        final Deque<Segment> segments = new ArrayDeque<>();
        @Nullable UUID talkingTo;
        boolean resume;           // re-walk after the conversation ends
        @Nullable UUID glanceAt;  // a momentary gaze
        int glanceUntil;
        boolean attending;        // looking at someone (set per tick)
        CourtGesture gesture = CourtGesture.NONE;   // one-shot gesture
        long gestureSince;
        EnumMap<EquipmentSlot, ItemStack> arms; // the equipment they were adopted with
        @Nullable ItemStack prop;               // what is in the mainhand now

        Figure(CourtActor actor, UUID id) { this.actor = actor; this.id = id; }
    }

    private static final class Segment {
        final Vec3 from, to;
        final int ticks;
        final double arc;      // one small bounce over the walk (step up/down)
        final @Nullable Float face; // fixed yaw (station end), else face travel
        int age;

        Segment(Vec3 from, Vec3 to, int ticks, double arc, @Nullable Float face) {
            this.from = from;
            this.to = to;
            this.ticks = ticks;
            this.arc = arc;
            this.face = face;
        }
    }

    private record Scheduled(CourtActor actor, Component text, boolean actions, int at, int ticks) {}
    private record SeatTaken(Seat seat, UUID chair, int since) {}

    /** Make a stand an invisible, gravity-free marker through its save data. */
    private static void tagCourtEntity(ArmorStand stand, boolean small) {
        CompoundTag tag = new CompoundTag();
        // The stand's own save data is read out, has these flags set, and is loaded back in, so
        // its other fields stay as they were.
        stand.m_7380_(tag);
        tag.m_128379_("Marker", true);
        tag.m_128379_("Small", small);
        tag.m_128379_("Invisible", true);
        tag.m_128379_("NoGravity", true);
        stand.m_7378_(tag);
    }
}
