package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.BellHaste;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Drives the Gentleman boss within one occupied arena. One instance per slot; it
 * advances the {@link GentlemanRun} state machine and reconciles the world to it:
 * summoning/dismissing the knight, performing his spectacles, placing his hall,
 * repelling pursuit, and fielding successive waves and besiegers.
 */
final class GentlemanEncounter {

  /** Flowers-bloom sweep radius per tick, ~40 blocks over the 22-tick vigil. */
  static final double BLOOM_SPEED = 1.8;
  /** Ticks the purge takes to sweep out (see {@link #tick}'s RESPONSE case). */
  static final int BLOOM_SWEEP_TICKS = 22;

  /** The active-grace slow, keyed so it can be renewed each tick. */
  private static final UUID GRACE_SLOW_ID =
      UUID.fromString("5b0f2a3e-7c1d-4e8a-9f6b-2d4c8e1a7f30");

  /** Another slow on the same speed attribute; the grace accounts for it. */
  private static final UUID CONQUEST_SLOW_ID =
      UUID.fromString("e1f2a3b4-c5d6-4789-abcd-555555555555");

  private static final double CONQUEST_SLOW = 0.25;

  /** Rose-petal red. */
  private static final DustParticleOptions ROSE_PETAL =
      new DustParticleOptions(new Vector3f(0.78f, 0.08f, 0.16f), 1.4f);
  /** Bell haste runs red. */
  private static final DustParticleOptions BELL_DUST =
      new DustParticleOptions(new Vector3f(0.85f, 0.25f, 0.20f), 1.0f);
  /** The Grace aura itself is gold. */
  private static final DustParticleOptions GRACE_DUST =
      new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.45f), 0.9f);

  /** Ticks into the response before the repelled besiegers are frozen. */
  static final int REPEL_SETTLE = 16;
  /** Pursuers standing this close are lifted by the blessing. */
  static final double REPEL_RADIUS = 18.0;

  private final GentlemanRun run;
  private final int slot;
  private final GentlemanWaves waves;

  /** Living besiegers of the active defence wave. */
  private final Set<UUID> enemies = new HashSet<>();
  /** Living bound veterans. */
  private final Set<UUID> elites = new HashSet<>();
  /** Rig specials each hold their own cap, counted by kind. */
  private final EnumMap<GentlemanWaves.Special, Set<UUID>> specials = new EnumMap<>(GentlemanWaves.Special.class);
  private UUID knight;
  /** The steed's id, once one has been spawned. */
  private UUID steed;
  /** How many summons have been spent this run (one per 25% of HP lost). */
  private int charges;
  private boolean saluted;
  private boolean blessed;
  /** Radius the hall is known to cover, so rebuilding bands only the new ring. */
  private double hall = -1.0;
  /** Current sea edge around the arena. */
  private double drowned = 42.44;
  /** Set once the half-health line has played. */
  private boolean spurred;
  /** The aura trial currently running, if any. */
  private GentlemanTrial trial;
  /** Trials opened so far; gates the next threshold. */
  private int trials;
  /** Statues still standing, so an un-broken one does not outlive the fight. */
  private final Set<UUID> statues = new HashSet<>();

  private GentlemanRun.Phase entered;
  /** Game time the current phase began; every in-phase clock counts from here. */
  private long phaseStart;
  /** Pending test jump of the phase clock; negative when none is pending. */
  private long previewElapsed = -1L;
  /** Set once the farewell has played, so it cannot end twice. */
  private boolean finished;

  GentlemanEncounter(GentlemanRun run, int slot) {
    this.run = run;
    this.slot = slot;
    this.waves = new GentlemanWaves(run.id().getLeastSignificantBits());
  }

  UUID knightId() {
    return knight;
  }

  long phaseStart() {
    return phaseStart;
  }

  /** Length of the current phase, or 0 for phases without a fixed length. */
  int phaseTicks() {
    return switch (run.phase()) {
      case STAGING -> GentlemanRules.STAGING_TICKS;
      case DEFENSE -> GentlemanRules.DEFENSE_TICKS;
      case RESPONSE -> GentlemanRules.RESPONSE_TICKS;
      case VICTORY -> GentlemanRules.FINALE_TICKS;
      default -> 0;
    };
  }

  /** True outside VICTORY, and in VICTORY once the farewell has played. */
  boolean finished() {
    return run.phase() != GentlemanRun.Phase.VICTORY || finished;
  }

  void tick(ServerLevel level, long now, int players) {
    if (run.phase() != entered) {
      enter(level, now, run.phase());
    }
    long clock = now - phaseStart;

    // The authored cues fire off the phase clock.
    for (GentlemanLines.Cue cue : GentlemanLines.TIMELINE) {
      if (cue.phase() != run.phase() || cue.tick() != clock) continue;
      GentlemanManager.say(run.id(), cue.id(), cue.narration(), cue.stay());
    }
    // A pending test jump shifts the phase clock, and the knight's stance with it.
    if (previewElapsed >= 0) {
      // The shift is chosen so that now - phaseStart equals previewElapsed afterwards; e.g. 50
      // ticks into the phase with a jump to 300 gives shift 250, phaseStart moves back 250 and the
      // stance clock is rewound by the same 250.
      long shift = previewElapsed - (now - phaseStart);
      phaseStart -= shift;
      long rewind = shift;
      knight(level).ifPresent(k -> k.rewindStance(rewind));
      previewElapsed = -1L;
    }
    DungeonMeteorFallAbility.tickContext(run.id());
    // Read again after the preview shift, because clock above still holds the value from before
    // the jump; cues fire off that earlier value, and the switch works from this one.
    long t = now - phaseStart;
    switch (run.phase()) {
      case STAGING -> { if (t >= GentlemanRules.STAGING_TICKS) run.advance(); }
      case DEFENSE -> {
        // The contest is decided by the knight's survival, whatever else happens.
        if (!(level.m_8791_(knight) instanceof GentlemanKnightEntity k && k.m_6084_())) {
          run.fail();
          return;
        }
        // Dead or unloaded besiegers are dropped once a second, so the caps below count only
        // living mobs between these sweeps.
        if (now % 20L == 0L) {
          enemies.removeIf(id -> !(level.m_8791_(id) instanceof net.minecraft.world.entity.Mob m && m.m_6084_()));
          elites.removeIf(id -> !(level.m_8791_(id) instanceof net.minecraft.world.entity.Mob m && m.m_6084_()));
          specials.values().forEach(set -> set.removeIf(
              id -> !(level.m_8791_(id) instanceof net.minecraft.world.entity.Mob m && m.m_6084_())));
        }
        if (now % 5L == 0L) grace(level, k, t, now);
        // Runs every tick, but only sends a steed when a new quarter of health has been lost and
        // no steed is alive.
        steedWatch(level, k);
        // The count of living enemies is passed in so the wave tops up toward its cap instead of
        // stacking.
        spawn(level, waves.due(t, enemies.size(), players), t);
        if (waves.eliteDue(t, elites.size(), players)) spawnElite(level, now);
        // A surge is due at some marks of the defence clock.
        int surge = GentlemanWaves.surgeAt(t);
        // surgeAt returns a negative value on ticks that carry no surge, and only the sign is
        // checked.
        if (surge >= 0) surge(level, t, players);
        // Conquest: from 1400 ticks on, the sea follows the grace inward.
        if (t >= GentlemanRules.DROWN_FROM && t % 10L == 0L) drown(level, t);
        // The rig wave: each kind capped on its own count.
        for (GentlemanWaves.Special kind : GentlemanWaves.Special.values()) {
          // The set is created on first use, so a kind that has never spawned still counts as zero
          // alive.
          Set<UUID> alive = specials.computeIfAbsent(kind, unused -> new HashSet<>());
          if (waves.specialDue(kind, t, alive.size(), players)) spawnSpecial(level, kind, now);
        }
        if (t >= GentlemanRules.DEFENSE_TICKS) run.advance();
      }
      case RESPONSE -> {
        // Shortly after the repel, the besiegers are frozen in place.
        if (t == REPEL_SETTLE) freeze(level);
        // He rises once, with the stance clock caught up to the phase.
        if (t >= GentlemanRules.RISE_TICK) knight(level)
            .filter(k -> k.stance() != GentlemanKnightEntity.Stance.RISE)
            .ifPresent(k -> {
                // The stance check makes this run only once; the rewind then jumps the stance
                // animation by the ticks already past 40, e.g. 25 at t = 65.
                k.setStance(GentlemanKnightEntity.Stance.RISE);
                k.rewindStance(t - GentlemanRules.RISE_TICK);
            });
        // An exact tick as well, so the bloom is missed if a preview jump lands past 240.
        if (t == GentlemanRules.BLOOM_TICK) bloom(level);
        // The hall grows with the sweeping bloom.
        if (t >= GentlemanRules.BLOOM_TICK) {
          // The radius grows by BLOOM_SPEED each tick; e.g. at t = 250 it is 11 × 1.8 = 19.8.
          // buildHall only bands the ring that is new since the last call.
          buildHall(level, (t - GentlemanRules.BLOOM_TICK + 1) * BLOOM_SPEED);
        }
        // The purge walks the sweep; the final tick clears all that remains.
        if (t >= GentlemanRules.BLOOM_TICK && t <= 262L) {
          // 240 to 262 covers BLOOM_SWEEP_TICKS + 1 ticks; the last tick removes every besieger
          // left, whatever its distance.
          boolean last = t == 262L;
          purge(level, last ? Double.MAX_VALUE : (t - GentlemanRules.BLOOM_TICK + 1) * BLOOM_SPEED);
        }
        if (t >= GentlemanRules.RESPONSE_TICKS) run.advance();
      }
      case DUEL -> {
        // The checks below wait for the salute at t = 118, since the dueling and yield flags are
        // only set then.
        if (saluted) {
          // A knight that lost his duel flags gets them restored.
          knight(level).filter(k -> k.m_6084_() && (!k.dueling() || !k.yields())).ifPresent(k -> {
            GentlemanManager.warn("Gentleman knight lost his duel state (dueling=" + k.dueling()
                + ", yields=" + k.yields() + ", age=" + k.f_19797_ + "); restored");
            k.setStance(GentlemanKnightEntity.Stance.STAND);
            k.setDueling(true);
            k.setYields(true);
            k.bindSteed(steed);
            k.setChosen(level.m_7654_().m_7035_());
          });
          trialTick(level, now);
          if (!spurred) {
            // Only the first drop below half health plays the line; spurred holds it off
            // afterwards.
            knight(level).filter(k -> k.m_21223_() < k.m_21233_() * 0.5f).ifPresent(k -> {
              spurred = true;
              GentlemanManager.say(run.id(), "half", false, 60);
            });
          }
        }
        // The ceremony on the phase clock: blessing, salute, then guard.
        if (t == GentlemanRules.BLESS_HEAL_TICK) blessing(level);
        // blessed and saluted are tested with >= plus a flag, so each step still runs once when a
        // preview jump carries the clock past its mark.
        if (t >= GentlemanRules.BLESS_TICKS && !blessed) {
          blessed = true;
          // the blessing spoke; the first salute of the duel answers it
          knight(level).ifPresent(k -> k.setStance(GentlemanKnightEntity.Stance.SALUTE));
        }
        // Vulnerability was set to now + 118 on entry, so the guard comes up on the same tick the
        // knight can first be hurt.
        if (t >= GentlemanRules.DUEL_OPENING && !saluted) {
          saluted = true;
          knight(level).ifPresent(k -> {
            k.setStance(GentlemanKnightEntity.Stance.STAND);
            k.setDueling(true);
            k.bindSteed(steed);
          });
          // the steed walks back to its station
          steed(level).ifPresent(s -> s.walkTo(station(), 0f, GentlemanRules.STEED_WALK_SPEED));
        }
      }
      // The farewell ends with the phase (the "dawn" line at 224), which lets the room unlock.
      case VICTORY -> { if (t >= phaseTicks()) finished = true; }
      default -> { }
    }
  }

  /** Applies the arrival tableau for a phase the encounter has just entered. */
  private void enter(ServerLevel level, long now, GentlemanRun.Phase phase) {
    // A DUEL entered as this encounter's first phase is a retry.
    boolean retry = entered == null && phase == GentlemanRun.Phase.DUEL;
    entered = phase;
    // Every in-phase clock restarts here, including the one tick reads just after enter.
    phaseStart = now;
    switch (phase) {
      case STAGING, DEFENSE -> ensureKnight(level, false);
      case RESPONSE -> {
        // Defence is over: cancel any skill still running.
        stopSkills(level);
        // The blessing throws the besiegers back.
        repel(level);
        GentlemanKnightEntity k = ensureKnight(level, false);
        // He cannot be hurt until the duel sets a new time.
        k.setVulnerableFrom(Long.MAX_VALUE);
        joinKnight(level);
      }
      case FAILED -> {
        // The fail line plays only once the duel had begun; statues and skills stop.
        if (saluted) GentlemanManager.say(run.id(), "duel_fail", false, 80);
        endTrial(level);
        stopSkills(level);
        knight(level).ifPresent(k -> k.setDueling(false));
      }
      case VICTORY -> knight(level).ifPresent(k -> {
        // A still-standing statue, and its aura, must not outlive the knelt boss.
        endTrial(level);
        // He yields: no longer dueling, never vulnerable again, fallen.
        k.setDueling(false);
        k.setVulnerableFrom(Long.MAX_VALUE);
        k.setStance(GentlemanKnightEntity.Stance.FALLEN);
        // The steed walks to a spot at the beside() offset from the fallen knight, e.g. 3 blocks
        // on x and −2 on z.
        steed(level).ifPresent(s -> s.walkTo(k.m_20182_().m_82549_(beside()), 0f, 0.34D));
      });
      case DUEL -> {
        // Clear the field of the horde, leaving the boss and party untouched.
        stopSkills(level);
        // Double.MAX_VALUE takes in every besieger at any distance.
        purge(level, Double.MAX_VALUE);
        // Reuses a live knight, or summons a fresh blessed one.
        GentlemanKnightEntity k = ensureKnight(level, true);
        // The hall is completed at once.
        buildHall(level, Double.MAX_VALUE);
        raiseDais(level, k);
        k.setLook(GentlemanKnightEntity.Look.BLESSED);
        k.setStance(GentlemanKnightEntity.Stance.BLESS);
        // A retry gets its own line; otherwise the chosen flag picks the blessing line.
        GentlemanManager.say(run.id(),
            retry ? "again" : (level.m_7654_().m_7035_() ? "bless_chosen" : "bless"), false, 60);
        // The chosen flag is read again here; it is the one stored on the knight and used for
        // health and armour.
        boolean chosen = level.m_7654_().m_7035_();
        k.setChosen(chosen);
        // Health scales with the party size; chosen runs add more.
        double health = GentlemanRules.duelHealth(run.participants().size())
            + (chosen ? GentlemanRules.CHOSEN_HEALTH : 0.0);
        k.m_21051_(Attributes.f_22276_).m_22100_(health);
        // Armour, raised for chosen runs.
        k.m_21051_(Attributes.f_22284_).m_22100_(GentlemanRules.DUEL_ARMOR
            + (chosen ? GentlemanRules.CHOSEN_ARMOR : 0.0));
        // Armour toughness.
        k.m_21051_(Attributes.f_22285_).m_22100_(GentlemanRules.DUEL_TOUGHNESS);
        // The maximum is raised first so that restoring to it is not cut short by the old maximum.
        k.restoreHealth((float) health);
        // Restated fresh on each DUEL entry.
        k.setYields(true);
        // He cannot be hurt until the guard is raised.
        k.setVulnerableFrom(now + GentlemanRules.DUEL_OPENING);
        // A blessed steed waits at the station if none is alive.
        if (steed(level).isEmpty()) {
          // The station is 40 blocks toward −z from the centre, where the steed returns after the
          // salute.
          spawnSteed(level, station(), GentlemanSteedEntity.Look.BLESSED).standAt(station(), 0f);
        }
      }
      default -> { }
    }
  }

  /** Returns the live knight, or summons a new one at the arena centre. */
  private GentlemanKnightEntity ensureKnight(ServerLevel level, boolean blessed) {
    Optional<GentlemanKnightEntity> existing = knight(level);
    // Reuse keeps the UUID and health of a live knight; only a missing or dead one is replaced.
    if (existing.isPresent()) return existing.get();
    GentlemanKnightEntity k = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
    Vec3 c = GentlemanArena.center(slot);
    // A new knight always stands on the arena centre.
    k.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, 0f, 0f);
    // Head and body yaw are pinned as well.
    k.m_5616_(0f);
    k.m_5618_(0f);
    k.setAnchor(c);
    // Enlisted before it joins the level.
    GentlemanManager.enlist(k, run.id(), "knight");
    k.setLook(blessed ? GentlemanKnightEntity.Look.BLESSED : GentlemanKnightEntity.Look.WANDERER);
    k.setStance(blessed ? GentlemanKnightEntity.Stance.STAND : GentlemanKnightEntity.Stance.PRAY);
    // Used as the starting health; DUEL entry later overwrites both maximum and current health.
    k.restoreHealth(500f);
    level.m_7967_(k);
    // The id is recorded only after the add, and every later lookup goes through it.
    knight = k.m_20148_();
    return k;
  }

  /** The blessing: a burst of light and sound at its tip, then the party is blessed. */
  private void blessing(ServerLevel level) {
    knight(level).ifPresent(k -> {
      Vec3 tip = GentlemanRules.blessTip(k.m_20182_(), k.f_20883_);
      level.m_8767_(ParticleTypes.f_123747_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 1, 0, 0, 0, 0);
      level.m_8767_(ParticleTypes.f_123810_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 120, 0.3, 0.3, 0.3, 0.35);
      level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_, GentlemanSounds.BLESS.get(), net.minecraft.sounds.SoundSource.HOSTILE, 4f, 1f);
      level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_, SoundEvents.f_11700_, net.minecraft.sounds.SoundSource.HOSTILE, 2.5f, 1.4f);
      level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_, SoundEvents.f_276532_, net.minecraft.sounds.SoundSource.HOSTILE, 3f, 1f);
    });
    GentlemanManager.blessParty(run.id(), level);
  }

  /** The active trial, or null. */
  GentlemanTrial trial() {
    return trial;
  }

  /** Opens a trial when a threshold is crossed, lapses a running one. */
  private void trialTick(ServerLevel level, long now) {
    if (trial != null) {
      // A running trial blocks new ones until it lapses; endTrial then lets the next health
      // threshold open one.
      if (trial.over(now)) endTrial(level);
      return;
    }
    knight(level).ifPresent(k -> {
      // Takes the health fraction and the count of trials opened so far, so each threshold opens
      // at most one trial.
      if (GentlemanTrial.due(k.m_21223_() / k.m_21233_(), trials)) startTrial(level, now);
    });
  }

  /** Raises one statue per virtue and opens the aura. Does nothing while a trial stands. */
  void startTrial(ServerLevel level, long now) {
    // Guards against a second set of statues when this is called from outside trialTick.
    if (trial != null) return;
    trial = new GentlemanTrial(now);
    // Counted when opened, not when won, so a lapsed trial still uses up its threshold.
    trials++;
    GentlemanManager.say(run.id(), "trial", false, 70);
    Vec3 c = GentlemanArena.center(slot);
    GentlemanTrial.Virtue[] virtues = GentlemanTrial.Virtue.values();
    for (int i = 0; i < virtues.length; i++) {
      Vec3 at = GentlemanHall.statue(c, i);
      GentlemanStatueEntity statue = ModEntityTypes.GENTLEMAN_STATUE.get().m_20615_(level);
      statue.setVirtue(virtues[i]);
      // Faces outward, away from the arena centre.
      statue.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
          (float) Math.toDegrees(Math.atan2(c.f_82479_ - at.f_82479_, at.f_82481_ - c.f_82481_)), 0f);
      // Hung only after it is positioned.
      statue.hangAt(at);
      // Before it appears in the level, like every hall member.
      GentlemanManager.enlist(statue, run.id(), "knight");
      level.m_7967_(statue);
      statues.add(statue.m_20148_());
      level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 30, 0.6, 1.0, 0.6, 0.05);
    }
    level.m_6263_(null, c.f_82479_, c.f_82480_ + 10, c.f_82481_, SoundEvents.f_11700_, SoundSource.HOSTILE, 3f, 0.8f);
    level.m_6263_(null, c.f_82479_, c.f_82480_ + 10, c.f_82481_, SoundEvents.f_11736_, SoundSource.HOSTILE, 2.0f, 1.2f);
  }

  /** Ends the trial, lowering any statue the party missed. */
  private void endTrial(ServerLevel level) {
    // Ids whose entity has gone or unloaded are skipped, but the set is still cleared below.
    for (UUID id : statues) {
      Entity statue = level.m_8791_(id);
      if (statue != null) {
        level.m_8767_(ParticleTypes.f_123790_, statue.m_20185_(), statue.m_20186_() + 1.2,
            statue.m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);
        statue.m_146870_();
      }
    }
    statues.clear();
    trial = null;
  }

  /** A statue fell: claim its virtue for the breaker and show it. */
  void statueBroken(ServerLevel level, GentlemanStatueEntity statue, ServerPlayer breaker) {
    // Removed even without a trial so that endTrial does not act on it later.
    statues.remove(statue.m_20148_());
    if (trial == null) return;
    // A null breaker claims with a null id and 0 max health; nothing is shown if the claim is
    // refused.
    if (!trial.claim(statue.virtue(), breaker == null ? null : breaker.m_20148_(),
        breaker == null ? 0f : breaker.m_21233_())) return;
    Vec3 from = statue.m_20182_().m_82520_(0, 1.2, 0);
    level.m_8767_(ParticleTypes.f_123747_, from.f_82479_, from.f_82480_, from.f_82481_, 1, 0, 0, 0, 0);
    level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11983_,
        SoundSource.HOSTILE, 2f, 0.6f);
    level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_276532_,
        SoundSource.HOSTILE, 2.5f, 1.2f);
    if (breaker != null) {
      // The light travels, rather than appearing at once.
      Vec3 to = breaker.m_20182_().m_82520_(0, 1.0, 0);
      for (int i = 0; i <= 30; i++) {
        // 31 points along the straight line from the statue to the breaker's chest, both ends
        // included.
        Vec3 p = from.m_165921_(to, i / 30.0);
        level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
      }
    }
  }

  // ---- steed ----------------------------------------------------------------

  private java.util.Optional<GentlemanSteedEntity> steed(ServerLevel level) {
    // A steed that has died or is not loaded counts as absent, which lets a new one be spawned.
    return steed != null && level.m_8791_(steed) instanceof GentlemanSteedEntity s && s.m_6084_()
        ? java.util.Optional.of(s) : java.util.Optional.empty();
  }

  /** Spawns the steed at {@code at} and tracks it as this encounter's steed. */
  private GentlemanSteedEntity spawnSteed(ServerLevel level, Vec3 at, GentlemanSteedEntity.Look look) {
    GentlemanSteedEntity s = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
    s.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
    s.setLook(look);
    // Before it reaches the world, so its first join already reads a grant.
    GentlemanManager.enlist(s, run.id(), "knight");
    level.m_7967_(s);
    steed = s.m_20148_();
    return s;
  }

  /** The steed's fixed offset beside the knight. */
  private static Vec3 beside() {
    return new Vec3(3, 0, -2);
  }

  /** The steed's waiting mark. */
  private Vec3 station() {
    return GentlemanArena.center(slot).m_82520_(0, 0, -GentlemanRules.STEED_STATION_DISTANCE);
  }

  /** Every 25% of health lost sends one steed charge, unless a steed is already out. */
  private void steedWatch(ServerLevel level, GentlemanKnightEntity k) {
    double lost = 1.0 - k.m_21223_() / k.m_21233_();
    // The small epsilon lets exact quarters count despite float error, e.g. 0.75 lost gives
    // floor(3.000001) = 3, capped at 3.
    int due = (int) Math.min(3, Math.floor(lost / 0.25 + 1.0e-6));
    if (due <= charges) return;
    // While a steed is out the charge is held back, not spent; it fires on a later tick once the
    // steed is gone.
    if (steed(level).isPresent()) return;
    charges++;
    GentlemanManager.say(run.id(), charges == 1 ? "steed_first" : "steed_again", false, 50);
    charge(level, k);
  }

  /**
   * The steed charges in from the side where the besiegers near the knight gather
   * (or a random side when none do), past the knight, and out the other side.
   */
  private void charge(ServerLevel level, GentlemanKnightEntity k) {
    Vec3 c = GentlemanArena.center(slot);
    Vec3 pull = Vec3.f_82478_;
    for (Entity e : siege(level)) {
      Vec3 d = new Vec3(e.m_20185_() - k.m_20185_(), 0, e.m_20189_() - k.m_20189_());
      double length = d.m_82553_();
      // Besiegers inside 0.5 or beyond 16 blocks are ignored; each one left adds a unit vector, so
      // the pull points toward the densest side.
      if (length <= 0.5 || length >= 16) continue;
      pull = pull.m_82549_(d.m_82490_(1.0 / length));
    }
    double angle = pull.m_82556_() > 1.0e-4
        ? Math.atan2(pull.f_82481_, pull.f_82479_)
        : level.f_46441_.m_188500_() * Math.PI * 2;
    Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
    double r = GentlemanRules.STEED_ENTRY_RADIUS;
    // Entry and exit sit 44 blocks on opposite sides of the centre, so the run passes through the
    // knight's position.
    Vec3 from = c.m_82549_(dir.m_82490_(r));
    Vec3 exit = c.m_82546_(dir.m_82490_(r));
    spawnSteed(level, from, GentlemanSteedEntity.Look.WANDERER)
        .charge(from, new Vec3(k.m_20185_(), c.f_82480_, k.m_20189_()), exit);
  }

  /** The steed walks to the knight's side, spawning further out if there is none. */
  private void joinKnight(ServerLevel level) {
    Vec3 c = GentlemanArena.center(slot);
    Vec3 stand = c.m_82549_(beside());
    GentlemanSteedEntity s = steed(level).orElseGet(() ->
        spawnSteed(level, c.m_82520_(beside().f_82479_, 0, -24), GentlemanSteedEntity.Look.WANDERER));
    double distance = s.m_20182_().m_82554_(stand);
    // Speed is at least 0.22 and rises with distance, e.g. 45 blocks gives 45 / 225 = 0.2, so 0.22
    // is used.
    s.walkTo(stand, 0f, Math.max(GentlemanRules.STEED_WALK_SPEED, distance / (9.0 * 25)));
  }

  private Optional<GentlemanKnightEntity> knight(ServerLevel level) {
    return knight != null && level.m_8791_(knight) instanceof GentlemanKnightEntity k && k.m_6084_()
        ? Optional.of(k) : Optional.empty();
  }

  // ---- defence --------------------------------------------------------------

  /**
   * A random point around the arena centre, at least 10 blocks from any
   * non-spectator player and with room for the type. Null after ten misses
   * leaves the wave short for the tick.
   */
  private net.minecraft.world.phys.Vec3 spawnPoint(ServerLevel level,
      net.minecraft.world.entity.EntityType<?> type) {
    Vec3 c = GentlemanArena.center(slot);
    for (int attempt = 0; attempt < 10; attempt++) {
      double angle = waves.nextAngle();
      double radius = waves.nextRadius();
      Vec3 candidate = new Vec3(c.f_82479_ + Math.cos(angle) * radius, c.f_82480_,
          c.f_82481_ + Math.sin(angle) * radius);
      boolean clear = level.m_6907_().stream().noneMatch(
          p -> !p.m_5833_() && p.m_20182_().m_82557_(candidate) < 100);
      if (!clear || !level.m_45772_(type.m_20585_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_))) continue;
      return candidate;
    }
    return null;
  }

  private void spawn(ServerLevel level, List<GentlemanWaves.Kind> kinds, long t) {
    if (kinds.isEmpty()) return;
    Vec3 c = GentlemanArena.center(slot);
    GentlemanWaves.Segment segment = GentlemanWaves.segment(t);
    for (GentlemanWaves.Kind kind : kinds) {
      Vec3 at = spawnPoint(level, net.minecraft.world.entity.EntityType.f_20497_);
      // Each kind gets its own spawn point, up to ten tries each.
      if (at == null) continue; // a full landing point is deferred, never overlapped
      Mob mob = GentlemanEnemies.create(level, run.id(), knight, kind, segment, waves, at, c);
      if (mob == null) continue;
      level.m_7967_(mob);
      enemies.add(mob.m_20148_());
      level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 8, 0.3, 0.6, 0.3, 0.01);
    }
  }

  /**
   * A massed surge from one bearing, announced by a horn. Skipped once the living
   * enemies reach 1.5 times the segment's cap.
   */
  private void surge(ServerLevel level, long t, int players) {
    Vec3 c = GentlemanArena.center(slot);
    GentlemanWaves.Segment segment = GentlemanWaves.segment(t);
    // Integer arithmetic, e.g. a cap of 7 gives 7 × 3 / 2 = 10.
    if (enemies.size() >= GentlemanWaves.cap(segment, players) * 3 / 2) return;
    int count = GentlemanWaves.surgeSize(players);
    // The banners fan out around one bearing, three ranks deep.
    double bearing = waves.nextAngle();
    double step = 0.041304347826086954;
    // The horn sounds from the surge's bearing before the banners arrive.
    Vec3 horn = new Vec3(c.f_82479_ + Math.cos(bearing) * 44.0, c.f_82480_ + 2, c.f_82481_ + Math.sin(bearing) * 44.0);
    level.m_6263_(null, horn.f_82479_, horn.f_82480_, horn.f_82481_, net.minecraft.sounds.SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 14f, 0.8f);
    level.m_8767_(ParticleTypes.f_123755_, horn.f_82479_, horn.f_82480_, horn.f_82481_, 40, 4.0, 1.0, 4.0, 0.02);
    for (int i = 0; i < count; i++) {
      // i / 3 picks the file across the bearing and i % 3 picks the rank; files are 1.6 steps
      // apart and ranks shift by half a step either side.
      double a = bearing + ((i / 3) - count / 3 / 2.0) * step * 1.6 + (i % 3 - 1) * step * 0.5;
      // each rank stands 1.8 blocks inside the one before it
      double r = GentlemanRules.SPAWN_RADIUS_MAX - (i % 3) * 1.8;
      Vec3 at = new Vec3(c.f_82479_ + Math.cos(a) * r, c.f_82480_, c.f_82481_ + Math.sin(a) * r);
      // A spot too close to a player, or without room, is skipped; the surge stands
      // short rather than overlapping it.
      boolean clear = level.m_6907_().stream().noneMatch(
          p -> !p.m_5833_() && p.m_20182_().m_82557_(at) < 36);
      if (!clear || !level.m_45772_(net.minecraft.world.entity.EntityType.f_20497_.m_20585_(at.f_82479_, at.f_82480_, at.f_82481_))) continue;
      Mob mob = GentlemanEnemies.create(level, run.id(), knight,
          GentlemanWaves.Kind.BANNER_ARMY, segment, waves, at, c);
      if (mob == null) continue;
      // Surge banners have a fixed 22 health.
      net.minecraft.world.entity.ai.attributes.AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
      if (health != null) health.m_22100_(GentlemanWaves.SURGE_HEALTH);
      // Reset to full after the maximum changes so that each banner starts at 22 health.
      mob.m_21153_(mob.m_21233_());
      // Every third banner, the middle rank, gets headgear.
      if (i % 3 == 1) mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
          new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42728_));
      level.m_7967_(mob);
      enemies.add(mob.m_20148_());
      level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 4, 0.3, 0.6, 0.3, 0.01);
    }
  }

  /**
   * The sea takes the ring between its old edge and just outside the grace, once
   * that edge has moved inward by more than a quarter block.
   */
  private void drown(ServerLevel level, long t) {
    double edge = GentlemanRules.graceRadius(t) + 1.5;
    // The sea only moves inward; an edge that has not moved at least 0.25 blocks changes nothing.
    if (edge >= drowned - 0.25) return;
    Vec3 c = GentlemanArena.center(slot);
    com.example.mymod.gentleman.GentlemanArenaBuilder.drown(level, c, drowned, edge);
    // Stored so the next call floods only the ring between this edge and the new one.
    drowned = edge;
    // The rolling edge itself stays readable as the water takes ground.
    for (int i = 0; i < 28; i++) {
      // The ring of 28 points is rotated a little by t so it appears to roll.
      double a = i * Math.PI * 2 / 28 + t * 0.01;
      level.m_8767_(ParticleTypes.f_123762_, c.f_82479_ + Math.cos(a) * edge, c.f_82480_ + 0.15,
          c.f_82481_ + Math.sin(a) * edge, 1, 0.3, 0.05, 0.3, 0.005);
    }
  }

  /** One rig special, spawned inside the arena and bound to this encounter. */
  private void spawnSpecial(ServerLevel level,
      GentlemanWaves.Special kind, long now) {
    net.minecraft.world.entity.EntityType<? extends GentlemanRigMob> type = switch (kind) {
      case PILGRIM -> ModEntityTypes.GENTLEMAN_PILGRIM.get();
      case PRIEST -> ModEntityTypes.GENTLEMAN_BELL_PRIEST.get();
      case WINDMILL -> ModEntityTypes.GENTLEMAN_WINDMILL.get();
    };
    Vec3 at = spawnPoint(level, type);
    // No spawn point means no mob is created, so nothing is spawned this tick.
    GentlemanRigMob mob = at == null ? null : type.m_20615_(level);
    if (mob == null) return; // a full landing point is deferred, never overlapped
    Vec3 c = GentlemanArena.center(slot);
    float yaw = (float) Math.toDegrees(Math.atan2(at.f_82479_ - c.f_82479_, c.f_82481_ - at.f_82481_));
    mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
    mob.m_5616_(yaw);
    // Under the siege sweep and the purge's net from the first tick.
    GentlemanManager.enlist(mob, run.id(), "enemies");
    // Bound before the level add, like the enlistment above.
    mob.bindKnight(knight);
    if (mob instanceof GentlemanBellPriestEntity priest) {
      priest.station(at, now);
    }
    level.m_7967_(mob);
    specials.computeIfAbsent(kind, k -> new HashSet<>()).add(mob.m_20148_());
    level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
        kind == GentlemanWaves.Special.WINDMILL ? 40 : 14, 0.6, 1.0, 0.6, 0.02);
  }

  /** Spawns one elite facing the arena centre, dressed and bound to the knight. */
  private void spawnElite(ServerLevel level, long now) {
    Vec3 at = spawnPoint(level, ModEntityTypes.GENTLEMAN_ELITE.get());
    GentlemanEliteEntity elite = at == null ? null : ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(level);
    if (elite == null) return; // a full landing point is deferred, never overlapped
    Vec3 c = GentlemanArena.center(slot);
    float yaw = (float) Math.toDegrees(Math.atan2(at.f_82479_ - c.f_82479_, c.f_82481_ - at.f_82481_));
    elite.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
    elite.m_5616_(yaw);
    // Before it is welcomed: its first join must already read a grant.
    GentlemanManager.enlist(elite, run.id(), "enemies");
    elite.dress(knight, now);
    GentlemanEnemies.besiege(elite, knight);
    level.m_7967_(elite);
    elites.add(elite.m_20148_());
    level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 30, 0.5, 1.0, 0.5, 0.02);
    level.m_8767_(ParticleTypes.f_123745_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 24, 0.8, 0.1, 0.8, 0.02);
    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.45f, 1.35f);
  }

  /**
   * Active grace: every besieging mob inside the radius is slowed, bell haste is
   * ticked, and both are shown with dust. Recomputed on each call; nothing is banked.
   */
  private void grace(ServerLevel level, GentlemanKnightEntity k, long t, long now) {
    double radius = GentlemanRules.graceRadius(t);
    for (Entity e : siege(level)) {
      if (!(e instanceof Mob mob)) continue;
      net.minecraft.world.entity.ai.attributes.AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
      if (speed == null) continue;
      boolean within = mob.m_20280_(k) <= radius * radius;
      // amount = -(1 - 0.6/(1-s)) brings the combined speed, together with an
      // existing conquest slow s, down to 60%.
      double other = speed.m_22111_(CONQUEST_SLOW_ID) != null ? CONQUEST_SLOW : 0.0;
      // When the other slow already reaches 0.4 the amount is zero, and the branch below removes
      // the grace slow.
      double amount = other >= GentlemanRules.GRACE_SLOW ? 0.0 : -(1.0 - 0.6 / (1.0 - other));
      net.minecraft.world.entity.ai.attributes.AttributeModifier current =
          speed.m_22111_(GRACE_SLOW_ID);
      if (within && amount < 0) {
        // Replaced only when the amount changes.
        if (current == null || Math.abs(current.m_22218_() - amount) > 1e-6) {
          if (current != null) speed.m_22120_(GRACE_SLOW_ID);
          speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
              GRACE_SLOW_ID, "gentleman grace", amount,
              net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
      } else if (current != null) {
        speed.m_22120_(GRACE_SLOW_ID);
      }
      // Bell haste ticks for every besieging mob, whether or not it is inside the grace.
      if (BellHaste.tick(level, mob, now)) {
        if (now % 10L == 0L) {
          level.m_8767_(BELL_DUST, mob.m_20185_(), mob.m_20186_() + 0.3,
              mob.m_20189_(), 2, 0.3, 0.1, 0.3, 0.0);
        }
      }
      if (within && now % 20L == 0L) {
        level.m_8767_(GRACE_DUST, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6,
            mob.m_20189_(), 3, 0.25, 0.4, 0.25, 0.0);
      }
    }
  }

  /** An elite fell: during the defence the knight is healed and a chain of light shows it. */
  void eliteFell(ServerLevel level, Entity elite) {
    elites.remove(elite.m_20148_());
    // The elite is always dropped from the count; the heal happens only during the defence.
    if (run.phase() != GentlemanRun.Phase.DEFENSE) return;
    // 5% of his max health, capped at full.
    knight(level).ifPresent(k -> {
      // e.g. a 500 max knight on 490 regains 25 but stops at 500.
      k.restoreHealth((float) Math.min(k.m_21233_(), k.m_21223_() + k.m_21233_() * 0.05));
      level.m_8767_(ParticleTypes.f_123750_, k.m_20185_(), k.m_20186_() + 2.2,
          k.m_20189_(), 4, 0.3, 0.2, 0.3, 0.0);
    });
    knight(level).ifPresent(k -> {
      // An arc of light from the fallen elite to the knight.
      Vec3 from = elite.m_20182_().m_82520_(0, 1.2, 0);
      Vec3 to = k.m_20182_().m_82520_(0, 1.4, 0);
      for (int i = 0; i <= 24; i++) {
        Vec3 p = from.m_165921_(to, i / 24.0);
        // A sine lift raises the middle of the arc 2 blocks, with both ends at their points.
        level.m_8767_(ParticleTypes.f_123810_, p.f_82479_,
            p.f_82480_ + Math.sin((i / 24.0) * Math.PI) * 2.0, p.f_82481_, 1, 0, 0, 0, 0);
      }
      level.m_6263_(null, k.m_20185_(), k.m_20186_(), k.m_20189_(),
          GentlemanSounds.PRAYER_BELL.get(), SoundSource.PLAYERS, 2f, 1f);
    });
  }

  // ---- previews and clearing --------------------------------------------------

  /** Jumps the phase clock to {@code elapsed} on the next tick, for server tests. */
  void previewJump(long elapsed) {
    // Negative values are clamped to 0, because a negative value means no jump is pending.
    previewElapsed = Math.max(0L, elapsed);
  }

  /** The live knight for server-test preview assertions. */
  Optional<GentlemanKnightEntity> previewKnight(ServerLevel level) {
    return knight(level);
  }

  /** Replaces the steed with a fresh one charging in from {@code angle}. */
  void previewCharge(ServerLevel level, double angle) {
    knight(level).ifPresent(k -> {
      // Any current steed is removed so the new one becomes the tracked steed.
      steed(level).ifPresent(net.minecraft.world.entity.Entity::m_146870_);
      Vec3 c = GentlemanArena.center(slot);
      Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
      Vec3 from = c.m_82549_(dir.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS));
      spawnSteed(level, from, GentlemanSteedEntity.Look.WANDERER)
          .charge(from, new Vec3(k.m_20185_(), c.f_82480_, k.m_20189_()), c.m_82546_(dir.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS)));
    });
  }

  /** The live steed, if any. */
  Optional<GentlemanSteedEntity> previewSteed(ServerLevel level) {
    return steed(level);
  }

  /** Cancels running skills and interrupts every elite and rig besieger. */
  void stopSkills(ServerLevel level) {
    DungeonMeteorFallAbility.cancelContext(run.id());
    BlazingSunLeapHandler.cancelEncounter(run.id());
    for (Entity e : siege(level)) {
      if (e instanceof GentlemanEliteEntity elite) elite.interrupt();
      if (e instanceof GentlemanRigMob rig) rig.interrupt();
    }
  }

  /** Clears every besieger's path and target, and throws the near ones outward. */
  private void repel(ServerLevel level) {
    Vec3 c = GentlemanArena.center(slot);
    level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11886_, SoundSource.HOSTILE, 2f, 1.6f);
    level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11700_, SoundSource.HOSTILE, 1.6f, 1.2f);
    level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_ + 1.2, c.f_82481_, 60, 3.0, 0.6, 3.0, 0.35);
    level.m_8767_(ROSE_PETAL, c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, 40, 4.0, 0.6, 4.0, 0);
    for (Entity e : siege(level)) {
      if (e instanceof Mob mob) {
        // Paths and targets are cleared for every besieging mob, even those too far out to be
        // thrown.
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
      }
      Vec3 off = new Vec3(e.m_20185_() - c.f_82479_, 0, e.m_20189_() - c.f_82481_);
      double d = off.m_82553_();
      if (d > REPEL_RADIUS) continue;
      // A mob almost exactly on the centre gets a fixed +x direction instead of dividing by zero.
      Vec3 dir = d < 1e-3 ? new Vec3(1, 0, 0) : off.m_82490_(1 / d);
      // e.g. at the centre push is 2.5, at 9 blocks it is 1.7 and at 18 blocks it is 0.9.
      double push = 0.9 + 1.6 * (1 - d / REPEL_RADIUS);
      // Lifted and thrown outward, harder the closer to the centre.
      e.m_20334_(dir.f_82479_ * push, 0.55, dir.f_82481_ * push);
      // Marks the velocity change so it is sent to clients.
      e.f_19864_ = true;
    }
  }

  /** Freezes besieging mobs in place and removes every other besieger. */
  private void freeze(ServerLevel level) {
    for (Entity e : siege(level)) {
      if (e instanceof Mob mob) {
        // No-AI holds them in place through the rest of the response until the purge takes them.
        mob.m_21557_(true);
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_20256_(Vec3.f_82478_);
      } else {
        e.m_146870_(); // his owned props dissipate in the blessing light
      }
    }
  }

  /** Non-player entities around the arena enlisted on this run's enemy side. */
  private List<Entity> siege(ServerLevel level) {
    Vec3 c = GentlemanArena.center(slot);
    // An 80-block box on each side, over the full height, is searched; the faction filter below
    // narrows the result to this run's enemies.
    AABB area = new AABB(c.f_82479_ - 80.0, 0, c.f_82481_ - 80.0,
        c.f_82479_ + 80.0, 384, c.f_82481_ + 80.0);
    List<Entity> found = new ArrayList<>();
    for (Entity entity : level.m_6249_(null, area, e -> !(e instanceof Player))) {
      GentlemanManager.faction(entity)
          .filter(f -> f.attemptId().equals(run.id()) && "enemies".equals(f.side()))
          .ifPresent(f -> found.add(entity));
    }
    return found;
  }

  /** Removes the besiegers within {@code radius} of the centre, in a burst of petals. */
  private void purge(ServerLevel level, double radius) {
    for (Entity e : siege(level)) {
      // The distance is horizontal, so height never saves a besieger.
      if (GentlemanArena.horizontalDistance(slot, e.m_20182_()) > radius) continue;
      Vec3 p = e.m_20182_();
      level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 8, 0.25, 0.6, 0.25, 0.04);
      level.m_8767_(ROSE_PETAL, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 6, 0.3, 0.6, 0.3, 0.0);
      level.m_8767_(ParticleTypes.f_276452_, p.f_82479_, p.f_82480_ + 1.4, p.f_82481_, 3, 0.3, 0.5, 0.3, 0);
      // Discarded, not killed.
      e.m_146870_();
      // Dropped from the counts right away, rather than waiting for the once-a-second sweep.
      enemies.remove(e.m_20148_());
      elites.remove(e.m_20148_());
    }
  }

  /** The steed blooms beside the knight, who turns blessed on his raised dais. */
  private void bloom(ServerLevel level) {
    steed(level).ifPresent(s -> {
      Vec3 stand = GentlemanArena.center(slot).m_82549_(beside());
      // The steed is snapped into place only when more than 0.5 blocks off, a squared distance of
      // 0.25.
      if (s.m_20182_().m_82557_(stand) > 0.25) s.standAt(stand, 0f);
      s.bloom();
    });
    knight(level).ifPresent(k -> {
      k.setLook(GentlemanKnightEntity.Look.BLESSED);
      raiseDais(level, k);
      Vec3 p = k.m_20182_();
      level.m_8767_(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_ + 2.3, p.f_82481_, 1, 0, 0, 0, 0);
      level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_ + 2, p.f_82481_, 90, 1.2, 1.2, 1.2, 0.25);
      level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_11736_, SoundSource.HOSTILE, 3f, 0.7f);
      level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_11700_, SoundSource.HOSTILE, 2f, 1f);
      level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_276532_, SoundSource.HOSTILE, 2.5f, 0.6f);
    });
  }

  /** Grows the hall out to {@code radius}, up to its fixed limit. */
  private void buildHall(ServerLevel level, double radius) {
    double limit = 81.0;
    // Once the hall reaches the limit, further calls return at once.
    if (hall >= limit) return;
    double to = Math.min(limit, radius);
    if (to <= hall) return;
    // A negative hall means nothing has been built, so the first band starts at 0.
    GentlemanHall.band(level, GentlemanArena.center(slot), Math.max(0, hall), to);
    hall = to;
  }

  /** Raises the dais and anchors the knight on its top. */
  private void raiseDais(ServerLevel level, GentlemanKnightEntity k) {
    Vec3 c = GentlemanArena.center(slot);
    int top = GentlemanArenaBuilder.raiseDais(level, c);
    // The anchor takes the dais top height, so the knight holds to its surface.
    k.setAnchor(new Vec3(c.f_82479_, top, c.f_82481_));
  }
}
