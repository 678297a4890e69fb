/*
 * Runs one boss encounter in an arena slot. The manager calls tick() once per game tick, and
 * tick() returns false when the encounter should be torn down. The fight moves through fixed
 * phases: an intro that awakens the boss and brings in three champion-led armies, then army phases
 * where soldiers reinforce through gates while a separate expedition force arrives from outside
 * the arena. When the last champion falls there is a transition, then a lone-boss phase, then
 * victory with rewards. Who is targeted, rewarded or counted as present depends on overlapping
 * participant sets: defeated, disconnected, abandoned and awaiting revive. Entity searches are
 * cached per game tick, and dispose() must run to remove this encounter's entities and tracked
 * blocks.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.EmberThroneTimerPacket;
import com.example.mymod.networking.ExpeditionDialoguePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class NewKingEncounter {
/**
 * Intro lengths in ticks. The telescope opening runs longer to fit its extra lines and champion
 * turns between ticks 106 and 194.
 */
private static final int INTRO_END_TICK = 140;
private static final int TELESCOPE_INTRO_END_TICK = 210;
/**
 * Length of the lone-king transition when no soldiers survive. The tribute variant is longer
 * because it adds dialogue and the absorb step at tick 104.
 */
private static final int LONE_KING_TRANSITION_TICKS = 110;
private static final int LONE_KING_TRIBUTE_TRANSITION_TICKS = 190;

private static final int VICTORY_TICKS = 120;
/**
 * Revives come from one pool shared by every participant, not from a per-player allowance. Each
 * revive returns the player after REVIVE_DELAY_TICKS.
 */
static final int MAX_SHARED_REVIVES = 7;
private static final int REVIVE_DELAY_TICKS = 100;

/**
 * The first expedition squad lands this many ticks after the intro ends. The prelude horn and flag
 * cues fire 120 and 60 ticks before that.
 */
private static final int EXPEDITION_FIRST_WAVE_TICKS = 600;

private static final int EXPEDITION_PRELUDE_TICKS = 120;

private static final int EXPEDITION_MARCH_TICKS = 60;

private static final int EXPEDITION_INTERVAL_TICKS = 600;

/**
 * Each counted kill adds one to expedition progress, which is capped at this value. Reaching it
 * calls an extra squad.
 */
private static final int EXPEDITION_KILL_THRESHOLD = 20;

/**
 * No new squad spawns while this many expedition units or more are alive. A squad of 10 can
 * therefore take the total from 39 to 49.
 */
private static final int EXPEDITION_SOFT_CAP = 40;

private static final int EXPEDITION_SQUAD_SIZE = 10;

private final UUID id;
private final int slot;
private final BlockPos center;
private final ServerLevel level;

/**
 * Everyone who ever joined. This class never removes anyone from it; the sets below narrow it
 * instead.
 */
private final Set<UUID> participants = new HashSet<>();

private final Set<UUID> defeatedParticipants = new HashSet<>();
private final Set<UUID> disconnectedParticipants = new HashSet<>();
private final Set<UUID> abandonedParticipants = new HashSet<>();
/**
 * Anyone who died or used a revive this run. The entry stays after a revive and feeds the clear
 * memory and the solo regalia check.
 */
private final Set<UUID> deathsThisRun = new HashSet<>();
private final Set<UUID> contributors = new HashSet<>();
/**
 * Snapshot taken at boss death of participants who had not abandoned or disconnected. Only these
 * players get rewards.
 */
private final Set<UUID> victoryRecipients = new HashSet<>();
/**
 * Per killer, the champion kinds they were credited with. The slay_generals advancement needs
 * every kind.
 */
private final Map<UUID, Set<OldKingdomLegionKind>> championKills = new HashMap<>();
private final Set<UUID> soloRegaliaEligible = new HashSet<>();
private final Set<UUID> throneAboveThroneEligible = new HashSet<>();
/**
 * Champion entity id per kind. An entry is removed when that champion dies or vanishes, so the
 * map's size is the number of champions still tracked.
 */
private final EnumMap<OldKingdomLegionKind, UUID> champions =
new EnumMap<>(OldKingdomLegionKind.class);
private final EnumMap<OldKingdomLegionKind, Set<UUID>> soldiers =
new EnumMap<>(OldKingdomLegionKind.class);
/**
 * Whether a kind's gate still accepts reinforcements. It closes for good once its champion is
 * gone.
 */
private final EnumMap<OldKingdomLegionKind, Boolean> gates =
new EnumMap<>(OldKingdomLegionKind.class);
private final List<PendingWave> pendingWaves = new ArrayList<>();
private final List<PendingRoyalLine> pendingRoyalLines = new ArrayList<>();
/**
 * Blocks players placed during the fight. Gate waves and abilities break these, and dispose
 * removes whatever is left.
 */
private final Set<BlockPos> playerPlacedBlocks = new HashSet<>();
private final Set<UUID> expeditionUnits = new HashSet<>();
private final Map<UUID, Vec3> entryPoints = new HashMap<>();
private final Map<UUID, PendingRevive> pendingRevives = new HashMap<>();
private final List<OldKingdomLegionKind> championDeathOrder = new ArrayList<>();
private UUID bossId;
/**
 * phaseTick counts ticks since the last setPhase, which resets it. encounterTick counts the whole
 * run.
 */
private NewKingEncounterPhase phase = NewKingEncounterPhase.INTRO;
private int phaseTick;
private int encounterTick;
/**
 * Consecutive ticks with no active player. The encounter ends at 300.
 */
private int emptyTicks;
/**
 * Party size fixed at creation and clamped to 1..6. It scales boss and champion health and gates
 * the solo-only rewards.
 */
private final int lockedParticipantCount;
private int absorbedSoldiers;
private int remainingRevives;
/**
 * nextReinforcementAt throttles manual reinforcement requests to one per 40 ticks. Automatic
 * requests follow their own deadline and interval.
 */
private long nextReinforcementAt;
private long nextAutomaticReinforcementAt;
private int automaticReinforcementInterval;
private long nextExpeditionReinforcementAt;
private int expeditionKillProgress;
private boolean expeditionFirstWaveArrived;
private boolean expeditionPreludeCanceled;
private boolean expeditionPreludeAnnounced;
private boolean expeditionMarchAnnounced;
private boolean expeditionUsesFullNarrative;
/**
 * NaN until the intro ends. It then fixes the direction the first squad approaches from, so the
 * prelude effects and the landing point match.
 */
private double expeditionApproachAngle = Double.NaN;
private int expeditionHornIndex;
/**
 * Only one major ability may run at a time across the boss and its champions. majorCaster holds
 * the reserving entity, and majorLockedUntil the game time when the next major may start.
 */
private UUID majorCaster;
private long majorLockedUntil;
private boolean bossDeathConfirmed;
/**
 * Game time when the combat timer started, or -1 before it has started. Practice fights never
 * start it.
 */
private long combatStartedAt = -1L;
private EmberThroneRunRecords.Conditions timerConditions;
private boolean rewardIssued;
private boolean soloRegaliaTrackingInitialized;
private boolean allChampionsAliveAtBossDeath;
private UUID bossKillerId;
private String openingAddressKey = "";
private boolean telescopeOpening;
private boolean loneKingHasTribute;
/**
 * Each *CacheTick field holds the game time its cache was filled. Writing Long.MIN_VALUE forces a
 * refill on the next read.
 */
private long targetCacheTick = Long.MIN_VALUE;
private long factionCacheTick = Long.MIN_VALUE;
private List<LivingEntity> targetCache = List.of();
private List<OldKingdomLegionEntity> factionCache = List.of();
private final EnumMap<OldKingdomLegionKind, Integer> factionSoldierCounts =
new EnumMap<>(OldKingdomLegionKind.class);
/**
 * Counts only soldiers that are neither champions nor banner officers. Officers are counted
 * separately in livingOfficers.
 */
private int factionSoldierTotal;
private long expeditionCacheTick = Long.MIN_VALUE;
private List<ExpeditionLegionEntity> expeditionCache = List.of();
private int expeditionLivingTotal;
private long expeditionPlanTick = Long.MIN_VALUE;
private boolean practice;
private final boolean royalBannerMode;
/**
 * In royal banner mode, completed waves per kind and living officers per kind decide when an
 * officer joins a wave.
 */
private final Map<OldKingdomLegionKind, Integer> officerWaves = new EnumMap<>(OldKingdomLegionKind.class);
private final Map<OldKingdomLegionKind, Integer> livingOfficers = new EnumMap<>(OldKingdomLegionKind.class);
private long nextOfficerVoiceAt;

private UUID practiceOpponentId;
private Vec3 practiceReturnPosition;

/**
 * Creates a normal encounter with the royal banner rules off.
 */
NewKingEncounter(
UUID id,
int slot,
ServerLevel level,
int lockedParticipantCount
) {
this(id, slot, level, lockedParticipantCount, false);
}

/**
 * Every kind starts with an empty soldier set and an open gate, so later code can call
 * soldiers.get(kind) without a null check. The arena center is derived from the slot.
 */
NewKingEncounter(
UUID id,
int slot,
ServerLevel level,
int lockedParticipantCount,
boolean royalBannerMode
) {
this.remainingRevives = MAX_SHARED_REVIVES;
this.automaticReinforcementInterval = RoyalBannerRules.NORMAL_INTERVAL;
this.royalBannerMode = royalBannerMode;
this.id = id;
this.slot = slot;
this.level = level;
// Clamped so that, for example, 0 becomes 1 and 8 becomes 6.
this.lockedParticipantCount = Mth.m_14045_(lockedParticipantCount, 1, 6);
this.center = NewKingArena.centerForSlot(slot);

for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
soldiers.put(kind, new HashSet<>());
gates.put(kind, true);
}
}

/**
 * Builds a one-player practice fight with a single champion and slot -1. It starts directly in
 * THREE_ARMIES, so there is no intro. The combat timer never runs, and targeting returns only the
 * opponent.
 */
static NewKingEncounter createPractice(
UUID id, ServerLevel level, UUID playerId, UUID kingId,
OldKingdomLegionKind kind, UUID championId, Vec3 championReturnPosition
) {
NewKingEncounter encounter = new NewKingEncounter(id, -1, level, 1);
encounter.practice = true;
encounter.practiceOpponentId = playerId;
encounter.practiceReturnPosition = championReturnPosition;
encounter.participants.add(playerId);
encounter.bossId = kingId;
encounter.champions.put(kind, championId);
encounter.phase = NewKingEncounterPhase.THREE_ARMIES;
return encounter;
}

boolean isPractice() { return practice; }
public boolean isRoyalBannerMode() { return royalBannerMode; }

/**
 * Plays an attack voice from a banner officer, only in royal banner mode. The cooldown is shared
 * across all officers and restarts only when a voice actually played.
 */
void tryOfficerVoice(OldKingdomLegionEntity officer) {
long now = level.m_46467_();
if (!royalBannerMode || !officer.isBannerOfficer() || now < nextOfficerVoiceAt) return;
if (GuardVoiceHandler.tryPlayRandomAttackVoice(officer)) nextOfficerVoiceAt = now + RoyalBannerRules.OFFICER_VOICE_COOLDOWN;
}

/**
 * Clears arena mounts, then removes every boss-faction or expedition entity in the arena bounds
 * whatever encounter owns it. Only after that is the arena rebuilt around the center.
 */
void prepareArena() {
NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
for (Entity entity : level.m_6249_((Entity) null, arenaBounds(), candidate ->
candidate instanceof BossFactionEntity
|| candidate instanceof ExpeditionLegionEntity
)) {
entity.m_146870_();
}
NewKingArenaBuilder.prepare(level, center);
}

/**
 * Spawns the boss on the throne facing yaw 180. It returns false if creation or adding to the
 * world fails, and discards the half-made entity. refreshHealthScaling leaves the boss at 1
 * health, and the intro raises it to full over its length.
 */
boolean spawnBoss() {
NewKingBossEntity boss = NewKingUnitFactory.createBoss(level, id, 1.0D);
if (boss == null) return false;
Vec3 thronePosition = thronePosition();
boss.m_7678_(
thronePosition.f_82479_,
thronePosition.f_82480_,
thronePosition.f_82481_,
180.0F,
0.0F
);
boss.setEncounterPhase(phase);
if (!level.m_7967_(boss)) {
boss.m_146870_();
return false;
}
bossId = boss.m_20148_();
refreshHealthScaling();
level.m_5594_(
null,
center,
SoundEvents.f_12563_,
SoundSource.HOSTILE,
0.8F,
0.72F
);
return true;
}

UUID id() {
return id;
}

int slot() {
return slot;
}

BlockPos center() {
return center;
}

NewKingEncounterPhase phase() {
return phase;
}

Set<UUID> participantIds() {
return Set.copyOf(participants);
}

boolean containsParticipant(UUID playerId) {
return participants.contains(playerId);
}

/**
 * Tracks a player-placed block so gate clearing, abilities and dispose can remove it later.
 */
void registerPlayerPlacedBlock(BlockPos position) {
playerPlacedBlocks.add(position.m_7949_());
}

boolean removePlayerPlacedBlock(BlockPos position) {
return playerPlacedBlocks.remove(position);
}

/**
 * Breaks tracked blocks inside a vertical cylinder around origin, measured from each block's
 * centre. A block qualifies when its horizontal distance is at most horizontalRadius and its
 * height difference at most verticalRadius. For example, with radii 5.5 and 8, a block 4 east, 3
 * south (distance 5) and 6 up is broken.
 */
