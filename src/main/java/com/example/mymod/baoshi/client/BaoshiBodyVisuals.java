/*
 * Plays client-side sounds and particles for each nearby player's Baoshi body and exposes
 * per-player animation state to the renderers. At the end of each client tick it reads every
 * player's synced phase into a Cue in CUES. A phase change starts an entry or exit show, advance
 * steps both show timelines and fires effects as their ages cross the marks, and ambient adds
 * motes while the body is manifested. armorHidden and holdStill read the same CUES map to hide
 * armor and to freeze local movement input. A cue is pruned once its body and shows have ended or
 * its player is no longer visited.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiBodyVisuals {
    /**
     * Tick marks on the entry and exit timelines. Crossing a mark fires its sound or effect, and
     * the two SHOW values are the last ages before a timeline switches off.
     */
    static final int RISE = 30;
    static final int BLOOM = 48;
    static final int ENTRY_SHOW = 86;
    static final int EXIT_SHOW = 78;
    static final int BEAT_ONE = 36;
    static final int BEAT_TWO = 42;
    /**
     * Armor hides two ticks after the second beat (age 44) and returns two ticks after the exit
     * bloom (age 50). armorHidden compares show ages against these two values.
     */
    static final int ARMOR_DISSOLVE_AGE = BEAT_TWO + 2;
    static final int ARMOR_RETURN_AGE = BLOOM + 2;

    /**
     * Phases are held as enum ordinals so they compare directly with the packet's int phase. Phase
     * 0 is treated as no body.
     */
    private static final int ENTERING = BaoshiBodyState.Phase.ENTERING.ordinal();
    private static final int MANIFESTED = BaoshiBodyState.Phase.MANIFESTED.ordinal();
    private static final int COLLAPSING = BaoshiBodyState.Phase.COLLAPSING.ordinal();
    private static final int RETURNING = BaoshiBodyState.Phase.RETURNING.ordinal();

    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.93F, 0.79F, 0.52F), 0.8F);
    private static final DustParticleOptions PALE = new DustParticleOptions(new Vector3f(0.86F, 0.95F, 0.91F), 0.7F);
    private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(0.88F, 0.47F, 0.30F), 0.85F);

    /**
     * Keyed by player UUID. An entry lives from the first non-zero phase until its phase is 0 and
     * both shows have finished, or until its player is no longer visited by the tick loop.
     */
    private static final Map<UUID, Cue> CUES = new HashMap<>();

    /** One player's current phase, animation ages, ground anchor and health. */
    static final class Cue {
        int phase;
        int age;
        /**
         * -1 means that show is not running. Any other value is the number of ticks since the show
         * began.
         */
        int entryAge = -1;
        int exitAge = -1;
        /**
         * Ground point captured when a show begins. riseMote circles it, so the entry motes stay
         * put even if the player moves.
         */
        Vec3 anchor;
        float health = BaoshiBodyState.FORM_MAX_HEALTH;

        Cue(int phase) {
            this.phase = phase;
        }

        /** Floating phases: movement input must not slide the body. */
        boolean floating() {
            return phase == ENTERING || phase == COLLAPSING || phase == RETURNING;
        }
    }

    private BaoshiBodyVisuals() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Without both a level and a local player there is nothing to animate, and clearing here
        // discards cues from a previous world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            CUES.clear();
            return;
        }

        // Cues do not advance while the game is paused.
        if (mc.m_91104_()) {
            return;
        }

        // Collects the id of every processed player, so that cues for anyone not visited this tick
        // can be pruned after the loop.
        Set<UUID> seen = new HashSet<>();
        for (Player player : mc.f_91073_.m_6907_()) {
            // Players past the 96*96 cutoff are skipped and never reach seen, so their cue is
            // removed after the loop.
            if (player.m_20280_(mc.f_91074_) > 96.0D * 96.0D) {
                continue;
            }

            UUID id = player.m_20148_();
            seen.add(id);

            BaoshiSyncPacket state = BaoshiSyncPacket.clientState(id);
            // Phase 0: no body.
            int phase = state == null ? 0 : state.phase();

            Cue cue = CUES.get(id);
            // A first sighting in ENTERING or in an exit phase starts that show at once. A player
            // first seen MANIFESTED gets a cue with no show running.
            if (cue == null) {
                if (phase == 0) {
                    continue;
                }
                cue = new Cue(phase);
                CUES.put(id, cue);
                if (phase == ENTERING) {
                    beginEntry(mc.f_91073_, player, cue);
                } else if (phase == COLLAPSING || phase == RETURNING) {
                    beginExit(mc.f_91073_, player, cue);
                }
            } else if (cue.phase != phase && !(cue.phase == COLLAPSING && phase == RETURNING)) {
                cue.phase = phase;
                cue.age = 0;
                if (phase == ENTERING) {
                    beginEntry(mc.f_91073_, player, cue);
                } else if (phase == COLLAPSING || phase == RETURNING) {
                    beginExit(mc.f_91073_, player, cue);
                } else if (phase == 0 && cue.exitAge < 0) {
                    // The body ended without an exit phase: jump straight to the exit bloom.
                    cue.anchor = ground(mc.f_91073_, player.m_20182_());
                    // Starting at BLOOM skips the beats. advance then steps 48 to 49 without
                    // crossing BLOOM again, so the bloom plays once, the ember trail (ages up to
                    // 30) is skipped, and the show ends after age 78, about 31 ticks later.
                    cue.exitAge = BLOOM;
                    onExitBloom(mc.f_91073_, player);
                }
            }

            // Health is updated only while a synced state exists, so a cue keeps its last value
            // after the body ends.
            if (state != null) {
                cue.health = state.health();
            }

            // advance runs on the same tick a show begins, so a new show's first visible age is 1.
            advance(mc.f_91073_, player, cue);
            ambient(mc, player, cue);

            // The cap keeps age from growing without bound while a phase lasts.
            cue.age = Math.min(cue.age + 1, 1_000);
            // Removal waits until both shows have run out, so the exit effects still finish after
            // the phase drops to 0.
            if (cue.phase == 0 && cue.entryAge < 0 && cue.exitAge < 0) {
                CUES.remove(id);
            }
        }

        // Drop cues of players that are no longer nearby.
        CUES.keySet().removeIf(id -> !seen.contains(id));
    }

    /**
     * Starting an entry cancels any running exit show and re-anchors at the current ground.
     */
    private static void beginEntry(ClientLevel level, Player player, Cue cue) {
        cue.entryAge = 0;
        cue.exitAge = -1;
        cue.anchor = ground(level, player.m_20182_());
        onEnter(level, player);
    }

    /**
     * Mirror of beginEntry for the exit show: it cancels any running entry show.
     */
    private static void beginExit(ClientLevel level, Player player, Cue cue) {
        cue.exitAge = 0;
        cue.entryAge = -1;
        cue.anchor = ground(level, player.m_20182_());
        onCollapse(level, player);
    }

    /**
     * Advances each running show by one tick. crossed fires each mark on the tick the age first
     * reaches it. Entry example: age 29 to 30 plays the rise sound, 35 to 36 and 41 to 42 play the
     * beats, 43 to 44 dissolves, and 47 to 48 seals.
     */
    private static void advance(ClientLevel level, Player player, Cue cue) {
        if (cue.entryAge >= 0) {
            int next = cue.entryAge + 1;
            if (crossed(cue.entryAge, next, RISE)) {
                sound(level, player, SoundEvents.f_12376_, 0.40F, 1.10F);
            }
            if (crossed(cue.entryAge, next, BEAT_ONE) || crossed(cue.entryAge, next, BEAT_TWO)) {
                sound(level, player, SoundEvents.f_215762_, 0.70F, 0.85F);
            }
            if (crossed(cue.entryAge, next, ARMOR_DISSOLVE_AGE)) {
                onDissolve(level, player);
            }
            if (crossed(cue.entryAge, next, BLOOM)) {
                onSeal(level, player);
            }
            // Motes fly upward from the anchor as the body is drawn in.
            if (next <= RISE && next % 2 == 0) {
                // Even ages 2 through 30 give 15 motes.
                riseMote(level, cue, next);
            }
            // The show switches off when next reaches 87, so entryAge runs through 0..86.
            cue.entryAge = next > ENTRY_SHOW ? -1 : next;
        }

        if (cue.exitAge >= 0) {
            int next = cue.exitAge + 1;
            if (crossed(cue.exitAge, next, BEAT_ONE) || crossed(cue.exitAge, next, BEAT_TWO)) {
                sound(level, player, SoundEvents.f_215762_, 0.80F, 0.62F);
            }
            if (crossed(cue.exitAge, next, BLOOM)) {
                onExitBloom(level, player);
            }
            if (next <= RISE && next % 2 == 0) {
                // Embers fall on even ages up to 30, 15 in all.
                fallingEmber(level, player, next);
            }
            cue.exitAge = next > EXIT_SHOW ? -1 : next;
        }
    }

    private static boolean crossed(int from, int to, int mark) {
        // True only when the step reaches mark from below. For example, (47, 48, 48) is true but
        // (48, 49, 48) is false, so a show that starts at a mark does not refire it.
        return from < mark && to >= mark;
    }

    /** Render-side read of one player's cue. */
    static Cue cue(UUID id) {
        return CUES.get(id);
    }

    /** Every live cue, for the renderer layer. */
    static Iterable<Map.Entry<UUID, Cue>> cues() {
        // Returns a view backed by CUES, not a snapshot, so it reflects later changes made by
        // tick.
        return CUES.entrySet();
    }

    /** Armor is hidden from the dissolve during entry until shortly after the exit bloom. */
    public static boolean armorHidden(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return false;
        }
        Cue cue = CUES.get(entity.m_20148_());
        if (cue == null) {
            // With no cue, for example for a player outside the tick loop's cutoff, this falls
            // back to the synced active flag.
            return BaoshiSyncPacket.clientActive(entity.m_20148_());
        }
        // A running exit show decides first: armor stays hidden until exit age 50, even after the
        // phase has gone to 0.
        if (cue.exitAge >= 0) {
            return cue.exitAge < ARMOR_RETURN_AGE;
        }
        if (cue.phase == 0) {
            return false;
        }
        if (cue.phase == ENTERING) {
            // During entry, armor hides from age 44, the same tick onDissolve fires, so the
            // particles cover the change.
            return cue.entryAge >= ARMOR_DISSOLVE_AGE;
        }
        // Reached for MANIFESTED, or for an exit phase whose show has ended.
        return true;
    }

    /** A body that rose off the ground must not slide around the way walk input would move it. */
    @SubscribeEvent
    public static void holdStill(MovementInputUpdateEvent event) {
        Cue cue = CUES.get(event.getEntity().m_20148_());
        // Only the local player's input is changed, and only in floating phases.
        if (event.getEntity() != Minecraft.m_91087_().f_91074_ || cue == null || !cue.floating()) {
            return;
        }
        Input input = event.getInput();
        // Clears both float impulses and all six boolean flags, so no key moves the body this
        // tick.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /** The top of the first solid block up to four blocks below the feet, or the feet themselves. */
    static Vec3 ground(ClientLevel level, Vec3 feet) {
        // Probes five block positions: the block just below the feet, then four more below it.
        for (int step = 0; step <= 4; step++) {
            // The 0.01 offset makes step 0 probe the block the feet rest on. With feet at y 64.0
            // it checks block 63, whose full-block top of 64.0 passes the test and becomes the
            // anchor.
            BlockPos pos = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ - 0.01D - step, feet.f_82481_);
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }
            double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // A shape reaching above the feet is ignored and the search continues lower.
            if (top <= feet.f_82480_ + 0.01D) {
                return new Vec3(feet.f_82479_, top, feet.f_82481_);
            }
        }
        // Nothing qualifying was found within range, such as in mid-air, so the anchor is the
        // feet.
        return feet;
    }

    private static void onEnter(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_11739_, 0.55F, 0.62F);
        sound(level, player, SoundEvents.f_276532_, 0.70F, 0.60F);
    }

    /** Portal particles spiral up the body as the armor dissolves. */
    private static void onDissolve(ClientLevel level, Player player) {
        for (int i = 0; i < 14; i++) {
            // Fourteen particles stepped by a fixed angle on a 0.3 ring climb in fourteenths of
            // m_20206_ above a 0.2 offset, each pushed slightly outward.
            double angle = i * 2.39996D;
            level.m_7106_(ParticleTypes.f_123810_,
                    player.m_20185_() + Math.cos(angle) * 0.30D,
                    player.m_20186_() + 0.20D + i / 14.0D * player.m_20206_(),
                    player.m_20189_() + Math.sin(angle) * 0.30D,
                    Math.cos(angle) * 0.03D, 0.02D, Math.sin(angle) * 0.03D);
        }
    }

    /** Sounds and the gold-and-pale flare of the body sealing at the chest. */
    private static void onSeal(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_11699_, 0.95F, 0.52F);
        sound(level, player, SoundEvents.f_11700_, 0.55F, 0.86F);
        sound(level, player, SoundEvents.f_11736_, 0.45F, 1.35F);
        sound(level, player, SoundEvents.f_144050_, 0.55F, 1.20F);

        // 0.56 of m_20206_ above the base serves as chest height here and in the other chest
        // effects.
        double chestY = player.m_20186_() + player.m_20206_() * 0.56D;
        for (int i = 0; i < 32; i++) {
            double angle = i * Math.PI * 2.0D / 32.0D;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            // 32 particles sit evenly around a 0.6 ring and fly outward at 0.26. Every fourth one
            // (8 in all) is pale and the rest are gold.
            DustParticleOptions color = i % 4 == 0 ? PALE : GOLD;
            level.m_7106_(color, player.m_20185_() + dx * 0.60D, chestY + Math.sin(i * 2.4D) * 0.30D,
                    player.m_20189_() + dz * 0.60D, dx * 0.26D, 0.03D + Math.cos(i * 1.7D) * 0.03D, dz * 0.26D);
        }
    }

    private static void onCollapse(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_12377_.m_203334_(), 0.75F, 0.66F);
        sound(level, player, SoundEvents.f_11983_, 0.55F, 0.55F);
        sound(level, player, SoundEvents.f_215772_, 0.40F, 1.45F);

        double chestY = player.m_20186_() + player.m_20206_() * 0.56D;
        // Twenty embers on a 0.75 ring, each moving outward and down.
        for (int i = 0; i < 20; i++) {
            double angle = i * 2.39996D;
            level.m_7106_(EMBER, player.m_20185_() + Math.cos(angle) * 0.75D, chestY + Math.sin(angle * 3.0D) * 0.20D,
                    player.m_20189_() + Math.sin(angle) * 0.75D, Math.cos(angle) * 0.05D, -0.04D, Math.sin(angle) * 0.05D);
        }
    }

    private static void onExitBloom(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_215771_, 0.50F, 1.30F);
        sound(level, player, SoundEvents.f_11699_, 0.80F, 0.92F);
        sound(level, player, SoundEvents.f_144050_, 0.70F, 0.80F);

        double chestY = player.m_20186_() + player.m_20206_() * 0.56D;
        // One burst at the chest centre, then a ring of 36 split 12 each across portal, gold and
        // pale, flying outward at 0.42.
        level.m_7106_(ParticleTypes.f_123747_, player.m_20185_(), chestY, player.m_20189_(), 0.0D, 0.0D, 0.0D);

        for (int i = 0; i < 36; i++) {
            double angle = i * Math.PI * 2.0D / 36.0D;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            ParticleOptions mote = i % 3 == 0 ? ParticleTypes.f_123810_ : i % 3 == 1 ? GOLD : PALE;
            level.m_7106_(mote, player.m_20185_() + dx * 0.30D, chestY, player.m_20189_() + dz * 0.30D,
                    dx * 0.42D, 0.015D, dz * 0.42D);
        }
    }

    private static void riseMote(ClientLevel level, Cue cue, int age) {
        // Without an anchor there is no point to circle.
        if (cue.anchor == null) {
            return;
        }
        double angle = age * 1.37D;
        double radius = 1.9D;
        // Ages that are multiples of 6 (6, 12 … 30) are pale, which is 5 of the 15 entry motes.
        // Each sits on a 1.9 ring just above the anchor and rises at 0.06.
        level.m_7106_(age % 6 == 0 ? PALE : GOLD,
                cue.anchor.f_82479_ + Math.cos(angle) * radius, cue.anchor.f_82480_ + 0.10D,
                cue.anchor.f_82481_ + Math.sin(angle) * radius, 0.0D, 0.06D, 0.0D);
    }

    private static void fallingEmber(ClientLevel level, Player player, int age) {
        // Placed halfway up and falling. Unlike riseMote, it follows the player instead of the
        // anchor.
        double angle = age * 2.1D;
        level.m_7106_(EMBER, player.m_20185_() + Math.cos(angle) * 0.80D,
                player.m_20186_() + player.m_20206_() * 0.50D,
                player.m_20189_() + Math.sin(angle) * 0.80D, 0.0D, -0.05D, 0.0D);
    }

    /** The manifested body's motes: gold and pale normally, falling embers at low health. */
    private static void ambient(Minecraft mc, Player player, Cue cue) {
        // Emits every fourth tick and only while MANIFESTED.
        if (cue.phase != MANIFESTED || player.m_20145_() || player.f_19797_ % 4 != 0) {
            return;
        }
        // No motes around the local player in first person.
        if (player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        double angle = player.f_19797_ * 0.61D;
        double radius = 0.74D;
        // At health 27 or below the motes become embers drifting down. Otherwise every third mote
        // (ticks that are multiples of 12) is pale and rises.
        boolean low = cue.health <= 27.0F;
        mc.f_91073_.m_7106_(low ? EMBER : player.f_19797_ % 12 == 0 ? PALE : GOLD,
                player.m_20185_() + Math.cos(angle) * radius, player.m_20186_() + player.m_20206_() * 0.56D,
                player.m_20189_() + Math.sin(angle) * radius, 0.0D, low ? -0.01D : 0.025D, 0.0D);
    }

    private static void sound(ClientLevel level, Player player, SoundEvent sound, float volume, float pitch) {
        // Every effect sound is played at the player's position in the PLAYERS category.
        level.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS,
                volume, pitch, false);
    }

    public static void reset() {
        // Called by BaoshiClientLifecycle on both login and logout.
        CUES.clear();
    }
}