int destroyPlayerPlacedBlocks(
Vec3 origin,
double horizontalRadius,
double verticalRadius
) {
double radiusSqr = horizontalRadius * horizontalRadius;
return destroyPlayerPlacedBlocks(position -> {
double dx = position.m_123341_() + 0.5D - origin.f_82479_;
double dz = position.m_123343_() + 0.5D - origin.f_82481_;
double dy = Math.abs(position.m_123342_() + 0.5D - origin.f_82480_);
return dx * dx + dz * dz <= radiusSqr && dy <= verticalRadius;
});
}

/**
 * Breaks tracked blocks near the segment from..to. Each block in the bounding box is projected
 * onto the segment, with the projection clamped to the endpoints. The block qualifies when its
 * centre is within horizontalRadius horizontally and verticalRadius vertically of that nearest
 * point. Example: from (0,64,0) to (10,64,0) with radii 3 and 2, a centre at (4.5,64.5,2.5) gives
 * progress 0.45 and nearest point (4.5,64,0); it is 2.5 off horizontally and 0.5 vertically, so it
 * is broken if tracked.
 */
int destroyPlayerPlacedBlocksAlong(
Vec3 from,
Vec3 to,
double horizontalRadius,
double verticalRadius
) {
Vec3 segment = to.m_82546_(from);
double lengthSqr = segment.m_82556_();
double radiusSqr = horizontalRadius * horizontalRadius;
int minX = Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_) - horizontalRadius);
int maxX = Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_) + horizontalRadius);
int minY = Mth.m_14107_(Math.min(from.f_82480_, to.f_82480_) - verticalRadius);
int maxY = Mth.m_14107_(Math.max(from.f_82480_, to.f_82480_) + verticalRadius);
int minZ = Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_) - horizontalRadius);
int maxZ = Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_) + horizontalRadius);
List<BlockPos> candidates = new ArrayList<>();
for (BlockPos position : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
Vec3 point = Vec3.m_82512_(position);
// A segment of near-zero length is treated as the single point from, which avoids dividing by
// almost zero.
double progress = lengthSqr < 1.0E-6D
? 0.0D
: Mth.m_14008_(
point.m_82546_(from).m_82526_(segment) / lengthSqr,
0.0D,
1.0D
);
Vec3 nearest = from.m_82549_(segment.m_82490_(progress));
double dx = point.f_82479_ - nearest.f_82479_;
double dz = point.f_82481_ - nearest.f_82481_;
if (
dx * dx + dz * dz > radiusSqr
|| Math.abs(point.f_82480_ - nearest.f_82480_) > verticalRadius
|| !playerPlacedBlocks.contains(position)
) continue;
candidates.add(position.m_7949_());
}
return destroyTrackedBlocks(candidates);
}

/**
 * Matching positions are untracked through the iterator while scanning, so the set can change
 * during the loop; the blocks are then broken.
 */
private int destroyPlayerPlacedBlocks(Predicate<BlockPos> shouldDestroy) {
if (playerPlacedBlocks.isEmpty()) return 0;
List<BlockPos> candidates = new ArrayList<>();
Iterator<BlockPos> iterator = playerPlacedBlocks.iterator();
while (iterator.hasNext()) {
BlockPos position = iterator.next();
if (!shouldDestroy.test(position)) continue;
iterator.remove();
candidates.add(position);
}
return destroyBlocks(candidates);
}

/**
 * Breaks only positions that are still tracked, untracking each one. A block already broken, or
 * never placed by a player, is left alone.
 */
private int destroyTrackedBlocks(Iterable<BlockPos> candidates) {
List<BlockPos> removed = new ArrayList<>();
for (BlockPos position : candidates) {
if (playerPlacedBlocks.remove(position)) removed.add(position.m_7949_());
}
return destroyBlocks(removed);
}

/**
 * Air is skipped, so the return value counts only blocks actually removed. The debris effect is
 * sent for at most the first 28 blocks per call.
 */
private int destroyBlocks(Iterable<BlockPos> positions) {
int destroyed = 0;
int debrisEffects = 0;
for (BlockPos position : positions) {
BlockState state = level.m_8055_(position);
if (state.m_60795_()) continue;
level.m_7471_(position, false);
if (debrisEffects++ < 28) {
level.m_46796_(2001, position, Block.m_49956_(state));
}
destroyed++;
}
return destroyed;
}

/**
 * Adds or re-adds a player, clearing their defeated, disconnected and abandoned marks and
 * resetting the empty timer. A solo run makes the player eligible for the throne_above_throne
 * title only if the server check passes, world malice is at least 3, and the player is not wearing
 * completed godform armor.
 */
void addParticipant(ServerPlayer player, Vec3 entryPoint) {
participants.add(player.m_20148_());
defeatedParticipants.remove(player.m_20148_());
disconnectedParticipants.remove(player.m_20148_());
abandonedParticipants.remove(player.m_20148_());
entryPoints.put(player.m_20148_(), entryPoint);
targetCacheTick = Long.MIN_VALUE;
emptyTicks = 0;
if (
lockedParticipantCount == 1
&& level.m_7654_().m_7035_()
&& WorldMaliceHandler.getCurrentMaliceLevel() >= 3
&& !wearsCompletedGodformArmor(player)
) {
throneAboveThroneEligible.add(player.m_20148_());
}
}

/**
 * Defeat is final for the run: it blocks rejoin and revive, drops any pending revive, and counts
 * as a death. This and the other mark methods drop the target cache, so the changed player set is
 * seen on the next target query.
 */
void markDefeated(UUID playerId) {
if (participants.contains(playerId)) {
defeatedParticipants.add(playerId);
deathsThisRun.add(playerId);
}
pendingRevives.remove(playerId);
targetCacheTick = Long.MIN_VALUE;
}

void markDisconnected(UUID playerId) {
if (participants.contains(playerId)) disconnectedParticipants.add(playerId);
targetCacheTick = Long.MIN_VALUE;
}

void markReconnected(UUID playerId) {
disconnectedParticipants.remove(playerId);
targetCacheTick = Long.MIN_VALUE;
}

void markAbandoned(UUID playerId) {
if (participants.contains(playerId)) abandonedParticipants.add(playerId);
pendingRevives.remove(playerId);
targetCacheTick = Long.MIN_VALUE;
}

boolean isDefeated(UUID playerId) {
return defeatedParticipants.contains(playerId);
}

/**
 * A player may return only if they joined and were neither defeated nor abandoned. Disconnecting
 * alone does not block rejoin.
 */
boolean canRejoin(UUID playerId) {
return participants.contains(playerId)
&& !defeatedParticipants.contains(playerId)
&& !abandonedParticipants.contains(playerId);
}

boolean isAwaitingRevive(UUID playerId) { return pendingRevives.containsKey(playerId); }
/**
 * Players without a recorded entry point fall back to a point 28 blocks along +Z from the center.
 */
Vec3 entryPoint(UUID playerId) {
return entryPoints.getOrDefault(playerId, Vec3.m_82539_(center.m_7918_(0, 0, 28)));
}

/**
 * Spends one revive from the shared pool and holds the player as a spectator for 100 ticks. It
 * returns false with no changes for non-participants, defeated or abandoned players, anyone
 * already waiting, an empty pool, or once the fight is won or resetting. The player is healed,
 * cleared of effects and fire, and stopped, and is dropped as a target so the boss and soldiers
 * pick someone else.
 */
boolean queueRevive(ServerPlayer player) {
UUID playerId = player.m_20148_();
if (!participants.contains(playerId) || defeatedParticipants.contains(playerId)
|| abandonedParticipants.contains(playerId) || pendingRevives.containsKey(playerId)
|| remainingRevives <= 0 || phase == NewKingEncounterPhase.VICTORY
|| phase == NewKingEncounterPhase.RESETTING) return false;
// Spectator is not a valid mode to return to, so it becomes survival. The manager remembers this
// mode for the revive.
GameType returnMode = player.f_8941_.m_9290_();
if (returnMode == GameType.SPECTATOR) returnMode = GameType.SURVIVAL;
NewKingEncounterManager.rememberReviveMode(player, returnMode);
deathsThisRun.add(playerId);
// Using a revive forfeits the solo regalia award for that player.
soloRegaliaEligible.remove(playerId);
remainingRevives--;
pendingRevives.put(playerId, new PendingRevive(
level.m_46467_() + REVIVE_DELAY_TICKS, returnMode));
targetCacheTick = Long.MIN_VALUE;
emptyTicks = 0;
player.m_8127_();
player.m_21153_(player.m_21233_());
player.m_21219_();
player.m_20095_();
player.f_19789_ = 0.0F;
player.m_20256_(Vec3.f_82478_);
player.m_143403_(GameType.SPECTATOR);
clearTargetsAgainst(player);
player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 90, 5));
player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(
"message.fantasyweapons.ember_throne.revive.title")));
player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237110_(
"message.fantasyweapons.ember_throne.revive.subtitle", 5)));
broadcastReviveStatus(player, "used");
level.m_8767_(
ParticleTypes.f_123745_,
player.m_20185_(),
player.m_20186_() + 1.0D,
player.m_20189_(),
36,
0.65D,
0.90D,
0.65D,
0.035D
);
level.m_5594_(
null,
player.m_20183_(),
SoundEvents.f_12377_.m_203334_(),
SoundSource.PLAYERS,
0.9F,
0.72F
);
return true;
}

private void clearTargetsAgainst(ServerPlayer player) {
NewKingBossEntity boss = boss();
if (boss != null && boss.m_5448_() == player) boss.m_6710_(null);
for (OldKingdomLegionEntity legion : factionLegionEntities()) {
if (legion.m_5448_() == player) legion.m_6710_(null);
}
}

/**
 * Sends each pending revive a countdown once per second and revives the player when their time
 * arrives. Offline players are skipped but keep their entry, so their countdown resumes when they
 * return.
 */
private void tickPendingRevives() {
if (pendingRevives.isEmpty()) return;
long now = level.m_46467_();
Iterator<Map.Entry<UUID, PendingRevive>> iterator = pendingRevives.entrySet().iterator();
while (iterator.hasNext()) {
Map.Entry<UUID, PendingRevive> entry = iterator.next();
PendingRevive pending = entry.getValue();
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
if (player == null) continue;
long ticksLeft = pending.readyAt - now;
if (ticksLeft > 0L) {
// Sent only when ticksLeft is a multiple of 20, showing seconds rounded up. So 100 ticks left
// shows 5, and 20 ticks left shows 1.
if (ticksLeft % 20L == 0L) {
player.m_5661_(Component.m_237110_(
"message.fantasyweapons.ember_throne.revive.countdown",
(ticksLeft + 19L) / 20L, remainingRevives, MAX_SHARED_REVIVES), true);
}
continue;
}
iterator.remove();
NewKingEncounterManager.reviveParticipant(this, player, pending.returnMode);
broadcastReviveStatus(player, "returned");
}
}

/**
 * Sends an action-bar message to every online participant with the revives left out of
 * MAX_SHARED_REVIVES, for example 6 of 7.
 */
private void broadcastReviveStatus(ServerPlayer subject, String state) {
Component message = Component.m_237110_(
"message.fantasyweapons.ember_throne.revive." + state,
subject.m_5446_(), remainingRevives, MAX_SHARED_REVIVES);
for (UUID participantId : participants) {
ServerPlayer participant = level.m_7654_().m_6846_().m_11259_(participantId);
if (participant != null) participant.m_5661_(message, true);
}
}

int remainingRevives() { return remainingRevives; }
/**
 * Players who can be fought right now: those who joined and are not defeated, disconnected,
 * abandoned or waiting on a revive.
 */
Set<UUID> activeParticipantIds() {
Set<UUID> active = new HashSet<>(participants);
active.removeAll(defeatedParticipants);
active.removeAll(disconnectedParticipants);
active.removeAll(abandonedParticipants);
active.removeAll(pendingRevives.keySet());
return active;
}

void recordContribution(UUID playerId) {
if (participants.contains(playerId)) contributors.add(playerId);
}

/**
 * Credits a summoned entity's action to its owning participant through NewKingCombatRules. Sources
 * with no owner, or with an owner who is not a participant, credit nobody.
 */
void recordContributionFrom(LivingEntity source) {
if (source instanceof ServerPlayer player) {
recordContribution(player.m_20148_());
return;
}
NewKingCombatRules.ownerId(source).ifPresent(this::recordContribution);
}

/**
 * Same crediting as recordContributionFrom, but returns the credited id instead of recording it.
 * The result is empty when the source maps to no participant.
 */
Optional<UUID> creditedParticipantId(LivingEntity source) {
UUID credited = source instanceof ServerPlayer player
? player.m_20148_()
: NewKingCombatRules.ownerId(source).orElse(null);
return credited != null && participants.contains(credited)
? Optional.of(credited) : Optional.empty();
}

NewKingBossEntity boss() {
Entity entity = bossId == null ? null : level.m_8791_(bossId);
return entity instanceof NewKingBossEntity boss ? boss : null;
}

/**
 * Returns null for a kind with no tracked champion, for an id that no longer resolves, and for a
 * dead champion.
 */
OldKingdomLegionEntity champion(OldKingdomLegionKind kind) {
UUID entityId = champions.get(kind);
Entity entity = entityId == null ? null : level.m_8791_(entityId);
return entity instanceof OldKingdomLegionEntity legion && legion.m_6084_()
? legion : null;
}

/**
 * A missing entry counts as closed. The champion must also be alive, so a gate whose champion is
 * dead but not yet pruned is closed.
 */
boolean isGateOpen(OldKingdomLegionKind kind) {
return gates.getOrDefault(kind, false) && champion(kind) != null;
}

int livingSoldierCount(OldKingdomLegionKind kind) {
refreshFactionCache();
return factionSoldierCounts.getOrDefault(kind, 0);
}

int totalLivingSoldiers() {
refreshFactionCache();
return factionSoldierTotal;
}

int livingChampionCount() {
int total = 0;
for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
if (champion(kind) != null) total++;
}
return total;
}

/**
 * Online participants in this level who are alive and not spectating. A player awaiting revive is
 * excluded both by activeParticipantIds and by spectator mode.
 */
List<ServerPlayer> activePlayers() {
List<ServerPlayer> players = new ArrayList<>();
for (UUID participant : activeParticipantIds()) {
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participant);
if (player != null
&& player.m_9236_() == level
&& player.m_6084_()
&& !player.m_5833_()
) {
players.add(player);
}
}
return players;
}

/**
 * Advances the encounter one tick and returns false when the manager should end it. Eligibility
 * and entity checks run first so the phase handlers see pruned state. validateEntities may switch
 * to RESETTING, which ends the run in this same tick's switch. Queued waves, revives, lines and
 * expedition upkeep run in every phase.
 */
boolean tick() {
encounterTick++;
phaseTick++;
updateSoloRegaliaEligibility();
updateThroneAboveThroneEligibility();
validateEntities();
tickPendingWaves();
tickPendingRevives();
tickPendingRoyalLines();
tickExpeditionForces();
List<ServerPlayer> activePlayers = activePlayers();
// With nobody active, the counter advances only while no revive is pending, so a wiped party
// waiting on revives is kept. 300 empty ticks end the run, but this timeout never applies in
// VICTORY.
if (activePlayers.isEmpty() && phase != NewKingEncounterPhase.VICTORY) {
if (pendingRevives.isEmpty() && ++emptyTicks >= 300) return false;
} else {
emptyTicks = 0;
}
switch (phase) {
case INTRO -> tickIntro();
case THREE_ARMIES, THRONE_UNSTEADY -> {
tickAutomaticReinforcement();
tickExpeditionReinforcements();
NewKingBattleDirector.tick(this);
}
case LONE_KING -> NewKingBattleDirector.tick(this);
case LONE_KING_TRANSITION -> tickLoneKingTransition();
case VICTORY -> {
// Rewards are issued on the first victory tick. The phase then lasts VICTORY_TICKS before the run
// ends.
if (!rewardIssued) issueRewards();
if (phaseTick >= VICTORY_TICKS) return false;
}
case RESETTING -> { return false; }
}
// Boss sync and boundary enforcement run on every tick that did not return above.
syncBossState();
enforceBoundary();
return true;
}

/**
 * Drives the intro. The boss and all faction units are frozen and invulnerable, and the boss's
 * health rises from 1 to full along a smoothstep curve. The three armies enter at ticks 20, 60 and
 * 100. At the end everyone is unfrozen, combat and the timer start, and the reinforcement and
 * expedition deadlines are set.
 */
private void tickIntro() {
NewKingBossEntity boss = boss();
if (boss == null) {
phase = NewKingEncounterPhase.RESETTING;
return;
}
// The address is picked once, on the first intro tick. Picking the telescope key switches the
// intro to its longer form.
if (phaseTick == 1) {
openingAddressKey = selectOpeningAddress();
telescopeOpening = openingAddressKey.equals(
"message.fantasyweapons.new_king.address.telescope.first");
}
int introEndTick = telescopeOpening
? TELESCOPE_INTRO_END_TICK
: INTRO_END_TICK;
boss.m_21557_(true);
boss.m_20331_(true);
for (OldKingdomLegionEntity legion : factionLegionEntities()) {
legion.m_21557_(true);
legion.m_20331_(true);
legion.m_6710_(null);
legion.m_21573_().m_26573_();
}
float progress = Mth.m_14036_(phaseTick / (float) introEndTick, 0.0F, 1.0F);
// Smoothstep curve: progress 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1. With 500 max
// health, progress 0.5 puts the boss at 1 + 499 × 0.5 = 250.5.
float easedProgress = progress * progress * (3.0F - (2.0F * progress));
float awakenedHealth = 1.0F + ((boss.m_21233_() - 1.0F) * easedProgress);
boss.m_21153_(Math.min(boss.m_21233_(), awakenedHealth));
renderBossAwakening(boss, progress, introEndTick);
for (ServerPlayer player : activePlayers()) {
// A 10-tick effect at amplifier 4, ambient and hidden, reapplied on every intro tick so it lasts
// exactly as long as the intro.
player.m_7292_(new MobEffectInstance(
MobEffects.f_19606_,
10,
4,
true,
false,
false
));
}
// The telescope opening sends its own lines from tickTelescopeOpening instead of the tick-16
// address.
if (!telescopeOpening && phaseTick == 16) broadcastOpeningAddress();
if (phaseTick == 20) spawnOpeningArmy(OldKingdomLegionKind.JINJUN);
if (phaseTick == 60) spawnOpeningArmy(OldKingdomLegionKind.YUESHEN);
if (phaseTick == 100) spawnOpeningArmy(OldKingdomLegionKind.HUGUAN);
if (telescopeOpening) tickTelescopeOpening(boss);
if (phaseTick >= introEndTick) {
boss.m_21153_(boss.m_21233_());
setPhase(NewKingEncounterPhase.THREE_ARMIES);
automaticReinforcementInterval = RoyalBannerRules.interval(royalBannerMode, totalLivingSoldiers());
nextAutomaticReinforcementAt = level.m_46467_() + automaticReinforcementInterval;
nextExpeditionReinforcementAt = level.m_46467_()
+ EXPEDITION_FIRST_WAVE_TICKS;
expeditionKillProgress = 0;
expeditionFirstWaveArrived = false;
expeditionPreludeCanceled = false;
expeditionPreludeAnnounced = false;
expeditionMarchAnnounced = false;
// Random angle in 0..2π radians. It is kept so the first squad's prelude and its landing use the
// same direction.
expeditionApproachAngle = level.m_213780_().m_188500_()
* 6.2831854820251465;
// The long expedition dialogue plays if any present participant lacks the first-clear advancement.
// Otherwise the short version plays.
expeditionUsesFullNarrative = presentParticipants().stream()
.anyMatch(player -> !AdvancementHelper.hasAdvancementPath(player,
"boss_battles/ember_throne_first_clear"));
boss.m_21557_(false);
boss.m_20331_(false);
startCombatTimer();
for (OldKingdomLegionEntity legion : factionLegionEntities()) {
legion.m_21557_(false);
legion.m_20331_(false);
}
level.m_5594_(
null,
center,
SoundEvents.f_11894_,
SoundSource.HOSTILE,
1.4F,
0.72F
);
}
}

private static boolean hasLilithTelescope(ServerPlayer player) {
return player.m_150109_().f_35974_.stream()
.anyMatch(stack -> stack.m_150930_(MyMod.LILITH_TELESCOPE.get()));
}

/**
 * Builds one address key per active player by priority: full king set, then godified, then
 * ascended, then full starlight set, else challenger. Each player carrying the telescope adds a
 * telescope candidate, and one candidate is picked at random. With two players where one holds the
 * telescope there are three candidates, so the telescope opening has a 1 in 3 chance. Royal banner
 * mode always uses its own key.
 */
private String selectOpeningAddress() {
if (royalBannerMode) {
return "message.fantasyweapons.new_king.address.royal_banner";
}
List<String> candidates = new ArrayList<>();
for (ServerPlayer player : activePlayers()) {
boolean king = KingsFullSetBonusHandler.isWearingFullKingsSet(player);
boolean god = GodformHandler.isGodified(player);
if (king) {
candidates.add("message.fantasyweapons.new_king.address.king");
} else if (god) {
candidates.add("message.fantasyweapons.new_king.address.god");
} else if (YingJieAscension.isAscended(player)) {
candidates.add("message.fantasyweapons.new_king.address.immortal");
} else if (isWearingFullStarlightSet(player)) {
candidates.add("message.fantasyweapons.new_king.address.starlight");
} else {
candidates.add("message.fantasyweapons.new_king.address.challenger");
}
if (hasLilithTelescope(player)) {
candidates.add("message.fantasyweapons.new_king.address.telescope.first");
}
}
if (candidates.isEmpty()) {
return "message.fantasyweapons.new_king.address.challenger";
}
return candidates.get(level.m_213780_().m_188503_(candidates.size()));
}

/**
 * In the armor list, index 3 is the head slot, counting down to 0 for the feet.
 */
private static boolean isWearingFullStarlightSet(ServerPlayer player) {
NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
return armor.get(3).m_150930_(MyMod.STARLIGHT_CROWN.get())
&& armor.get(2).m_150930_(MyMod.STARLIGHT_CHESTPLATE.get())
&& armor.get(1).m_150930_(MyMod.STARLIGHT_LEGGINGS.get())
&& armor.get(0).m_150930_(MyMod.STARLIGHT_BOOTS.get());
}

/**
 * A blank key means no address was picked, for example when the intro never reached its first
 * tick.
 */
private void broadcastOpeningAddress() {
if (openingAddressKey.isBlank()) return;
Component address = Component.m_237115_(openingAddressKey)
.m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC);
for (ServerPlayer player : activePlayers()) {
player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 76, 18));
player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(address));
if (royalBannerMode) player.m_213846_(Component.m_237115_("message.fantasyweapons.new_king.royal_banner.rule").m_130940_(ChatFormatting.WHITE));
}
level.m_5594_(
null, center, SoundEvents.f_11880_,
SoundSource.HOSTILE, 0.65F, 0.62F
);
}

/**
 * Shows a title to present participants, who unlike activePlayers include defeated and reviving
 * players.
 */
private void broadcastRoyalLine(String translationKey,
int fadeIn, int stay, int fadeOut) {
Component line = Component.m_237115_(translationKey)
.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
for (ServerPlayer player : presentParticipants()) {
player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
fadeIn, stay, fadeOut));
player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(line));
}
}

private void broadcastExpeditionLine(String translationKey,
ExpeditionDialoguePacket.Channel channel,
ExpeditionDialoguePacket.Speaker speaker,
int fadeIn, int stay, int fadeOut) {
ExpeditionDialoguePacket packet = new ExpeditionDialoguePacket(
channel, speaker, Component.m_237115_(translationKey),
fadeIn, stay, fadeOut);
for (ServerPlayer player : presentParticipants()) {
ModMessages.sendToPlayer(packet, player);
}
}

/**
 * Participants online in this level, skipping abandoned and disconnected ones. Defeated and
 * reviving players are kept so they still see dialogue.
 */
private List<ServerPlayer> presentParticipants() {
List<ServerPlayer> players = new ArrayList<>();
for (UUID participant : participants) {
if (abandonedParticipants.contains(participant)
|| disconnectedParticipants.contains(participant)) continue;
ServerPlayer player = level.m_7654_().m_6846_()
.m_11259_(participant);
if (player != null && player.m_9236_() == level) players.add(player);
}
return players;
}

/**
 * Royal and expedition lines share one queue, and the expedition flag picks the broadcast path. A
 * negative delay is raised to 0, so the line shows the next time the queue is processed.
 */
private void queueRoyalLine(String translationKey, int delayTicks,
int fadeIn, int stay, int fadeOut) {
pendingRoyalLines.add(new PendingRoyalLine(translationKey,
level.m_46467_() + Math.max(0, delayTicks),
fadeIn, stay, fadeOut, false,
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE));
}

private void queueExpeditionLine(String translationKey, int delayTicks,
ExpeditionDialoguePacket.Channel channel,
ExpeditionDialoguePacket.Speaker speaker,
int fadeIn, int stay, int fadeOut) {
pendingRoyalLines.add(new PendingRoyalLine(translationKey,
level.m_46467_() + Math.max(0, delayTicks),
fadeIn, stay, fadeOut, true, channel, speaker));
}

/**
 * Shows every queued line whose time has come, in queue order; lines not yet due stay queued.
 * Clearing the queue, as boss death and the lone-king transition do, drops lines still waiting.
 */
private void tickPendingRoyalLines() {
long now = level.m_46467_();
Iterator<PendingRoyalLine> iterator = pendingRoyalLines.iterator();
while (iterator.hasNext()) {
PendingRoyalLine line = iterator.next();
if (now < line.showAt()) continue;
if (line.expedition()) {
broadcastExpeditionLine(line.translationKey(), line.channel(),
line.speaker(), line.fadeIn(), line.stay(), line.fadeOut());
} else {
broadcastRoyalLine(line.translationKey(), line.fadeIn(),
line.stay(), line.fadeOut());
}
iterator.remove();
}
}

/**
 * Telescope intro schedule: the first line at tick 110 and the second at 142, with the champions
 * turning toward the boss over overlapping windows. From tick 155 to 194, HUGUAN turns instead to
 * face the nearest active player.
 */
private void tickTelescopeOpening(NewKingBossEntity boss) {
if (phaseTick == 110) {
broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.first",
8, 30, 10);
} else if (phaseTick == 142) {
broadcastRoyalLine("message.fantasyweapons.new_king.address.telescope.second",
8, 58, 12);
level.m_5594_(null, boss.m_20183_(),
SoundEvents.f_11880_, SoundSource.HOSTILE, 0.72F, 0.52F);
}
if (phaseTick >= 106 && phaseTick <= 158) {
faceOpeningChampion(OldKingdomLegionKind.JINJUN, boss.m_146892_(), 0.24F);
}
if (phaseTick >= 124 && phaseTick <= 190) {
faceOpeningChampion(OldKingdomLegionKind.YUESHEN, boss.m_146892_(), 0.12F);
}
if (phaseTick >= 140 && phaseTick <= 154) {
faceOpeningChampion(OldKingdomLegionKind.HUGUAN, boss.m_146892_(), 0.16F);
} else if (phaseTick >= 155 && phaseTick <= 194) {
OldKingdomLegionEntity huguan = champion(OldKingdomLegionKind.HUGUAN);
ServerPlayer target = huguan == null
? null
: activePlayers().stream()
.min(Comparator.comparingDouble(huguan::m_20280_))
.orElse(null);
if (target != null) {
faceOpeningChampion(OldKingdomLegionKind.HUGUAN,
target.m_146892_(), 0.30F);
}
}
}

/**
 * Freezes the champion and turns it a fraction turnRate of the way toward the target on each call;
 * the head turns 35% faster, capped at 1. Yaw is the horizontal angle in degrees minus 90, and
 * pitch is the negated elevation angle. A target straight along +Z therefore gives yaw 0.
 */
private void faceOpeningChampion(OldKingdomLegionKind kind, Vec3 target, float turnRate) {
OldKingdomLegionEntity entity = champion(kind);
if (entity == null) return;
entity.m_21557_(true);
entity.m_21573_().m_26573_();
Vec3 offset = target.m_82546_(entity.m_146892_());
double horizontal = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
float targetYaw = (float) (Mth.m_14136_(offset.f_82481_, offset.f_82479_)
* 57.2957763671875) - 90.0F;
float targetPitch = (float) -(Mth.m_14136_(offset.f_82480_, horizontal)
* 57.2957763671875);
float bodyYaw = Mth.m_14189_(turnRate, entity.f_20883_, targetYaw);
entity.m_5618_(bodyYaw);
entity.m_146922_(bodyYaw);
entity.m_5616_(Mth.m_14189_(Math.min(1.0F, turnRate * 1.35F),
entity.m_6080_(), targetYaw));
entity.m_146926_(Mth.m_14189_(turnRate, entity.m_146909_(), targetPitch));
}

/**
 * Particles and sounds for the boss awakening, scaled by intro progress. The ember colour shifts
 * from deep red toward orange-gold as progress rises.
 */
private void renderBossAwakening(
NewKingBossEntity boss,
float progress,
int introEndTick
) {
Vec3 origin = boss.m_20182_();
int tick = phaseTick;
Vector3f emberColor = new Vector3f(
0.58F + 0.42F * progress,
0.08F + 0.58F * progress,
0.02F + 0.12F * progress
);
// Every second tick, four spiral arms 90 degrees apart. Each arm climbs over a 28-tick cycle,
// offset 7 ticks from the next so they rise out of step.
if ((tick & 1) == 0) {
double radius = 0.65D + progress * 1.25D;
double rotation = tick * (0.11D + progress * 0.05D);
for (int arm = 0; arm < 4; arm++) {
double angle = rotation + arm * 1.5707964F;
double y = origin.f_82480_ + 0.15D
+ ((tick + arm * 7) % 28) / 28.0D
* (1.4D + progress * 1.2D);
level.m_8767_(
new DustParticleOptions(emberColor, 0.85F + progress * 0.70F),
origin.f_82479_ + Math.cos(angle) * radius,
y,
origin.f_82481_ + Math.sin(angle) * radius,
1, 0.0D, 0.0D, 0.0D, 0.0D
);
}
}
if (tick % 4 == 0) {
level.m_8767_(
ParticleTypes.f_175834_,
origin.f_82479_,
origin.f_82480_ + 0.25D,
origin.f_82481_,
3 + Mth.m_14143_(progress * 5.0F),
0.70D + progress * 0.50D,
0.12D,
0.70D + progress * 0.50D,
0.015D + progress * 0.020D
);
level.m_8767_(
ParticleTypes.f_123783_,
origin.f_82479_, origin.f_82480_ + 0.1D, origin.f_82481_,
2, 0.85D, 0.08D, 0.85D, 0.005D
);
}
// Every 35 ticks, a ring of 28 dust points with a pulse sound whose volume and pitch grow with
// progress.
if (tick % 35 == 0) {
double pulseRadius = 1.0D + progress * 2.15D;
double pulseY = origin.f_82480_ + 1.55D + progress * 0.45D;
int points = 28;
for (int point = 0; point < points; point++) {
double angle = 6.2831855F * point / points;
level.m_8767_(
new DustParticleOptions(
new Vector3f(1.0F, 0.58F + progress * 0.30F, 0.08F),
1.25F + progress
),
origin.f_82479_ + Math.cos(angle) * pulseRadius,
pulseY,
origin.f_82481_ + Math.sin(angle) * pulseRadius,
1, 0.0D, 0.0D, 0.0D, 0.0D
);
}
level.m_5594_(
null,
boss.m_20183_(),
SoundEvents.f_12376_,
SoundSource.HOSTILE,
0.65F + progress * 0.55F,
0.55F + progress * 0.75F
);
}
if (tick == 1) {
level.m_5594_(
null,
boss.m_20183_(),
SoundEvents.f_12554_,
SoundSource.HOSTILE,
0.85F,
0.52F
);
} else if (tick == introEndTick) {
level.m_8767_(
ParticleTypes.f_123747_,
origin.f_82479_, origin.f_82480_ + 1.7D, origin.f_82481_,
1, 0.0D, 0.0D, 0.0D, 0.0D
);
level.m_8767_(
ParticleTypes.f_123744_,
origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_,
56, 1.80D, 1.50D, 1.80D, 0.10D
);
}
}

/**
 * Opens the gate and spawns the champion plus four soldiers in formation. A champion that fails to
 * spawn is never tracked, so that gate counts as closed from then on.
 */
private void spawnOpeningArmy(OldKingdomLegionKind kind) {
Vec3 gate = gatePosition(kind);
renderGate(kind, gate, true);
OldKingdomLegionEntity champion = spawnLegion(kind, true, gate, 20);
if (champion != null) champions.put(kind, champion.m_20148_());
for (int index = 0; index < 4; index++) {
Vec3 offset = formationOffset(kind, index, 4);
OldKingdomLegionEntity soldier =
spawnLegion(kind, false, gate.m_82549_(offset), 20);
if (soldier != null) soldiers.get(kind).add(soldier.m_20148_());
}
}

/**
 * Spawns a legion member facing the arena center; on failure it discards the entity and returns
 * null. The multiplier is 1 + 0.30 per player beyond the first, so three players give 1.6. A
 * successful spawn drops the faction cache, so counts include the new unit on the next read.
 */
OldKingdomLegionEntity spawnLegion(
OldKingdomLegionKind kind,
boolean champion,
Vec3 position,
int entranceTicks
) {
double championMultiplier = 1.0D
+ 0.30D * Math.max(0, lockedParticipantCount - 1);
OldKingdomLegionEntity entity = NewKingUnitFactory.createLegionMember(
level,
id,
kind,
champion,
championMultiplier
);
if (entity == null) return null;
entity.m_7678_(
position.f_82479_,
position.f_82480_,
position.f_82481_,
(float) (Mth.m_14136_(
center.m_123343_() + 0.5D - position.f_82481_,
center.m_123341_() + 0.5D - position.f_82479_
) * 57.2957763671875) - 90.0F,
0.0F
);
entity.setEntranceTicks(entranceTicks);
if (!level.m_7967_(entity)) {
entity.m_146870_();
return null;
}
factionCacheTick = Long.MIN_VALUE;
return entity;
}

/**
 * Handles the boss's death once. The credited killer, whether all champions lived, and the victory
 * recipients are recorded before the phase check. The fight then switches to VICTORY: queued
 * lines, scheduled tasks, abilities and waves are cancelled, the expedition retreats, and every
 * faction unit is frozen, made invulnerable and set to dissolve.
 */
void onBossKilled(NewKingBossEntity killedBoss, UUID creditedKiller) {
if (bossId == null || !bossId.equals(killedBoss.m_20148_()) || bossDeathConfirmed) return;
updateSoloRegaliaEligibility();
bossDeathConfirmed = true;
finishCombatTimer();
// A killer who is not a participant is stored as null, so nobody gets the killer-only
// advancements.
bossKillerId = creditedKiller != null && participants.contains(creditedKiller)
? creditedKiller : null;
allChampionsAliveAtBossDeath = livingChampionCount()
== OldKingdomLegionKind.values().length;
victoryRecipients.clear();
participants.stream()
.filter(playerId -> !abandonedParticipants.contains(playerId))
.filter(playerId -> !disconnectedParticipants.contains(playerId))
.forEach(victoryRecipients::add);
if (phase == NewKingEncounterPhase.VICTORY
|| phase == NewKingEncounterPhase.RESETTING) return;
pendingRoyalLines.clear();
broadcastRoyalLine("message.fantasyweapons.new_king.death", 10, 62, 22);
setPhase(NewKingEncounterPhase.VICTORY);
DelayedTaskScheduler.closeScope(id);
NewKingAbilityRuntime.cancelEncounter(id);
pendingWaves.clear();
beginExpeditionRetreat();
for (OldKingdomLegionEntity entity : factionLegionEntities()) {
entity.m_21557_(true);
entity.m_20331_(true);
entity.m_6710_(null);
entity.m_21573_().m_26573_();
entity.m_20124_(Pose.CROUCHING);
entity.startDissolving();
}
level.m_5594_(
null,
center,
SoundEvents.f_12556_,
SoundSource.HOSTILE,
1.5F,
0.70F
);
}

void onChampionDeath(
OldKingdomLegionEntity entity,
UUID creditedKiller
) {
OldKingdomLegionKind kind = entity.getLegionKind();
UUID tracked = champions.get(kind);
if (tracked == null || !tracked.equals(entity.m_20148_())) return;
// Measured before removal, so it is true only for the first champion to fall, while every kind is
// still tracked.
boolean firstChampionKill = champions.size()
== OldKingdomLegionKind.values().length;
if (creditedKiller != null && participants.contains(creditedKiller)) {
championKills.computeIfAbsent(creditedKiller,
ignored -> new HashSet<>()).add(kind);
}
champions.remove(kind);
championDeathOrder.add(kind);
gates.put(kind, false);
pendingWaves.removeIf(wave -> wave.kind == kind);
renderGate(kind, gatePosition(kind), false);
int remainingChampions = champions.size();
if (creditedKiller != null && participants.contains(creditedKiller)) {
ServerPlayer credited = level.m_7654_().m_6846_().m_11259_(creditedKiller);
if (credited != null) {
EmberThroneEpilogueManager.recordChampionKill(credited, kind,
firstChampionKill, remainingChampions == 0);
}
}
if (remainingChampions == 0) {
startLoneKingTransition();
return;
}
if (remainingChampions == 2) {
broadcastRoyalLine("message.fantasyweapons.new_king.champion_first." + kind.m_7912_(),
7, 42, 12);
} else if (remainingChampions == 1) {
broadcastRoyalLine("message.fantasyweapons.new_king.champion_second.first",
7, 40, 10);
queueRoyalLine("message.fantasyweapons.new_king.champion_second.second", 48,
7, 46, 12);
}
// The first champion death moves THREE_ARMIES to THRONE_UNSTEADY; later deaths keep the phase.
if (phase == NewKingEncounterPhase.THREE_ARMIES) {
setPhase(NewKingEncounterPhase.THRONE_UNSTEADY);
}
}

void onSoldierDeath(OldKingdomLegionEntity entity) {
soldiers.get(entity.getLegionKind()).remove(entity.m_20148_());
factionCacheTick = Long.MIN_VALUE;
}

/**
 * Counts toward an extra expedition squad only in the two army phases, and only after the first
 * squad has landed.
 */
void recordPlayerFactionKill() {
if (phase != NewKingEncounterPhase.THREE_ARMIES
&& phase != NewKingEncounterPhase.THRONE_UNSTEADY) return;
if (!expeditionFirstWaveArrived) return;
expeditionKillProgress = Math.min(
EXPEDITION_KILL_THRESHOLD,
expeditionKillProgress + 1
);
}

/**
 * Starts the interlude after the last champion falls. It cancels the expedition prelude if no
 * squad has landed yet, ends abilities and the major lock, clears waves and lines, and orders the
 * expedition away. The boss is frozen and returned to the throne.
 */
private void startLoneKingTransition() {
pendingRoyalLines.clear();
cancelExpeditionPrelude();
// Banner officers are not counted in totalLivingSoldiers, so a field holding only officers takes
// the shorter sequence without tribute lines.
loneKingHasTribute = totalLivingSoldiers() > 0;
setPhase(NewKingEncounterPhase.LONE_KING_TRANSITION);
NewKingAbilityRuntime.cancelEncounter(id);
majorCaster = null;
majorLockedUntil = 0L;
pendingWaves.clear();
absorbedSoldiers = 0;
beginExpeditionRetreat();
NewKingBossEntity boss = boss();
if (boss != null) {
boss.m_8127_();
boss.m_21557_(true);
boss.m_20331_(true);
boss.m_6710_(null);
boss.m_21573_().m_26573_();
Vec3 thronePosition = thronePosition();
boss.m_6021_(
thronePosition.f_82479_,
thronePosition.f_82480_,
thronePosition.f_82481_
);
}
arrangeKneelingSoldiers();
}

/**
 * Keeps the boss frozen on the throne and plays dialogue on fixed ticks. With tribute, soldiers
 * are absorbed at tick 104 and the phase lasts 190 ticks; otherwise it lasts 110. At the end the
 * boss is released into LONE_KING.
 */
private void tickLoneKingTransition() {
NewKingBossEntity boss = boss();
if (boss == null) {
phase = NewKingEncounterPhase.RESETTING;
return;
}
boss.m_21557_(true);
boss.m_20331_(true);
boss.m_20256_(Vec3.f_82478_);
if (phaseTick % 4 == 0) {
level.m_8767_(
ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 2.2D, boss.m_20189_(),
16, 1.10D, 1.0D, 1.10D, 0.025D
);
level.m_8767_(
ParticleTypes.f_123745_,
boss.m_20185_(), boss.m_20186_() + 1.2D, boss.m_20189_(),
8, 1.80D, 0.50D, 1.80D, 0.015D
);
}
if (loneKingHasTribute) {
if (phaseTick == 6) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.return",
8, 38, 10);
} else if (phaseTick == 50) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.loyalty",
8, 44, 12);
} else if (phaseTick == 104) {
absorbRemainingSoldiers();
} else if (phaseTick == 112) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed",
8, 38, 10);
} else if (phaseTick == 152) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge",
8, 50, 12);
}
} else if (phaseTick == 10) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.absorbed",
8, 38, 10);
} else if (phaseTick == 54) {
broadcastRoyalLine("message.fantasyweapons.new_king.lone_king.challenge",
8, 46, 12);
}
int transitionTicks = loneKingHasTribute
? LONE_KING_TRIBUTE_TRANSITION_TICKS
: LONE_KING_TRANSITION_TICKS;
if (phaseTick >= transitionTicks) {
boss.m_21557_(false);
boss.m_20331_(false);
setPhase(NewKingEncounterPhase.LONE_KING);
NewKingWarStompAbility.enterLoneKing(boss, level.m_46467_());
level.m_5594_(
null, boss.m_20183_(), SoundEvents.f_12377_.m_203334_(),
SoundSource.HOSTILE, 2.0F, 0.55F
);
}
}

/**
 * Places each surviving non-champion on a ring around the center, evenly spaced by angle. Each is
 * frozen, crouching and looking at a point 1.8 above the center. Radii cycle 6, 7.4 and 8.8 by
 * index, so neighbours stagger.
 */
private void arrangeKneelingSoldiers() {
List<OldKingdomLegionEntity> remaining = factionLegionEntities().stream()
.filter(entity -> !entity.isChampion() && entity.m_6084_())
.toList();
for (int index = 0; index < remaining.size(); index++) {
OldKingdomLegionEntity soldier = remaining.get(index);
double angle = Math.PI * 2.0D * index / Math.max(1, remaining.size());
double radius = 6.0D + index % 3 * 1.4D;
soldier.m_6021_(
center.m_123341_() + 0.5D + Math.cos(angle) * radius,
center.m_123342_(),
center.m_123343_() + 0.5D + Math.sin(angle) * radius
);
soldier.m_21557_(true);
soldier.m_20331_(true);
soldier.m_6710_(null);
soldier.m_20124_(Pose.CROUCHING);
soldier.m_21563_().m_24946_(
center.m_123341_() + 0.5D,
center.m_123342_() + 1.8D,
center.m_123343_() + 0.5D
);
}
}

/**
 * Draws a particle line from each living non-champion to the boss and removes it, then heals the
 * boss 2 per unit; seven units heal 14. The soldier id sets are emptied because every soldier is
 * gone.
 */
private void absorbRemainingSoldiers() {
NewKingBossEntity boss = boss();
if (boss == null) return;
for (OldKingdomLegionEntity soldier : factionLegionEntities()) {
if (soldier.isChampion() || !soldier.m_6084_()) continue;
absorbedSoldiers++;
Vec3 from = soldier.m_146892_();
Vec3 to = boss.m_146892_();
int points = 12;
for (int point = 0; point <= points; point++) {
Vec3 position = from.m_165921_(to, point / (double) points);
level.m_8767_(
ParticleTypes.f_123745_,
position.f_82479_, position.f_82480_, position.f_82481_,
2, 0.08D, 0.08D, 0.08D, 0.01D
);
}
soldier.m_146870_();
}
boss.m_5634_(absorbedSoldiers * 2.0F);
for (Set<UUID> ids : soldiers.values()) ids.clear();
}

/**
 * Manual request, subject to the 40-tick throttle.
 */
void scheduleReinforcement() {
scheduleReinforcement(false);
}

/**
 * Queues one wave 20 ticks ahead for an open gate with the fewest living soldiers, breaking ties
 * at random. Nothing is queued outside active combat, in LONE_KING, or when living soldiers plus
 * the already queued waves would reach the cap. Automatic calls skip the throttle. In royal banner
 * mode a wave may instead arrive from a random point outside the arena.
 */
private void scheduleReinforcement(boolean automatic) {
if (!phase.isCombatActive()
|| phase == NewKingEncounterPhase.LONE_KING
|| (!automatic && level.m_46467_() < nextReinforcementAt)
) return;
// Each queued wave is counted at the current wave size. For example, with a cap of 30, 20 living
// soldiers and two queued waves of 5 make 30, which blocks another wave.
if (totalLivingSoldiers() + pendingWaves.size() * RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers())
>= RoyalBannerRules.soldierCap(royalBannerMode)) return;
List<OldKingdomLegionKind> open = new ArrayList<>();
int minimum = Integer.MAX_VALUE;
for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
if (!isGateOpen(kind)) continue;
int count = livingSoldierCount(kind);
// Example: counts of 3, 1 and 1 leave the two kinds with 1 as candidates.
if (count < minimum) {
minimum = count;
open.clear();
}
if (count == minimum) open.add(kind);
}
if (open.isEmpty()) return;
OldKingdomLegionKind kind =
open.get(level.m_213780_().m_188503_(open.size()));
boolean outer = RoyalBannerRules.outerReinforcement(royalBannerMode, level.m_213780_().m_188501_());
Vec3 outerOrigin = outer ? expeditionOrigin(false) : null;
pendingWaves.add(new PendingWave(
kind, level.m_46467_() + 20L, outer, outerOrigin
));
nextReinforcementAt = level.m_46467_() + 40L;
NewKingBossEntity boss = boss();
if (boss != null) boss.setReinforcementKind(kind.index());
if (outer) renderOuterReinforcement(kind, outerOrigin);
else renderGate(kind, gatePosition(kind), true);
}

/**
 * The interval depends on how many soldiers live, so when it changes the pending deadline shifts
 * by the difference. If it drops from 200 to 120, the next wave comes 80 ticks sooner instead of
 * waiting out the old interval.
 */
private void tickAutomaticReinforcement() {
long now = level.m_46467_();
int interval = RoyalBannerRules.interval(royalBannerMode, totalLivingSoldiers());
nextAutomaticReinforcementAt += interval - automaticReinforcementInterval;
automaticReinforcementInterval = interval;
if (now < nextAutomaticReinforcementAt) return;
nextAutomaticReinforcementAt = now + interval;
scheduleReinforcement(true);
}

/**
 * Before the first squad lands this runs the prelude. After that it sends a squad every
 * EXPEDITION_INTERVAL_TICKS, plus an extra one whenever kill progress reaches the threshold. A
 * non-positive deadline is re-armed from now.
 */
private void tickExpeditionReinforcements() {
long now = level.m_46467_();
if (nextExpeditionReinforcementAt <= 0L) {
nextExpeditionReinforcementAt = now
+ (expeditionFirstWaveArrived
? EXPEDITION_INTERVAL_TICKS : EXPEDITION_FIRST_WAVE_TICKS);
}
if (!expeditionFirstWaveArrived) {
tickExpeditionPrelude(now);
return;
}
if (now >= nextExpeditionReinforcementAt) {
nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
spawnExpeditionSquad(false);
}
if (expeditionKillProgress >= EXPEDITION_KILL_THRESHOLD) {
// Progress is spent only when the squad actually spawns, so a blocked squad is retried on later
// ticks.
if (spawnExpeditionSquad(false)) {
expeditionKillProgress -= EXPEDITION_KILL_THRESHOLD;
}
}
}

/**
 * Counts down to the first landing: the horn sounds at 120 ticks left and the flags line plays at
 * 60. Approach particles grow every 10 game ticks; 60 ticks left gives progress 0.5. Once the
 * deadline passes it retries each tick until a full squad spawns, then queues the arrival dialogue
 * and schedules the next squad.
 */
private void tickExpeditionPrelude(long now) {
if (expeditionPreludeCanceled) return;
long remaining = nextExpeditionReinforcementAt - now;
Vec3 origin = expeditionOrigin(true);
if (!expeditionPreludeAnnounced
&& remaining <= EXPEDITION_PRELUDE_TICKS) {
expeditionPreludeAnnounced = true;
broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.horn",
ExpeditionDialoguePacket.Channel.NARRATION,
ExpeditionDialoguePacket.Speaker.NONE, 5, 40, 10);
level.m_5594_(null, BlockPos.m_274446_(origin),
SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 5.4F, 0.72F);
}
if (!expeditionMarchAnnounced
&& remaining <= EXPEDITION_MARCH_TICKS) {
expeditionMarchAnnounced = true;
broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.flags",
ExpeditionDialoguePacket.Channel.NARRATION,
ExpeditionDialoguePacket.Speaker.NONE, 5, 42, 10);
level.m_5594_(null, BlockPos.m_274446_(origin),
SoundEvents.f_11977_, SoundSource.PLAYERS,
4.8F, 0.86F);
level.m_5594_(null, BlockPos.m_274446_(origin),
SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.74F);
}
if (expeditionPreludeAnnounced && now % 10 == 0) {
renderExpeditionApproach(origin,
Mth.m_14008_(1.0D - remaining / (double) EXPEDITION_PRELUDE_TICKS,
0.0D, 1.0D));
}
if (remaining <= 0L && spawnExpeditionSquad(true)) {
expeditionFirstWaveArrived = true;
expeditionKillProgress = 0;
nextExpeditionReinforcementAt = now + EXPEDITION_INTERVAL_TICKS;
queueFirstExpeditionDialogue();
}
}

/**
 * Stops the first landing for good if it has not happened yet. Players hear that it was called off
 * only if the horn had already sounded.
 */
private void cancelExpeditionPrelude() {
if (expeditionFirstWaveArrived || expeditionPreludeCanceled) return;
expeditionPreludeCanceled = true;
nextExpeditionReinforcementAt = -1L;
expeditionKillProgress = 0;
if (expeditionPreludeAnnounced) {
broadcastExpeditionLine("message.fantasyweapons.expedition.prelude.canceled",
ExpeditionDialoguePacket.Channel.NARRATION,
ExpeditionDialoguePacket.Speaker.NONE, 5, 44, 10);
}
}

/**
 * Parties that have cleared before get a short exchange. Otherwise nine lines play 44 ticks apart
 * from 8 ticks after landing, so the last shows at 8 + 8 × 44 = 360 ticks.
 */
private void queueFirstExpeditionDialogue() {
if (!expeditionUsesFullNarrative) {
queueExpeditionLine("message.fantasyweapons.expedition.short.first", 8,
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE, 4, 34, 8);
queueExpeditionLine("message.fantasyweapons.expedition.short.second", 58,
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN, 4, 38, 8);
return;
}
ExpeditionLine[] lines = new ExpeditionLine[] {
new ExpeditionLine("message.fantasyweapons.expedition.arrival",
ExpeditionDialoguePacket.Channel.NARRATION,
ExpeditionDialoguePacket.Speaker.NONE),
new ExpeditionLine("message.fantasyweapons.expedition.soldier.city",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.CROWNLESS_EXPEDITION),
new ExpeditionLine("message.fantasyweapons.expedition.archer.land",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE),
new ExpeditionLine("message.fantasyweapons.expedition.soldier.living",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE),
new ExpeditionLine("message.fantasyweapons.expedition.captain.arrived",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN),
new ExpeditionLine("message.fantasyweapons.expedition.captain.conquest",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE),
new ExpeditionLine("message.fantasyweapons.expedition.captain.returned",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NONE),
new ExpeditionLine("message.fantasyweapons.expedition.king",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.NEW_KING),
new ExpeditionLine("message.fantasyweapons.expedition.captain.answer",
ExpeditionDialoguePacket.Channel.DIALOGUE,
ExpeditionDialoguePacket.Speaker.WHITE_BANNER_CAPTAIN)
};
for (int index = 0; index < lines.length; index++) {
ExpeditionLine line = lines[index];
queueExpeditionLine(line.translationKey(), 8 + index * 44, line.channel(),
line.speaker(), 4, 30, 8);
}
}

/**
 * Picks a point on a circle around the center. The first wave uses the stored angle at radius 76,
 * and later waves a random angle at radius 76 to 83. The height is half a block below the block
 * centre.
 */
private Vec3 expeditionOrigin(boolean firstWave) {
double angle = firstWave && !Double.isNaN(expeditionApproachAngle)
? expeditionApproachAngle
: level.m_213780_().m_188500_() * 6.2831854820251465;
double radius = firstWave ? 76.0D : 76.0D + level.m_213780_().m_188500_() * 7.0D;
return Vec3.m_82512_(center)
.m_82520_(Math.cos(angle) * radius, -0.5D, Math.sin(angle) * radius);
}

/**
 * Banner-like particles at the approach point, seen only by present participants. They form a pole
 * of 11 points, a four-row flag whose width grows from 3 points at progress 0 to 7 at progress 1,
 * two echo columns 3.2 blocks to each side, and a dust cloud.
 */
private void renderExpeditionApproach(Vec3 origin, double progress) {
Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
DustParticleOptions ivory = new DustParticleOptions(
new Vector3f(0.94F, 0.93F, 0.86F),
0.75F + (float) progress * 0.75F);
double rise = 0.8D + progress * 1.4D;
for (int point = 0; point <= 10; point++) {
sendExpeditionParticle(ivory,
origin.m_82520_(0.0D, 0.25D + point * rise / 10.0D, 0.0D),
1, 0.0D, 0.0D, 0.0D, 0.0D);
}
int columns = 3 + Mth.m_14107_(progress * 4.0D);
for (int row = 0; row < 4; row++) {
for (int column = 1; column <= columns; column++) {
Vec3 point = origin.m_82520_(0.0D, 0.25D + rise - row * 0.2D, 0.0D)
.m_82549_(side.m_82490_(column * 0.22D));
sendExpeditionParticle(ivory, point, 1, 0.0D, 0.0D, 0.0D, 0.0D);
}
}
for (int echo = -1; echo <= 1; echo += 2) {
Vec3 echoOrigin = origin.m_82549_(side.m_82490_(echo * 3.2D));
sendExpeditionParticle(ivory,
echoOrigin.m_82520_(0.0D, 0.9D + progress, 0.0D),
5, 0.08D, 0.65D, 0.08D, 0.0D);
}
sendExpeditionParticle(ParticleTypes.f_123796_,
origin.m_82520_(0.0D, 0.15D, 0.0D),
5 + Mth.m_14107_(progress * 8.0D),
2.4D, 0.12D, 2.4D, 0.020D);
}

/**
 * Sends the particle to each present participant separately with the long-distance flag set, so it
 * shows at the far approach point.
 */
private void sendExpeditionParticle(
ParticleOptions particle,
Vec3 position,
int count,
double spreadX,
double spreadY,
double spreadZ,
double speed
) {
for (ServerPlayer player : presentParticipants()) {
level.m_8624_(
player,
particle,
true,
position.f_82479_,
position.f_82480_,
position.f_82481_,
count,
spreadX,
spreadY,
spreadZ,
speed
);
}
}

/**
 * Spawns a ten-unit squad: a captain at the front, then three rows of three, the last unit being
 * the archer. Rows step 1.65 blocks inward and columns sit at -1.75, 0 and 1.75 to the side; index
 * 9 gives formation index 8, row 3 and offset 1.75. The squad is all or nothing: if any unit
 * fails, the spawned ones are discarded and false is returned. Nothing spawns at the soft cap or
 * in the lone-king phases.
 */
private boolean spawnExpeditionSquad(boolean firstWave) {
if (livingExpeditionCount() >= EXPEDITION_SOFT_CAP
|| phase == NewKingEncounterPhase.LONE_KING_TRANSITION
|| phase == NewKingEncounterPhase.LONE_KING
) return false;
Vec3 origin = expeditionOrigin(firstWave);
Vec3 inward = Vec3.m_82512_(center).m_82546_(origin)
.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
List<ExpeditionLegionEntity> spawnedUnits = new ArrayList<>();
for (int index = 0; index < EXPEDITION_SQUAD_SIZE; index++) {
boolean captain = index == 0;
boolean archer = index == EXPEDITION_SQUAD_SIZE - 1;
int formationIndex = Math.max(0, index - 1);
int row = captain ? 0 : 1 + formationIndex / 3;
double lateral = captain ? 0.0D : ((formationIndex % 3) - 1) * 1.75D;
Vec3 position = origin.m_82549_(inward.m_82490_(row * 1.65D))
.m_82549_(side.m_82490_(lateral));
ExpeditionLegionEntity unit =
NewKingUnitFactory.createExpeditionMember(level, id, captain, archer);
if (unit == null) continue;
float yaw = (float) (Mth.m_14136_(inward.f_82481_, inward.f_82479_)
* 57.2957763671875) - 90.0F;
unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
// In the first wave the captain enters at once and leaps 10 blocks inward, while the others wait
// 30 ticks.
unit.setEntranceTicks(firstWave ? (captain ? 0 : 30) : 20);
if (!level.m_7967_(unit)) {
unit.m_146870_();
continue;
}
expeditionUnits.add(unit.m_20148_());
expeditionCacheTick = Long.MIN_VALUE;
spawnedUnits.add(unit);
if (firstWave && captain) {
unit.startArrivalLeap(position.m_82549_(inward.m_82490_(10.0D)));
}
}
if (spawnedUnits.size() != EXPEDITION_SQUAD_SIZE) {
for (ExpeditionLegionEntity unit : spawnedUnits) {
expeditionUnits.remove(unit.m_20148_());
unit.m_146870_();
}
expeditionCacheTick = Long.MIN_VALUE;
return false;
}
sendExpeditionParticle(
new DustParticleOptions(new Vector3f(0.94F, 0.91F, 0.74F), 1.75F),
origin.m_82520_(0.0D, 0.4D, 0.0D), 100, 3.2D, 1.6D, 3.2D, 0.030D
);
sendExpeditionParticle(ParticleTypes.f_123759_,
origin.m_82520_(0.0D, 0.6D, 0.0D), 56, 2.5D, 1.0D, 2.5D, 0.045D);
if (firstWave) {
level.m_5594_(null, BlockPos.m_274446_(origin),
SoundEvents.f_11980_, SoundSource.PLAYERS, 4.8F, 0.74F);
level.m_5594_(null, BlockPos.m_274446_(origin),
SoundEvents.f_11677_, SoundSource.PLAYERS, 4.4F, 0.92F);
} else {
// Later squads cycle through the horn sounds in order, wrapping around with floorMod.
ImmutableList<Holder.Reference<SoundEvent>> horns = SoundEvents.f_215702_;
level.m_5594_(null, BlockPos.m_274446_(origin), horns.get(
Math.floorMod(expeditionHornIndex++, horns.size())).m_203334_(),
SoundSource.PLAYERS, 5.0F, 1.0F);
}
return true;
}

/**
 * Drops ids of missing or dead units, and invalidates the cache if its count disagrees. It then
 * hands this tick's unit list to the army tactics.
 */
private void tickExpeditionForces() {
List<ExpeditionLegionEntity> units = expeditionLegionEntities();
expeditionUnits.removeIf(unitId -> {
Entity entity = level.m_8791_(unitId);
return !(entity instanceof ExpeditionLegionEntity unit) || !unit.m_6084_();
});
if (expeditionLivingTotal != expeditionUnits.size()) expeditionCacheTick = Long.MIN_VALUE;
ExpeditionArmyTactics.tick(this, units);
}

private void beginExpeditionRetreat() {
for (ExpeditionLegionEntity unit : expeditionLegionEntities()) {
unit.beginRetreat();
}
}

/**
 * Reads through the per-tick cache, which also refreshes expeditionLivingTotal.
 */
int livingExpeditionCount() {
expeditionLegionEntities();
return expeditionLivingTotal;
}

int expeditionKillProgress() { return expeditionKillProgress; }

/**
 * Returns -1 outside the army phases; otherwise the ticks until the next squad, never negative.
 */
int expeditionReinforcementTicks() {
if (phase != NewKingEncounterPhase.THREE_ARMIES
&& phase != NewKingEncounterPhase.THRONE_UNSTEADY) return -1;
return (int) Math.max(0L, nextExpeditionReinforcementAt - level.m_46467_());
}

/**
 * Spawns each wave that has come due, skipping any whose gate has closed or that comes due in the
 * lone-king phases. The wave size is trimmed to the room left under the soldier cap. Gate waves
 * first break player blocks within 5.5 blocks horizontally and 8 vertically of the gate. Once no
 * waves are queued, the boss's reinforcement marker is cleared.
 */
private void tickPendingWaves() {
if (pendingWaves.isEmpty()) return;
Iterator<PendingWave> iterator = pendingWaves.iterator();
while (iterator.hasNext()) {
PendingWave wave = iterator.next();
if (level.m_46467_() < wave.spawnAt) continue;
iterator.remove();
if (!isGateOpen(wave.kind)
|| phase == NewKingEncounterPhase.LONE_KING_TRANSITION
|| phase == NewKingEncounterPhase.LONE_KING
) continue;
int available = Math.max(0, RoyalBannerRules.soldierCap(royalBannerMode) - totalLivingSoldiers());
int amount = Math.min(RoyalBannerRules.waveSize(royalBannerMode, totalLivingSoldiers()), available);
Vec3 origin = wave.outer ? wave.origin : gatePosition(wave.kind);
if (!wave.outer) destroyPlayerPlacedBlocks(origin,
5.5D, 8.0D);
int spawned = 0;
for (int index = 0; index < amount; index++) {
OldKingdomLegionEntity soldier = spawnLegion(wave.kind, false,
origin.m_82549_(wave.outer ? outerFormationOffset(origin, index, amount) : formationOffset(wave.kind, index, amount)), 12);
if (soldier != null) {
soldiers.get(wave.kind).add(soldier.m_20148_());
spawned++;
}
}
// In royal banner mode, a wave that spawned at least one soldier may add a banner officer in the
// next formation slot. Outer waves add one while fewer than six officers of that kind live; gate
// waves follow the completed-wave rule.
if (royalBannerMode && spawned > 0) {
int completed = officerWaves.merge(wave.kind, 1, Integer::sum);
refreshFactionCache();
int livingOfficersForKind = livingOfficers.getOrDefault(wave.kind, 0);
boolean officerDue = wave.outer
? livingOfficersForKind < 6
: RoyalBannerRules.officerDue(completed, livingOfficersForKind);
if (officerDue) {
OldKingdomLegionEntity officer = spawnLegion(wave.kind, false,
origin.m_82549_(wave.outer ? outerFormationOffset(origin, amount, amount + 1) : formationOffset(wave.kind, amount, amount + 1)), 12);
if (officer != null) {
officer.initializeBannerOfficer();
if (wave.outer) officer.triggerRallyNow();
factionCacheTick = Long.MIN_VALUE;
}
}
}
}
if (pendingWaves.isEmpty()) {
NewKingBossEntity boss = boss();
if (boss != null) boss.setReinforcementKind(-1);
}
}

/**
 * Reserves the single major-ability slot for the caster, and fails while another reservation is
 * live. An expired holder is cleared first. The lock lasts the duration plus 30 ticks, so a
 * 40-tick ability at tick 1000 locks until 1070.
 */
boolean tryReserveMajor(Entity caster, int durationTicks) {
long now = level.m_46467_();
if (majorCaster != null && now >= majorLockedUntil) majorCaster = null;
if (majorCaster != null && now < majorLockedUntil) return false;
majorCaster = caster.m_20148_();
majorLockedUntil = now + durationTicks + 30L;
return true;
}

void releaseMajor(Entity caster) { releaseMajor(caster.m_20148_()); }
/**
 * Release keeps the later of the current lock and now + 30, so the example above released at 1020
 * stays locked until 1070. The exception is the boss in LONE_KING, whose next major can begin 8
 * ticks after release.
 */
void releaseMajor(UUID casterId) {
if (majorCaster != null && majorCaster.equals(casterId)) {
majorCaster = null;
majorLockedUntil = phase == NewKingEncounterPhase.LONE_KING
&& casterId.equals(bossId)
? level.m_46467_() + 8L
: Math.max(majorLockedUntil, level.m_46467_() + 30L);
}
}
long majorReadyTick() { return majorLockedUntil; }
/**
 * True only when nobody holds the slot and the lock time has passed.
 */
boolean majorAvailable() {
if (majorCaster != null && level.m_46467_() >= majorLockedUntil) majorCaster = null;
return majorCaster == null && level.m_46467_() >= majorLockedUntil;
}

/**
 * A missing or dead boss sends any unfinished fight to RESETTING. A champion still tracked whose
 * entity is gone or dead is dropped and its gate closed; losing the last one this way still starts
 * the lone-king transition. Dead soldiers are pruned for every kind.
 */
private void validateEntities() {
NewKingBossEntity boss = boss();
if ((boss == null || !boss.m_6084_())
&& phase != NewKingEncounterPhase.VICTORY
&& phase != NewKingEncounterPhase.RESETTING) {
phase = NewKingEncounterPhase.RESETTING;
}
for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
UUID championId = champions.get(kind);
Entity entity = championId == null ? null : level.m_8791_(championId);
if (championId != null && (!(entity instanceof OldKingdomLegionEntity champion)
|| !champion.m_6084_())) {
champions.remove(kind);
gates.put(kind, false);
if (champions.isEmpty() && phase.isCombatActive()
&& phase != NewKingEncounterPhase.LONE_KING) {
startLoneKingTransition();
}
}
pruneSoldiers(kind);
}
}

private void pruneSoldiers(OldKingdomLegionKind kind) {
soldiers.get(kind).removeIf(entityId -> {
Entity entity = level.m_8791_(entityId);
return !(entity instanceof OldKingdomLegionEntity legion) || !legion.m_6084_();
});
}

/**
 * Sets the boss's max health from a target of 500 × (1 + 0.40 per extra player), so four players
 * give 1100, and leaves it at 1 health for the intro to refill. Champions get their base health
 * times 1 + 0.30 per extra player and keep their current health fraction. A champion at 60 of 100
 * rescaled to 160 gets 96, and health never falls below 1.
 */
private void refreshHealthScaling() {
NewKingBossEntity boss = boss();
if (boss != null) {
double scaled = 500.0D
* (1.0D + 0.40D * Math.max(0, lockedParticipantCount - 1));
boss.m_21051_(Attributes.f_22276_)
.m_22100_(NewKingBossEntity.baseHealthForTarget(scaled));
boss.m_21153_(1.0F);
}
for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
OldKingdomLegionEntity champion = champion(kind);
if (champion == null) continue;
double previousMax = champion.m_21233_();
double ratio = previousMax <= 0.0D
? 1.0D : champion.m_21223_() / previousMax;
double scaled = NewKingUnitFactory.championBaseHealth(kind)
* (1.0D + 0.30D * Math.max(0, lockedParticipantCount - 1));
champion.m_21051_(Attributes.f_22276_)
.m_22100_(scaled);
champion.m_21153_((float) Math.max(1.0D, scaled * ratio));
}
}

/**
 * Copies encounter state onto the boss entity each tick. Champion health is sent in thousandths,
 * so 45 of 60 becomes 750. The masks set one bit per kind that has a living champion or living
 * soldiers.
 */
private void syncBossState() {
NewKingBossEntity boss = boss();
if (boss == null) return;
int championMask = 0;
int armyMask = 0;
for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
OldKingdomLegionEntity champion = champion(kind);
if (champion != null) {
championMask |= kind.bit();
boss.setChampionHealth(kind, Mth.m_14045_(
Math.round(champion.m_21223_()
/ champion.m_21233_() * 1000.0F),
0, 1000));
} else {
boss.setChampionHealth(kind, 0);
}
if (livingSoldierCount(kind) > 0) armyMask |= kind.bit();
}
boss.setChampionMask(championMask);
boss.setArmyMask(armyMask);
boss.setSoldierCount(totalLivingSoldiers());
boss.setRemainingRevives(remainingRevives);
boss.setExpeditionCount(livingExpeditionCount());
boss.setExpeditionKillProgress(expeditionKillProgress);
boss.setExpeditionReinforcementTicks(expeditionReinforcementTicks());
boss.setExpeditionArrived(expeditionFirstWaveArrived);
boss.setEncounterPhase(phase);
}

/**
 * Keeps active players within 94 blocks horizontally and between the center height and 32 above
 * it. Someone found 100 blocks out is moved back along the same bearing to 91 blocks, with their
 * height clamped and their motion zeroed, plus particles and a sound. Expedition units are clamped
 * afterwards.
 */
private void enforceBoundary() {
Vec3 centerPosition = Vec3.m_82512_(center);
double maximum = 94.0D;
double maximumSqr = maximum * maximum;
for (ServerPlayer player : activePlayers()) {
Vec3 horizontal = new Vec3(
player.m_20185_() - centerPosition.f_82479_,
0.0D,
player.m_20189_() - centerPosition.f_82481_
);
boolean outsideHorizontal = horizontal.m_82556_() > maximumSqr;
double clampedY = Mth.m_14008_(
player.m_20186_(),
center.m_123342_(),
center.m_123342_() + 32.0D
);
boolean outsideVertical = Math.abs(clampedY - player.m_20186_()) > 0.01D;
if (!outsideHorizontal && !outsideVertical) continue;
Vec3 clamped = outsideHorizontal
? horizontal.m_82541_().m_82490_(maximum - 3.0D)
: horizontal;
player.m_6021_(
centerPosition.f_82479_ + clamped.f_82479_,
clampedY,
centerPosition.f_82481_ + clamped.f_82481_
);
player.m_20256_(Vec3.f_82478_);
level.m_8767_(
ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0D,
player.m_20189_(), 24, 0.70D, 1.0D, 0.70D, 0.04D
);
level.m_5594_(
null, player.m_20183_(), SoundEvents.f_12376_,
SoundSource.PLAYERS, 0.7F, 0.55F
);
}
enforceExpeditionBoundary();
}

/**
 * Pulls a point horizontally onto a circle of radius max(8, 96 − margin), keeping its height;
 * points already inside come back unchanged. A margin of 8 gives radius 88.
 */
Vec3 clampExpeditionPosition(Vec3 candidate, double margin) {
Vec3 centerPosition = Vec3.m_82512_(center);
double maximum = Math.max(8.0D, 96.0D - margin);
Vec3 horizontal = new Vec3(candidate.f_82479_ - centerPosition.f_82479_, 0.0D,
candidate.f_82481_ - centerPosition.f_82481_);
if (horizontal.m_82556_() <= maximum * maximum) return candidate;
Vec3 clamped = horizontal.m_82541_().m_82490_(maximum);
return new Vec3(centerPosition.f_82479_ + clamped.f_82479_, candidate.f_82480_,
centerPosition.f_82481_ + clamped.f_82481_);
}

/**
 * Any living expedition unit beyond 88 blocks horizontally is moved back onto that circle,
 * stopped, and has its navigation halted.
 */
private void enforceExpeditionBoundary() {
double maximum = 88.0D;
Vec3 centerPosition = Vec3.m_82512_(center);
double maximumSqr = maximum * maximum;
for (UUID unitId : expeditionUnits) {
Entity raw = level.m_8791_(unitId);
if (!(raw instanceof ExpeditionLegionEntity unit) || !unit.m_6084_()) continue;
Vec3 horizontal = new Vec3(unit.m_20185_() - centerPosition.f_82479_, 0.0D,
unit.m_20189_() - centerPosition.f_82481_);
if (horizontal.m_82556_() <= maximumSqr) continue;
Vec3 safe = clampExpeditionPosition(unit.m_20182_(), 8.0D);
unit.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
unit.m_20256_(Vec3.f_82478_);
unit.m_21573_().m_26573_();
}
}

/**
 * Runs once after the boss's death. Party names come from the room manager, or else from the
 * sorted names of online recipients. Each online recipient gets the victory rewards, a clear
 * record, an epilogue memory, the solo entry for a one-player party, the title if still eligible,
 * and the advancements. Recipients offline at this moment are skipped.
 */
private void issueRewards() {
if (!bossDeathConfirmed || rewardIssued) return;
rewardIssued = true;
List<String> partyNames = EmberThroneRoomManager.participantNames(id);
if (partyNames.isEmpty()) {
partyNames = victoryRecipients.stream()
.map(victoryId -> level.m_7654_().m_6846_().m_11259_(victoryId))
.filter(Objects::nonNull)
.map(victoryPlayer -> victoryPlayer.m_36316_().getName())
.sorted().toList();
}
for (UUID recipientId : victoryRecipients) {
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(recipientId);
if (player == null) continue;
boolean firstClear = !AdvancementHelper.hasAdvancementPath(player,
"boss_battles/ember_throne_first_clear");
EmberThroneRewardService.grantVictoryRewards(player, firstClear, partyNames);
EmberThroneRunRecords.recordClear(player,
timerConditions != null ? timerConditions.malice() : Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel())),
lockedParticipantCount == 1
);
EmberThroneEpilogueManager.recordClearMemory(player,
lockedParticipantCount,
level.m_46791_(),
encounterTick,
championDeathOrder,
partyNames,
recipientId.equals(bossKillerId),
deathsThisRun.contains(recipientId),
player.m_21205_()
);
if (lockedParticipantCount == 1) {
EmberThroneEpilogueManager.recordSoloClear(player);
}
if (throneAboveThroneEligible.contains(recipientId)) {
PlayerTitleService.unlockPermanent(
player, "throne_above_throne", true
);
}
player.m_213846_(Component.m_237115_("message.fantasyweapons.new_king.victory"));
awardBossAdvancements(player);
}
}

/**
 * Solo regalia eligibility is captured once, for a one-player run whose player wears the full king
 * set. After that a player loses it by dying, reviving, being defeated, leaving, or taking the set
 * off. Tracking stops when the boss dies, which freezes the result for rewards.
 */
private void updateSoloRegaliaEligibility() {
if (!soloRegaliaTrackingInitialized) {
// Solo eligibility is captured once, on the first intro tick.
if (phase != NewKingEncounterPhase.INTRO || phaseTick < 1) return;
soloRegaliaTrackingInitialized = true;
if (lockedParticipantCount == 1) {
for (UUID participantId : participants) {
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(participantId);
if (player != null
&& KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
soloRegaliaEligible.add(participantId);
}
}
}
}
if (soloRegaliaEligible.isEmpty() || bossDeathConfirmed) return;
soloRegaliaEligible.removeIf(playerId -> {
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
return player == null || player.m_9236_() != level
|| deathsThisRun.contains(playerId)
|| defeatedParticipants.contains(playerId)
|| disconnectedParticipants.contains(playerId)
|| abandonedParticipants.contains(playerId)
|| !KingsFullSetBonusHandler.isWearingFullKingsSet(player);
});
}

/**
 * The title stays possible only while the server check holds and malice stays at 3 or more;
 * otherwise the whole set is cleared. A player drops out by going offline, changing level,
 * abandoning, disconnecting or wearing completed godform armor. A death alone does not remove
 * them.
 */
private void updateThroneAboveThroneEligibility() {
if (throneAboveThroneEligible.isEmpty() || bossDeathConfirmed) return;
if (!level.m_7654_().m_7035_()
|| WorldMaliceHandler.getCurrentMaliceLevel() < 3) {
throneAboveThroneEligible.clear();
return;
}
throneAboveThroneEligible.removeIf(playerId -> {
ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
return player == null
|| player.m_9236_() != level
|| abandonedParticipants.contains(playerId)
|| disconnectedParticipants.contains(playerId)
|| wearsCompletedGodformArmor(player);
});
}

/**
 * True if any armor slot holds one of the four godform pieces and the player also has that piece's
 * matching apotheosis advancement.
 */
private static boolean wearsCompletedGodformArmor(ServerPlayer player) {
for (ItemStack stack : player.m_150109_().f_35975_) {
if (stack.m_41720_() instanceof WatcherHelmet
&& AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher")) {
return true;
}
if (stack.m_41720_() instanceof AzureCommandChestplate
&& AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure")) {
return true;
}
if (stack.m_41720_() instanceof WhiteAsh
&& AdvancementHelper.hasAdvancement(player, "apotheosis_path_rejects")) {
return true;
}
if (stack.m_41720_() instanceof DivineBoots
&& AdvancementHelper.hasAdvancement(player, "apotheosis_path_divine")) {
return true;
}
}
return false;
}

/**
 * Every recipient gets the first-clear path, and an eligible solo player also gets the regalia
 * pair. The rest goes only to the credited killer: capture_the_king if all champions were alive
 * when the boss died, and slay_generals if they were credited with every champion kind.
 */
private void awardBossAdvancements(ServerPlayer player) {
AdvancementHelper.awardAdvancementPath(player, "boss_battles/ember_throne_first_clear");
if (lockedParticipantCount == 1
&& soloRegaliaEligible.contains(player.m_20148_())) {
AdvancementHelper.awardAdvancementPath(player, "boss_battles/king_meets_king");
AdvancementHelper.awardAdvancement(player, "unworthy_throne");
}
if (!player.m_20148_().equals(bossKillerId)) return;
if (allChampionsAliveAtBossDeath) {
AdvancementHelper.awardAdvancementPath(player, "boss_battles/capture_the_king");
}
Set<OldKingdomLegionKind> credited = championKills.getOrDefault(player.m_20148_(), Set.of());
if (credited.size() == OldKingdomLegionKind.values().length) {
AdvancementHelper.awardAdvancementPath(player, "boss_battles/slay_generals");
}
}

/**
 * Tears the encounter down. Scheduled tasks and abilities stop before entities go. Unlike
 * prepareArena, it removes only entities carrying this encounter's id. All tracking and caches are
 * then emptied, and every still-tracked player block is removed from the world.
 */
void dispose() {
DelayedTaskScheduler.closeScope(id);
NewKingAbilityRuntime.cancelEncounter(id);
NewKingArmyTactics.clear(id);
NewKingAbilityRuntime.cleanupArenaMounts(level, arenaBounds());
for (Entity entity : level.m_6249_((Entity) null, arenaBounds(), candidate ->
(candidate instanceof BossFactionEntity faction
&& faction.getEncounterId().equals(id))
|| (candidate instanceof ExpeditionLegionEntity expedition
&& expedition.getEncounterId().equals(id))
)) {
entity.m_146870_();
}
bossId = null;
pendingWaves.clear();
pendingRevives.clear();
entryPoints.clear();
champions.clear();
throneAboveThroneEligible.clear();
soldiers.values().forEach(Set::clear);
officerWaves.clear();
livingOfficers.clear();
nextOfficerVoiceAt = 0L;
targetCache = List.of();
factionCache = List.of();
factionSoldierCounts.clear();
factionSoldierTotal = 0;
expeditionCache = List.of();
expeditionLivingTotal = 0;
expeditionPlanTick = Long.MIN_VALUE;
expeditionUnits.clear();
clearPlayerPlacedBlocks();
}

private void clearPlayerPlacedBlocks() {
for (BlockPos position : playerPlacedBlocks) {
level.m_7471_(position, false);
}
playerPlacedBlocks.clear();
}

/**
 * The center block's unit box grown by 112 horizontally and 64 vertically, a 225 × 129 × 225
 * region used for every entity search.
 */
AABB arenaBounds() {
return new AABB(center).m_82377_(112.0D, 64.0D, 112.0D);
}

/**
 * In practice the boss stands 4 blocks along +X and 1.5 along +Z from the champion's return point.
 * Otherwise it stands 3 blocks along +Z from the middle of the center block.
 */
Vec3 thronePosition() {
if (practice && practiceReturnPosition != null)
return practiceReturnPosition.m_82520_(4.0D, 0.0D, 1.5D);
return new Vec3(
center.m_123341_() + 0.5D,
center.m_123342_(),
center.m_123343_() + 3.5D
);
}

List<OldKingdomLegionEntity> factionLegionEntities() {
refreshFactionCache();
return factionCache;
}

/**
 * Returns living expedition units of this encounter within the arena, queried at most once per
 * game tick. A fresh query also updates expeditionLivingTotal.
 */
List<ExpeditionLegionEntity> expeditionLegionEntities() {
long gameTime = level.m_46467_();
if (expeditionCacheTick == gameTime) return expeditionCache;
expeditionCacheTick = gameTime;
expeditionCache = level.m_6443_(ExpeditionLegionEntity.class,
arenaBounds(), entity -> entity.m_6084_()
&& entity.getEncounterId().equals(id));
expeditionLivingTotal = expeditionCache.size();
return expeditionCache;
}

/**
 * Re-queries living faction units at most once per game tick and recounts them. Champions are
 * skipped, banner officers are counted per kind in livingOfficers, and all others count as
 * soldiers.
 */
private void refreshFactionCache() {
long gameTime = level.m_46467_();
if (factionCacheTick == gameTime) return;
factionCacheTick = gameTime;
factionCache = level.m_6443_(OldKingdomLegionEntity.class,
arenaBounds(), member -> member.m_6084_()
&& member.getEncounterId().equals(id));
factionSoldierCounts.clear();
livingOfficers.clear();
factionSoldierTotal = 0;
for (OldKingdomLegionEntity entity : factionCache) {
if (entity.isChampion()) continue;
if (entity.isBannerOfficer()) {
livingOfficers.merge(entity.getLegionKind(), 1, Integer::sum);
continue;
}
factionSoldierCounts.merge(entity.getLegionKind(), 1, Integer::sum);
factionSoldierTotal++;
}
}

/**
 * Returns true at most once per 5 game ticks, throttling expedition replanning.
 */
boolean shouldRefreshExpeditionPlan() {
long gameTime = level.m_46467_();
if (gameTime < expeditionPlanTick) return false;
expeditionPlanTick = gameTime + 5L;
return true;
}

/**
 * In practice, returns only the opponent, and only when inside the box. Otherwise it caches, once
 * per game tick, living targets in the arena: this encounter's non-retreating expedition units,
 * active participant players, and summons whose owner is not defeated or abandoned. A disconnected
 * or reviving player's summons therefore stay targetable. The result is filtered to a box of
 * radius horizontally and 32 up and down around the point.
 */
List<LivingEntity> validTargets(
Vec3 around,
double radius
) {
if (practice) {
Entity entity = practiceOpponentId == null ? null : level.m_8791_(practiceOpponentId);
if (entity instanceof LivingEntity target && target.m_6084_()) {
AABB area = new AABB(around, around).m_82377_(radius, 32.0D, radius);
return area.m_82390_(target.m_20182_()) ? List.of(target) : List.of();
}
return List.of();
}
long gameTime = level.m_46467_();
if (targetCacheTick != gameTime) {
targetCacheTick = gameTime;
Set<UUID> activeParticipants = activeParticipantIds();
Set<UUID> summonOwners = new HashSet<>(participants);
summonOwners.removeAll(defeatedParticipants);
summonOwners.removeAll(abandonedParticipants);
targetCache = level.m_6443_(LivingEntity.class, arenaBounds(),
candidate -> candidate.m_6084_()
&& (candidate instanceof ExpeditionLegionEntity expedition
&& expedition.getEncounterId().equals(id)
&& !expedition.isRetreating()
|| NewKingCombatRules.isParticipantOrSummon(candidate,
candidate instanceof Player ? activeParticipants : summonOwners))
);
}
AABB area = new AABB(around, around).m_82377_(radius, 32.0D, radius);
return targetCache.stream().filter(Entity::m_6084_)
.filter(target -> area.m_82390_(target.m_20182_())).toList();
}

ServerLevel level() {
return level;
}

boolean wasVictorious() {
return bossDeathConfirmed;
}

/**
 * Fixed gate offsets from the center: JINJUN 32 blocks along −Z, YUESHEN 28 along −X and 18 along
 * +Z, HUGUAN 28 along +X and 18 along +Z.
 */
Vec3 gatePosition(OldKingdomLegionKind kind) {
return switch (kind) {
case JINJUN -> Vec3.m_82539_(center.m_7918_(0, 0, -32));
case YUESHEN -> Vec3.m_82539_(center.m_7918_(-28, 0, 18));
case HUGUAN -> Vec3.m_82539_(center.m_7918_(28, 0, 18));
};
}

/**
 * Offset of a formation slot from the gate, built from a unit vector pointing inward to the center
 * and its side vector. Row is index / 3.0 as a fraction, so slots step inward gradually. With
 * total 4: index 0 is 2.0 in and 1.8 to one side, 1 is 2.6 in and centred, 2 is 3.2 in and 1.8 to
 * the other side, and 3 is 3.8 in on the first side. With total 1 the only slot is centred.
 */
private Vec3 formationOffset(
OldKingdomLegionKind kind,
int index,
int total
) {
Vec3 gate = gatePosition(kind);
Vec3 inward = Vec3.m_82512_(center).m_82546_(gate).m_82542_(1.0D, 0.0D, 1.0D);
// A gate at the center would give a zero vector, so +Z is used instead.
if (inward.m_82556_() < 0.01D) inward = new Vec3(0.0D, 0.0D, 1.0D);
inward = inward.m_82541_();
Vec3 side = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
double row = index / 3.0D;
double lateral = ((index % 3) - Math.min(1, total - 1)) * 1.80D;
return inward.m_82490_(2.0D + row * 1.80D).m_82549_(side.m_82490_(lateral));
}

/**
 * Same slot layout as formationOffset, but measured from an arbitrary point outside the arena
 * instead of a gate.
 */
private Vec3 outerFormationOffset(Vec3 origin, int index, int total) {
Vec3 inward = Vec3.m_82512_(center).m_82546_(origin).m_82542_(1,0,1);
if (inward.m_82556_() < 0.01D) inward = new Vec3(0,0,1); inward = inward.m_82541_();
Vec3 side = new Vec3(-inward.f_82481_, 0, inward.f_82479_); double row = index/3.0D;
double lateral = ((index % 3) - Math.min(1, total - 1)) * 1.80D;
return inward.m_82490_(2.0D+row*1.80D).m_82549_(side.m_82490_(lateral));
}

/**
 * A burst of kind-coloured dust, particles and a sound at a gate. Opening uses larger, denser
 * effects than closing, and each kind has its own pitch.
 */
void renderGate(
OldKingdomLegionKind kind,
Vec3 position,
boolean opening
) {
Vector3f color = switch (kind) {
case JINJUN -> new Vector3f(1.0F, 0.46F, 0.08F);
case YUESHEN -> new Vector3f(0.36F, 0.68F, 1.0F);
case HUGUAN -> new Vector3f(0.94F, 0.26F, 0.38F);
};
level.m_8767_(
new DustParticleOptions(
color,
opening ? 1.80F : 1.10F
),
position.f_82479_, position.f_82480_ + 0.2D, position.f_82481_,
opening ? 90 : 45, 2.40D, 1.80D, 2.40D, 0.020D
);
level.m_8767_(
opening ? ParticleTypes.f_123760_ : ParticleTypes.f_123762_,
position.f_82479_, position.f_82480_ + 1.0D, position.f_82481_,
opening ? 80 : 35, 2.20D, 1.50D, 2.20D, 0.080D
);
level.m_5594_(
null,
BlockPos.m_274446_(position),
opening
? SoundEvents.f_11860_
: SoundEvents.f_11738_,
SoundSource.HOSTILE,
opening ? 1.20F : 0.90F,
switch (kind) {
case JINJUN -> 0.72F;
case YUESHEN -> 1.15F;
case HUGUAN -> 1.42F;
}
);
}

/**
 * Dust, a cloud and a loud sound at an outer arrival point, using the same colour per kind as the
 * gates.
 */
private void renderOuterReinforcement(OldKingdomLegionKind kind, Vec3 position) {
Vector3f color = switch (kind) { case JINJUN -> new Vector3f(1,.46F,.08F);
case YUESHEN -> new Vector3f(.36F,.68F,1); case HUGUAN -> new Vector3f(.94F,.26F,.38F); };
level.m_8767_(new DustParticleOptions(color,1.70F), position.f_82479_, position.f_82480_+.4D,
position.f_82481_, 80, 2.5D,1.2D,2.5D,.025D);
level.m_8767_(ParticleTypes.f_123796_, position.f_82479_,position.f_82480_+.2D,position.f_82481_,36,
2.1D,.2D,2.1D,.035D);
level.m_5594_(null, BlockPos.m_274446_(position), SoundEvents.f_11977_,
SoundSource.HOSTILE, 4.2F, .82F);
}

/**
 * Starts the timer once, recording the conditions the run will be stored under: the server flag,
 * difficulty, banner mode, and malice clamped to 0..3. Present participants are then told.
 */
private void startCombatTimer() {
if (practice || combatStartedAt >= 0L) return;
combatStartedAt = level.m_46467_();
timerConditions = new EmberThroneRunRecords.Conditions(
level.m_7654_().m_7035_(),
level.m_46791_().m_19028_(),
royalBannerMode,
Math.min(3, Math.max(0, WorldMaliceHandler.getCurrentMaliceLevel()))
);
for (ServerPlayer player : presentParticipants()) syncCombatTimer(player);
}

/**
 * Sends the start packet to one player in this level. Nothing is sent in practice, before the
 * start, after the boss has died, or without recorded conditions.
 */
void syncCombatTimer(ServerPlayer player) {
if (practice || combatStartedAt < 0L || bossDeathConfirmed
|| timerConditions == null || player.m_9236_() != level) return;
ModMessages.sendToPlayer(new EmberThroneTimerPacket(
id, EmberThroneTimerPacket.Action.START, combatStartedAt,
0L, 0L, false, timerConditions), player);
}

/**
 * Stores each present participant's elapsed time against the recorded conditions. Each is then
 * sent the result with their best time and whether it is a new record.
 */
private void finishCombatTimer() {
if (practice || combatStartedAt < 0L || timerConditions == null) return;
long elapsed = Math.max(0L, level.m_46467_() - combatStartedAt);
for (ServerPlayer player : presentParticipants()) {
EmberThroneRunRecords.Result result =
EmberThroneRunRecords.finish(player, timerConditions, elapsed);
ModMessages.sendToPlayer(new EmberThroneTimerPacket(
id, EmberThroneTimerPacket.Action.FINISH, combatStartedAt,
result.elapsedTicks(), result.bestTicks(),
result.newRecord(), timerConditions), player);
}
}

/**
 * Tells present participants the run was cancelled. It does nothing once the boss has died, so a
 * finished run is never cancelled.
 */
void cancelCombatTimer() {
if (practice || combatStartedAt < 0L || bossDeathConfirmed
|| timerConditions == null) return;
for (ServerPlayer player : presentParticipants()) {
ModMessages.sendToPlayer(new EmberThroneTimerPacket(
id, EmberThroneTimerPacket.Action.CANCEL, combatStartedAt,
0L, 0L, false, timerConditions), player);
}
}

/**
 * Resets phaseTick and mirrors the new phase onto the boss.
 */
private void setPhase(NewKingEncounterPhase newPhase) {
phase = newPhase;
phaseTick = 0;
NewKingBossEntity boss = boss();
if (boss != null) boss.setEncounterPhase(newPhase);
}

/**
 * A queued wave. origin is set only for outer waves; gate waves use the gate position when they
 * spawn.
 */
private record PendingWave(OldKingdomLegionKind kind, long spawnAt, boolean outer, Vec3 origin) {}
/**
 * readyAt is the game time of return, and returnMode the mode the player gets back.
 */
private record PendingRevive(long readyAt, GameType returnMode) {}
private record ExpeditionLine(String translationKey,
ExpeditionDialoguePacket.Channel channel,
ExpeditionDialoguePacket.Speaker speaker) {}

/**
 * A queued title. Expedition lines use channel and speaker, while royal lines ignore them.
 */
private record PendingRoyalLine(String translationKey, long showAt,
int fadeIn, int stay, int fadeOut, boolean expedition,
ExpeditionDialoguePacket.Channel channel,
ExpeditionDialoguePacket.Speaker speaker) {}
}
