/*
 * Runs the one shared court that players can visit after clearing the ember throne, with all state
 * held in static maps. visit saves the player's outside position, game mode and experience into
 * persistent data, builds and fills the court on first use, and teleports the player in. leave,
 * logout, departForBattle and stopAll undo that, and the last visitor out destroys the session.
 * The server tick drives each session in turn: sparring phases, champions walking home, visitor
 * reactions to sitting, bowing, looking and climbing, and sweeps that remove intruding mobs.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.court.CourtActor;
import com.example.mymod.kingarmor.boss.court.CourtContext;
import com.example.mymod.kingarmor.boss.court.CourtConversation;
import com.example.mymod.kingarmor.boss.court.CourtDirector;
import com.example.mymod.kingarmor.boss.court.CourtGesture;
import com.example.mymod.kingarmor.boss.court.CourtMemory;
import com.example.mymod.kingarmor.boss.court.CourtRecords;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.kingarmor.legion.social.LegionSocialManager;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * All state is static and server-wide. Every public entry point first resolves the player's
 * Session through SESSIONS_BY_PLAYER. Each entry point does nothing, or returns false, for players
 * who are not visiting.
 */
public final class EmberThroneEpilogueManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These keys hold the pre-visit snapshot written by rememberReturn. RETURN_PRESENT marks that
     * a snapshot exists, and recoverPlayer and departForBattle check it before anything else.
     */
    private static final String RETURN_PRESENT = "fantasyweapons:epilogue_return_present";
    private static final String RETURN_DIMENSION = "fantasyweapons:epilogue_return_dimension";
    private static final String RETURN_X = "fantasyweapons:epilogue_return_x";
    private static final String RETURN_Y = "fantasyweapons:epilogue_return_y";
    private static final String RETURN_Z = "fantasyweapons:epilogue_return_z";
    private static final String RETURN_YAW = "fantasyweapons:epilogue_return_yaw";
    private static final String RETURN_PITCH = "fantasyweapons:epilogue_return_pitch";
    private static final String RETURN_MODE = "fantasyweapons:epilogue_return_mode";
    private static final String RETURN_XP_PROGRESS = "fantasyweapons:epilogue_return_xp_progress";
    private static final String RETURN_XP_TOTAL = "fantasyweapons:epilogue_return_xp_total";
    private static final String RETURN_XP_LEVEL = "fantasyweapons:epilogue_return_xp_level";
    /**
     * These are per-player keys that outlive a visit. VISITED decides firstVisit on the next
     * entry. The remaining keys form the clear history that records() reads back into
     * CourtRecords.
     */
    private static final String VISITED = "fantasyweapons:epilogue_visited";
    private static final String SOLO_CLEAR = "fantasyweapons:epilogue_solo_clear";
    private static final String OCHOKOCHI_DEATH = "fantasyweapons:epilogue_ochokochi_death";
    private static final String CELESTIAL_RIFT_CLEAR = "fantasyweapons:epilogue_celestial_rift_clear";
    private static final String FIRST_CLEAR_EPOCH = "fantasyweapons:epilogue_first_clear_epoch";
    private static final String LAST_CLEAR_PARTY_SIZE = "fantasyweapons:epilogue_last_clear_party_size";
    private static final String LAST_CLEAR_DIFFICULTY = "fantasyweapons:epilogue_last_clear_difficulty";
    private static final String LAST_CLEAR_TICKS = "fantasyweapons:epilogue_last_clear_ticks";
    private static final String LAST_CLEAR_PARTY = "fantasyweapons:epilogue_last_clear_party";
    private static final String LAST_CLEAR_CHAMPION_ORDER = "fantasyweapons:epilogue_last_clear_champion_order";
    private static final String LAST_CLEAR_FINAL_BLOW = "fantasyweapons:epilogue_last_clear_final_blow";
    private static final String LAST_CLEAR_DIED = "fantasyweapons:epilogue_last_clear_died";
    private static final String LAST_CLEAR_WEAPON = "fantasyweapons:epilogue_last_clear_weapon";

    /**
     * Every session is centred on this single slot, so visit joins the existing session rather
     * than creating a second one.
     */
    private static final int SHARED_EPILOGUE_SLOT = -1;
    /**
     * This is a squared radius of 88 blocks (88 * 88 = 7744). It is compared with squared
     * distances from the court centre to pull visitors back and to pick out which guards are in
     * the court.
     */
    private static final int SAFE_RADIUS_SQR = 88 * 88;
    /**
     * Sparring timings in ticks, at 20 ticks a second. 240 gives the champion 12 s to reach its
     * mark, and 240 again to get home. 60 is a 3 s countdown. 12,000 is a 10 minute limit on the
     * fight.
     */
    private static final int SPARRING_APPROACH_TICKS = 240;
    private static final int SPARRING_COUNTDOWN_TICKS = 60;
    private static final int SPARRING_LIMIT_TICKS = 12_000;
    private static final int SPARRING_RETURN_TICKS = 240;

    /**
     * A session is registered twice: by id, for ticking and NPC ownership, and under each
     * visitor's id, for per-player lookups. removeVisitor and destroySession keep the two maps in
     * step.
     */
    private static final Map<UUID, Session> SESSIONS_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS_BY_ID = new HashMap<>();
    /**
     * Holds players whose teleport is being performed by transfer right now. The set is filled
     * only while that call runs.
     */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();
    /**
     * Records slots whose arena has already been prepared. destroySession does not clear it, so
     * each slot is built once until stopAll.
     */
    private static final Set<Integer> PREPARED_SLOTS = new HashSet<>();

    private EmberThroneEpilogueManager() {}

    /**
     * All four conditions must hold: the player is not tied up in the ember throne dungeon
     * elsewhere, holds the first-clear advancement, and is in neither a throne room nor a new-king
     * encounter.
     */
    public static boolean canVisit(ServerPlayer player) {
        return !DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())
                && AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear")
                && EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty()
                && NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isEmpty();
    }

    public static boolean isVisiting(UUID playerId) {
        return SESSIONS_BY_PLAYER.containsKey(playerId);
    }

    public static boolean isSessionId(UUID sessionId) {
        return SESSIONS_BY_ID.containsKey(sessionId);
    }

    public static Optional<UUID> sessionIdFor(UUID playerId) {
        Session session = SESSIONS_BY_PLAYER.get(playerId);
        return session == null ? Optional.empty() : Optional.of(session.id);
    }

    public static boolean isAuthorizedTransfer(UUID playerId) {
        return AUTHORIZED_TRANSFERS.contains(playerId);
    }

    /**
     * Returns false with no side effects when the player is not eligible or is already visiting.
     * It also returns false when the arena dimension is not loaded, and only in that case does it
     * message the player.
     */
    public static boolean visit(ServerPlayer player) {
        if (!canVisit(player) || isVisiting(player.m_20148_())) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_epilogue.unavailable"));
            return false;
        }
        // Joins whichever session already exists. A new one is created only when none is running,
        // so visitors share a single court.
        Session session = SESSIONS_BY_ID.values().stream().findFirst().orElse(null);
        boolean newCourt = session == null;
        if (newCourt) {
            UUID sessionId = UUID.randomUUID();
            BlockPos center = NewKingArena.centerForSlot(SHARED_EPILOGUE_SLOT);
            session = new Session(sessionId, SHARED_EPILOGUE_SLOT, center);
            SESSIONS_BY_ID.put(sessionId, session);
        }
        // VISITED is read here before it is set below. So firstVisit is true only on the player's
        // very first entry, and it later triggers the first-night scene in tickVisitor.
        boolean firstVisit = !persistent(player).m_128471_(VISITED);
        VisitorState visitor = new VisitorState(player.m_20148_(), firstVisit);
        session.visitors.put(player.m_20148_(), visitor);
        SESSIONS_BY_PLAYER.put(player.m_20148_(), session);

        // The outside snapshot has to be taken before transfer moves the player. rememberReturn
        // keeps an existing snapshot instead of replacing it.
        rememberReturn(player);
        persistent(player).m_128379_(VISITED, true);
        forgetLegacyDialogue(persistent(player));
        CourtMemory.of(persistent(player)).beginVisit();
        // add returns true only the first time a slot is seen. That way the arena is built once,
        // and before spawnCourt places NPCs in it.
        if (PREPARED_SLOTS.add(session.slot)) {
            NewKingArenaBuilder.prepareEpilogue(level, session.center);
        }
        if (newCourt) {
            spawnCourt(level, session);
        }
        // Spreads arrivals over three spots 2 blocks apart. The 1st visitor gets floorMod(0,3)-1 =
        // -1, so x-2. The 2nd gets 0 and the 3rd gets +1, so x+2. The 4th wraps back to -1.
        int arrivalOffset = Math.floorMod(session.visitors.size() - 1, 3) - 1;
        // The arrival point is 28 blocks toward +z from the centre, with yaw 180 facing back
        // toward the centre.
        transfer(player, level, Vec3.m_82512_(session.center.m_7918_(arrivalOffset * 2, 0, 28)), 180.0F, 0.0F);
        // Adventure mode is set only after the snapshot has stored the previous mode, which
        // restoreReturn puts back.
        player.m_143403_(GameType.ADVENTURE);
        player.m_20256_(Vec3.f_82478_);
        return true;
    }

    /**
     * Ends any sparring match first, which puts the player back at their pre-match spot. Then it
     * detaches them from the court, which may destroy the session, and sends them to the saved
     * outside location.
     */
    public static boolean leave(ServerPlayer player) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session == null) return false;
        if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), SparringOutcome.FORFEIT);
        }
        player.m_8127_();
        removeVisitor(session, player.m_20148_(), player.m_20194_());
        stopTheme(player);
        restoreReturn(player);
        return true;
    }

    /**
     * A preview path: it awards every remaining criterion of the first-clear advancement, so
     * canVisit's advancement check passes, and then runs an ordinary visit.
     */
    public static boolean previewEnter(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Advancement advancement = server == null ? null
                : server.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "boss_battles/ember_throne_first_clear"));
        if (advancement != null) {
            for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
                player.m_8960_().m_135988_(advancement, criterion);
            }
        }
        return visit(player);
    }

    /**
     * Logs the director's route report, then makes the actor walk to the station. An unknown actor
     * id, or a player who is not visiting, does nothing.
     */
    public static void previewWalk(ServerPlayer player, String actor, String station) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        CourtActor who = CourtActor.byId(actor).orElse(null);
        if (session != null && who != null) {
            LOGGER.info("[court-preview] {}", session.director.routeReport(player.m_284548_()));
            session.director.previewWalk(player.m_284548_(), who, station);
        }
    }

    /**
     * Places the actor at the station through the director. The no-op rules are the same as in
     * previewWalk.
     */
    public static void previewStation(ServerPlayer player, String actor, String station) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        CourtActor who = CourtActor.byId(actor).orElse(null);
        if (session != null && who != null) {
            session.director.forceStation(player.m_284548_(), who, station);
        }
    }

    public static void previewBanter(ServerPlayer player, String id) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session != null) {
            session.director.playBanter(id, context(session, player, null));
        }
    }

    /**
     * Closes any open conversation before starting a talk with the chosen actor. It also clears
     * firstVisit, so tickVisitor will not open the first-night scene on top of this talk.
     */
    public static void previewTalk(ServerPlayer player, String actor) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        VisitorState visitor = visitor(session, player.m_20148_());
        CourtActor who = CourtActor.byId(actor).orElse(null);
        if (session == null || visitor == null || who == null) {
            return;
        }
        if (visitor.conversation != null && visitor.conversation.isOpen()) {
            visitor.conversation.close(player, session.host, false);
        }
        visitor.firstVisit = false;
        visitor.conversation = CourtConversation.talk(player, session.host, who);
    }

    /**
     * Sets familiarity to an exact value by adding the difference. With a current value of 3,
     * asking for 5 adds 2 and asking for 0 adds -3.
     */
    public static void previewFamiliarity(ServerPlayer player, String actor, int value) {
        CourtActor who = CourtActor.byId(actor).orElse(null);
        if (who == null) {
            return;
        }
        CourtMemory memory = CourtMemory.of(persistent(player));
        memory.addFamiliarity(who, value - memory.familiarity(who));
    }

    /**
     * Removes dialogue keys that start with either of the two prefixes. toList collects the keys
     * first, so the tag is not changed while its key set is being streamed.
     */
    private static void forgetLegacyDialogue(CompoundTag data) {
        data.m_128431_().stream()
                .filter(key -> key.startsWith("fantasyweapons:epilogue_seen_")
                        || key.startsWith("fantasyweapons:epilogue_first_dialogue_"))
                .toList()
                .forEach(data::m_128473_);
    }

    /**
     * Returns false for non-visitors. A sparring player who dies is scored as DEFEAT and restored
     * by finishSparring. Any other visitor is healed to full, put out, stopped and moved back to
     * the arrival point. Both of those cases return true.
     */
    public static boolean handleArenaDeath(ServerPlayer player) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session == null) return false;
        if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), SparringOutcome.DEFEAT);
            return true;
        }
        player.m_21153_(player.m_21233_());
        player.m_20095_();
        player.m_20256_(Vec3.f_82478_);
        transfer(player, player.m_284548_(), Vec3.m_82512_(session.center.m_7918_(0, 0, 28)), 180.0F, 0.0F);
        return true;
    }

    /**
     * Loops over copies because removeVisitor and finishSparring can change the maps during the
     * loop. Within each session, sparring is ticked before any visitor.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        for (Session session : List.copyOf(SESSIONS_BY_ID.values())) {
            session.tick++;
            tickSparring(server, session);
            List<ServerPlayer> visitors = new ArrayList<>();
            for (VisitorState visitor : List.copyOf(session.visitors.values())) {
                // Offline visitors are skipped but stay registered; onLogout is what removes them.
                ServerPlayer player = server.m_6846_().m_11259_(visitor.playerId);
                if (player == null) continue;
                // Leaving the arena dimension by any route ends the visit. If this was the last
                // visitor, the session is destroyed as well.
                if (!player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
                    removeVisitor(session, player.m_20148_(), server);
                    continue;
                }
                visitors.add(player);
                visitor.tick++;
                // Anyone farther than 88 blocks from the centre is teleported back to the arrival
                // point.
                if (player.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR) {
                    transfer(player, player.m_284548_(), Vec3.m_82512_(session.center.m_7918_(0, 0, 28)), 180.0F, 0.0F);
                }
                tickVisitor(player, session, visitor);
            }
            // The director and the intruder sweep run only while the dimension is loaded and at
            // least one visitor was in it this tick. The away check keeps champions who are
            // sparring or walking home out of the director's hands.
            if (level != null && !visitors.isEmpty()) {
                session.director.tick(level, visitors, id -> away(session, id), player -> context(session, player, null));
                clearIntruders(level, session);
            }
        }
    }

    /**
     * Unlike leave, this does not send the player to the outside location. The snapshot stays in
     * persistent data, and recoverPlayer can use it later.
     */
    public static void onLogout(ServerPlayer player) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session != null) {
            if (isSparringPlayer(session, player.m_20148_())) {
                finishSparring(session, player.m_20194_(), SparringOutcome.FORFEIT);
            }
            player.m_8127_();
            removeVisitor(session, player.m_20148_(), player.m_20194_());
            stopTheme(player);
        }
    }

    /**
     * A champion counts as away while it is the current sparring opponent or is still walking home
     * afterwards. Away actors are skipped for talk, reactions and nearest-actor choices.
     */
    private static boolean away(Session session, UUID id) {
        return (session.sparring != null && id.equals(session.sparring.championId))
                || session.returningChampions.containsKey(id);
    }

    /**
     * Every 40 session ticks, discards hostile mobs in a box 88 blocks out horizontally and 32
     * vertically from the centre. It spares court NPCs, this court's training dummies, and mobs
     * owned by a visitor.
     */
    private static void clearIntruders(ServerLevel level, Session session) {
        if (session.tick % 40 != 0) return;
        AABB bounds = new AABB(session.center).m_82377_(88, 32, 88);
        for (Mob mob : level.m_6443_(Mob.class, bounds, candidate -> candidate instanceof Enemy
                && !session.entityIds.contains(candidate.m_20148_())
                && (!(candidate instanceof TrainingDummyEntity dummy) || !session.id.equals(dummy.getCourtId()))
                && !isVisitorCompanion(session, candidate))) {
            mob.m_146870_();
        }
    }

    /**
     * Sends the player out only when a snapshot exists. Otherwise it returns false and leaves the
     * player alone.
     */
    public static boolean recoverPlayer(ServerPlayer player) {
        if (!persistent(player).m_128471_(RETURN_PRESENT)) return false;
        stopTheme(player);
        restoreReturn(player);
        return true;
    }

    /**
     * Tears everything down. It cancels sparring, returns every online visitor to their saved
     * location and destroys each session. It then clears all static state, including
     * PREPARED_SLOTS, so the next visit rebuilds the arena.
     */
    public static void stopAll(MinecraftServer server) {
        for (Session session : List.copyOf(SESSIONS_BY_ID.values())) {
            cancelSparring(session, server);
            for (UUID playerId : List.copyOf(session.visitors.keySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player != null) {
                    stopTheme(player);
                    restoreReturn(player);
                }
            }
            destroySession(session, server);
        }
        SESSIONS_BY_PLAYER.clear();
        SESSIONS_BY_ID.clear();
        AUTHORIZED_TRANSFERS.clear();
        PREPARED_SLOTS.clear();
    }

    /**
     * True for faction entities whose encounter id matches the id of a live session.
     */
    public static boolean ownsNpc(Entity entity) {
        return entity instanceof BossFactionEntity faction && isSessionId(faction.getEncounterId());
    }

    /**
     * Sparring opponents are checked first, so a match's two fighters can hurt each other. Apart
     * from them, court NPCs, fellow visitors and mobs owned by a visitor count as the player's
     * allies.
     */
    public static boolean isCourtAlly(UUID playerId, LivingEntity target) {
        Session session = SESSIONS_BY_PLAYER.get(playerId);
        if (session == null) return false;
        if (areSparringOpponents(playerId, target.m_20148_())) return false;
        if (session.entityIds.contains(target.m_20148_())) return true;
        if (target instanceof ServerPlayer player) return session.visitors.containsKey(player.m_20148_());
        return NewKingCombatRules.ownerId(target).filter(session.visitors::containsKey).isPresent()
                || LegionRelations.ownerId(target).filter(session.visitors::containsKey).isPresent();
    }

    /**
     * Two entities are allies when both resolve to the same non-null session through
     * sessionForEntity, unless they are the active sparring pair.
     */
    public static boolean areCourtAllies(Entity first, Entity second) {
        if (areSparringOpponents(first, second)) return false;
        Session firstSession = sessionForEntity(first);
        return firstSession != null && firstSession == sessionForEntity(second);
    }

    public static boolean areSparringOpponents(Entity first, Entity second) {
        return first != null && second != null && areSparringOpponents(first.m_20148_(), second.m_20148_());
    }

    /**
     * Matches only ACTIVE matches, with the two ids in either order. During approach and
     * countdown, the pair are not yet opponents.
     */
    private static boolean areSparringOpponents(UUID first, UUID second) {
        for (Session session : SESSIONS_BY_ID.values()) {
            SparringMatch match = session.sparring;
            if (match != null && match.phase == SparringPhase.ACTIVE
                    && ((first.equals(match.playerId) && second.equals(match.championId))
                            || (first.equals(match.championId) && second.equals(match.playerId)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSparringCombatant(LivingEntity entity) {
        for (Session session : SESSIONS_BY_ID.values()) {
            SparringMatch match = session.sparring;
            if (match != null && match.phase == SparringPhase.ACTIVE
                    && (entity.m_20148_().equals(match.playerId) || entity.m_20148_().equals(match.championId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the damage about to land. If it would bring an active fighter to zero or below
     * (finalDamage >= current health), it stores the outcome and returns true rather than
     * finishing the match here. tickSparring settles pendingOutcome on the next session tick.
     * Entities with an active BaoshiLifeBridge are left out.
     */
    public static boolean markSparringKnockout(LivingEntity entity, float finalDamage) {
        if (BaoshiLifeBridge.active(entity)) return false;
        for (Session session : SESSIONS_BY_ID.values()) {
            SparringMatch match = session.sparring;
            if (match == null || match.phase != SparringPhase.ACTIVE || finalDamage < entity.m_21223_()) continue;
            if (entity.m_20148_().equals(match.playerId)) {
                match.pendingOutcome = SparringOutcome.DEFEAT;
                return true;
            }
            if (entity.m_20148_().equals(match.championId)) {
                match.pendingOutcome = SparringOutcome.VICTORY;
                return true;
            }
        }
        return false;
    }

    /**
     * The variant for an actual death, settled at once: the player dying is DEFEAT, and the
     * champion dying is VICTORY.
     */
    public static boolean markSparringDeath(LivingEntity entity) {
        for (Session session : SESSIONS_BY_ID.values()) {
            SparringMatch match = session.sparring;
            if (match == null || match.phase != SparringPhase.ACTIVE) continue;
            if (entity.m_20148_().equals(match.playerId)) {
                finishSparring(session, entity.m_20194_(), SparringOutcome.DEFEAT);
                return true;
            }
            if (entity.m_20148_().equals(match.championId)) {
                finishSparring(session, entity.m_20194_(), SparringOutcome.VICTORY);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores one boolean per kind under the epilogue_first_ or epilogue_last_ prefix followed by
     * the kind's id. records() reads the same keys back into its first and last sets.
     */
    public static void recordChampionKill(ServerPlayer player, OldKingdomLegionKind kind, boolean first, boolean last) {
        CompoundTag data = persistent(player);
        if (first) data.m_128379_("fantasyweapons:epilogue_first_" + kind.m_7912_(), true);
        if (last) data.m_128379_("fantasyweapons:epilogue_last_" + kind.m_7912_(), true);
    }

    public static void recordSoloClear(ServerPlayer player) {
        persistent(player).m_128379_(SOLO_CLEAR, true);
    }

    public static boolean hasSoloClear(ServerPlayer player) {
        return persistent(player).m_128471_(SOLO_CLEAR);
    }

    public static void recordOchokochiDeath(ServerPlayer player) {
        persistent(player).m_128379_(OCHOKOCHI_DEATH, true);
    }

    public static void recordCelestialRiftClear(ServerPlayer player) {
        persistent(player).m_128379_(CELESTIAL_RIFT_CLEAR, true);
    }

    /**
     * Replaces the last-clear record on each call. FIRST_CLEAR_EPOCH is written only when it is
     * missing, in wall-clock milliseconds, so it keeps the time of the first clear.
     */
    public static void recordClearMemory(ServerPlayer player, int partySize, Difficulty difficulty, int clearTicks,
            List<OldKingdomLegionKind> championOrder, List<String> partyNames,
            boolean dealtFinalBlow, boolean died, ItemStack representativeWeapon) {
        CompoundTag data = persistent(player);
        if (!data.m_128441_(FIRST_CLEAR_EPOCH)) {
            data.m_128356_(FIRST_CLEAR_EPOCH, System.currentTimeMillis());
        }
        // Party size is stored as at least 1, and clear ticks as at least 0.
        data.m_128405_(LAST_CLEAR_PARTY_SIZE, Math.max(1, partySize));
        data.m_128359_(LAST_CLEAR_DIFFICULTY, difficulty == null
                ? "normal" : difficulty.name().toLowerCase());
        data.m_128405_(LAST_CLEAR_TICKS, Math.max(0, clearTicks));
        // Names are joined with newlines and champion ids with commas, so two kinds become
        // id1,id2. records() splits on the same separators.
        data.m_128359_(LAST_CLEAR_PARTY, String.join("\n", partyNames));
        data.m_128359_(LAST_CLEAR_CHAMPION_ORDER, championOrder.stream()
                .map(OldKingdomLegionKind::m_7912_)
                .reduce((left, right) -> left + "," + right)
                .orElse(""));
        data.m_128379_(LAST_CLEAR_FINAL_BLOW, dealtFinalBlow);
        data.m_128379_(LAST_CLEAR_DIED, died);
        // A null or empty weapon is stored as air's registry key, and a missing key falls back to
        // the literal air id.
        ResourceLocation weaponId = representativeWeapon == null
                || representativeWeapon.m_41619_()
                        ? ForgeRegistries.ITEMS.getKey(Items.f_41852_)
                        : ForgeRegistries.ITEMS.getKey(representativeWeapon.m_41720_());
        data.m_128359_(LAST_CLEAR_WEAPON, weaponId == null
                ? "minecraft:air" : weaponId.toString());
    }

    /**
     * Returns true whenever the court consumed the click. It returns false when the player is not
     * visiting, is more than 9 blocks away (81 squared), or the target is not a court actor.
     */
    public static boolean interact(ServerPlayer player, Entity target) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        VisitorState visitor = visitor(session, player.m_20148_());
        if (session == null || visitor == null || player.m_20280_(target) > 81.0) {
            return false;
        }
        CourtActor actor = session.director.actorOf(target.m_20148_());
        if (actor == null) {
            return false;
        }
        // An away champion shows a busy message on the action bar instead of talking.
        if (away(session, target.m_20148_())) {
            player.m_5661_(Component.m_237110_("court.fantasyweapons.sys.busy",
                    new Object[]{actor.displayName()}), true);
            return true;
        }
        // While a conversation is open, further clicks are swallowed so a second one does not
        // start.
        if (visitor.conversation != null && visitor.conversation.isOpen()) {
            return true;
        }
        ItemStack held = player.m_21205_();
        // Holding an item tries a gift first. If gift returns null, the click falls back to a
        // normal talk.
        CourtConversation gift = held.m_41619_() ? null
                : CourtConversation.gift(player, session.host, actor, held);
        visitor.conversation = gift != null ? gift
                : CourtConversation.talk(player, session.host, actor);
        return true;
    }

    /**
     * A friendly hit within 7 blocks (49 squared) makes the actor glance at the player, play a
     * look gesture and react with "tap". This happens at most once per 80 visitor ticks.
     */
    public static void onFriendlyTap(ServerPlayer player, Entity target) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        VisitorState visitor = visitor(session, player.m_20148_());
        if (session == null || visitor == null || player.m_20280_(target) > 49.0) {
            return;
        }
        CourtActor actor = session.director.actorOf(target.m_20148_());
        if (actor == null || visitor.tick < visitor.nextTapAt) {
            return;
        }
        visitor.nextTapAt = visitor.tick + 80;
        session.director.glance(actor, player, 60);
        session.director.gesture(player.m_284548_(), actor, CourtGesture.LOOK);
        session.director.react(player.m_284548_(), "tap", actor, context(session, player, actor));
    }

    /**
     * Passes a dialogue-choice packet to the visitor's current conversation. Packets from
     * non-visitors, or with no conversation present, are dropped.
     */
    public static void courtReply(ServerPlayer player, CourtReplyPacket packet) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        VisitorState visitor = visitor(session, player.m_20148_());
        if (session != null && visitor != null && visitor.conversation != null) {
            visitor.conversation.reply(player, session.host, packet);
        }
    }

    /**
     * Seats the player when the block is one of the director's seats; otherwise it returns false.
     */
    public static boolean useCourtBlock(ServerPlayer player, BlockPos pos) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session == null) return false;
        CourtDirector.Seat seat = session.director.seatAt(pos);
        if (seat == null) return false;
        session.director.sit(player.m_284548_(), player, seat);
        return true;
    }

    /**
     * Returns an empty string when the player has no visitor state or no shop is open.
     */
    public static String activeShopkeeper(UUID playerId) {
        Session session = SESSIONS_BY_PLAYER.get(playerId);
        VisitorState visitor = visitor(session, playerId);
        return visitor == null ? "" : visitor.activeShopkeeper;
    }

    public static void setActiveShopkeeper(UUID playerId, String actor) {
        Session session = SESSIONS_BY_PLAYER.get(playerId);
        VisitorState visitor = visitor(session, playerId);
        if (visitor != null) {
            visitor.activeShopkeeper = actor;
        }
    }

    /**
     * Non-visitors, and visitors with no shopkeeper set, can buy anything. Otherwise each
     * shopkeeper id allows only its listed offers, and an unknown id allows none. For example,
     * with "yueshen" active only MOON_RITE and YUESHEN_BANNER pass.
     */
    public static boolean mayPurchase(UUID playerId, EmberRewardOffer offer) {
        Session session = SESSIONS_BY_PLAYER.get(playerId);
        VisitorState visitor = visitor(session, playerId);
        if (visitor == null || visitor.activeShopkeeper.isBlank()) return true;
        return switch (visitor.activeShopkeeper) {
            case "jinjun" -> offer == EmberRewardOffer.BLAZING_SUN || offer == EmberRewardOffer.JINJUN_BANNER;
            case "yueshen" -> offer == EmberRewardOffer.MOON_RITE || offer == EmberRewardOffer.YUESHEN_BANNER;
            case "huguan" -> offer == EmberRewardOffer.SPIRIT_FOX || offer == EmberRewardOffer.HUGUAN_BANNER;
            case "king" -> offer == EmberRewardOffer.BANNER_APPEARANCE
                    || offer == EmberRewardOffer.TEMPERED_STEEL
                    || offer == EmberRewardOffer.MYRIAD_STONES
                    || offer == EmberRewardOffer.ARMY_STANDARD
                    || offer == EmberRewardOffer.LONE_KING_PROOF
                    || offer == EmberRewardOffer.KING_SLAYER_TITLE
                    || offer == EmberRewardOffer.VICTORY;
            default -> false;
        };
    }

    /**
     * Lets the active shopkeeper react to a purchase. Nothing happens when the shopkeeper id is
     * blank or matches no actor.
     */
    public static void onPurchase(ServerPlayer player, EmberRewardOffer offer) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        VisitorState visitor = visitor(session, player.m_20148_());
        if (session == null || visitor == null) return;
        CourtActor actor = CourtActor.byId(visitor.activeShopkeeper).orElse(null);
        if (actor == null) return;
        session.director.react(player.m_284548_(), "purchase", actor, context(session, player, actor));
    }

    /**
     * Builds the context used by reactions and conversations. It holds the player, their court
     * memory, a fresh records() read, the speaker (possibly null) and the director's isAt check.
     */
    static CourtContext context(Session session, ServerPlayer player, @Nullable CourtActor speaker) {
        return new CourtContext(player, CourtMemory.of(persistent(player)), records(player), speaker,
                session.director::isAt);
    }

    /**
     * Rebuilds the clear history from persistent data on every call. Champion ids that match no
     * kind are skipped and blank party names are dropped. A missing difficulty reads as normal,
     * and missing clear ticks read as -1.
     */
    public static CourtRecords records(ServerPlayer player) {
        CompoundTag data = persistent(player);
        List<OldKingdomLegionKind> order = new ArrayList<>();
        for (String id : data.m_128461_(LAST_CLEAR_CHAMPION_ORDER).split(",")) {
            for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
                if (kind.m_7912_().equals(id)) order.add(kind);
            }
        }
        Set<OldKingdomLegionKind> first = EnumSet.noneOf(OldKingdomLegionKind.class);
        Set<OldKingdomLegionKind> last = EnumSet.noneOf(OldKingdomLegionKind.class);
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (data.m_128471_("fantasyweapons:epilogue_first_" + kind.m_7912_())) first.add(kind);
            if (data.m_128471_("fantasyweapons:epilogue_last_" + kind.m_7912_())) last.add(kind);
        }
        // The player's capability data may be absent, in which case both the aura flag and the
        // attunement flag are false. The attunement flag needs level 6 or higher.
        PlayerData playerData = PlayerDataAccess.get(player).resolve().orElse(null);
        List<String> party = new ArrayList<>();
        for (String name : data.m_128461_(LAST_CLEAR_PARTY).split("\\n")) {
            if (!name.isBlank()) party.add(name);
        }
        return new CourtRecords(
                data.m_128451_(LAST_CLEAR_PARTY_SIZE),
                data.m_128441_(LAST_CLEAR_DIFFICULTY)
                        ? data.m_128461_(LAST_CLEAR_DIFFICULTY) : "normal",
                data.m_128441_(LAST_CLEAR_TICKS) ? data.m_128451_(LAST_CLEAR_TICKS) : -1,
                List.copyOf(party),
                List.copyOf(order),
                data.m_128471_(LAST_CLEAR_FINAL_BLOW),
                data.m_128471_(LAST_CLEAR_DIED),
                ResourceLocation.m_135820_(data.m_128461_(LAST_CLEAR_WEAPON)),
                data.m_128454_(FIRST_CLEAR_EPOCH),
                data.m_128471_(SOLO_CLEAR),
                data.m_128471_(OCHOKOCHI_DEATH),
                data.m_128471_(CELESTIAL_RIFT_CLEAR),
                first,
                last,
                playerData != null && playerData.isLoneKingAuraUnlocked(),
                playerData != null && playerData.getConceptAttunementLevel(
                        "fantasyweapons:ying_jie") >= 6);
    }

    /**
     * Spawns the king, then one champion per kind, then places the crown and the training ground.
     * The king is adopted by the director before it is added to the level. Its id goes into
     * kingId, which sparring requires, and into entityIds for cleanup and ally checks. If the
     * factory returns null, the court simply has no king.
     */
    private static void spawnCourt(ServerLevel level, Session session) {
        NewKingBossEntity king = NewKingUnitFactory.createBoss(level, session.id, 1.0);
        if (king != null) {
            king.setEpilogueNpc(true);
            king.setEncounterPhase(NewKingEncounterPhase.VICTORY);
            king.m_146915_(false);
            king.m_20124_(Pose.STANDING);
            // Empties the head and both hands, then switches off AI, so the king moves only when
            // the director drives it.
            king.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            king.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            king.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            king.m_21557_(true);
            session.director.adopt(CourtActor.KING, king);
            level.m_7967_(king);
            session.kingId = king.m_20148_();
            session.entityIds.add(king.m_20148_());
        }
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            spawnChampion(level, session, kind);
        }
        session.director.placeCrown(level);
        TrainingGroundManager.createCourt(level, session.id, session.center);
    }

    /**
     * Champions start with no entrance delay, no AI and invulnerability. Each is indexed by kind
     * in champions so sparring can find it.
     */
    private static void spawnChampion(ServerLevel level, Session session, OldKingdomLegionKind kind) {
        OldKingdomLegionEntity champion = NewKingUnitFactory.createLegionMember(level, session.id, kind, true, 1.0);
        if (champion == null) return;
        champion.setEpilogueNpc(true);
        champion.setEntranceTicks(0);
        champion.m_21557_(true);
        champion.m_20331_(true);
        session.director.adopt(CourtActor.of(kind), champion);
        level.m_7967_(champion);
        session.champions.put(kind, champion.m_20148_());
        session.entityIds.add(champion.m_20148_());
    }

    /**
     * Only these three actor ids can spar. Any other id gives null, and startSparring ignores the
     * request.
     */
    private static OldKingdomLegionKind actorKind(String actor) {
        return switch (actor) {
            case "jinjun" -> OldKingdomLegionKind.JINJUN;
            case "yueshen" -> OldKingdomLegionKind.YUESHEN;
            case "huguan" -> OldKingdomLegionKind.HUGUAN;
            default -> null;
        };
    }

    /**
     * Refuses with a message when a match is already running or this champion is still walking
     * home. It also refuses when the champion is missing or dead, or when there is no king.
     */
    private static void startSparring(ServerPlayer player, Session session, String actor) {
        OldKingdomLegionKind kind = actorKind(actor);
        if (kind == null) return;
        if (session.sparring != null) {
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.busy"));
            return;
        }
        UUID championId = session.champions.get(kind);
        if (championId != null && session.returningChampions.containsKey(championId)) {
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.returning"));
            return;
        }
        Entity entity = championId == null ? null : player.m_284548_().m_8791_(championId);
        if (!(entity instanceof OldKingdomLegionEntity champion) || !champion.m_6084_() || session.kingId == null) {
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.unavailable"));
            return;
        }

        // The sparring ground is 34 blocks toward -x and 12 toward -z from the centre. Player and
        // champion start 7 blocks either side of it along x, 14 blocks apart.
        Vec3 openGround = Vec3.m_82539_(session.center.m_7918_(-34, 0, -12));
        Vec3 playerStart = openGround.m_82520_(-7.0, 0.0, 0.0);
        Vec3 championStart = openGround.m_82520_(7.0, 0.0, 0.0);
        // Captures everything the match changes on the player, with each effect copied, so it can
        // all be put back when the match ends.
        PlayerSparringSnapshot playerSnapshot = new PlayerSparringSnapshot(player.m_20182_(), player.m_146908_(),
                player.m_146909_(), player.m_21223_(), player.m_6103_(),
                player.m_21220_().stream().map(MobEffectInstance::new).toList(),
                player.m_20094_());
        // Equipment is copied only after restoreArms, so restoreSparringChampion later re-equips
        // the champion with its full court gear.
        session.director.restoreArms(champion);
        champion.m_20242_(false);
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, champion.m_6844_(slot).m_41777_());
        }
        // The match starts in APPROACH, with phaseStartedAt set to the current session tick.
        session.sparring = new SparringMatch(player.m_20148_(), champion.m_20148_(), kind, playerSnapshot,
                champion.m_20182_(), champion.m_146908_(), champion.m_146909_(), champion.m_20089_(),
                equipment, openGround, playerStart, championStart, session.tick);

        // The player is dismounted, cleared of effects, put out, healed, stripped of absorption
        // and stopped. Then they are moved to their start with yaw -90, facing +x toward the
        // champion's start.
        player.m_8127_();
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        player.m_7911_(0.0F);
        player.m_20256_(Vec3.f_82478_);
        transfer(player, player.m_284548_(), playerStart, -90.0F, 0.0F);
        // The champion is reset and kept invulnerable, with its AI switched on so it can walk to
        // its start at speed 1.05.
        champion.m_21219_();
        champion.m_20095_();
        champion.m_21153_(champion.m_21233_());
        champion.m_6710_(null);
        champion.m_21561_(false);
        champion.m_20124_(Pose.STANDING);
        champion.m_20331_(true);
        champion.m_21557_(false);
        champion.m_21573_().m_26519_(championStart.f_82479_, championStart.f_82480_, championStart.f_82481_, 1.05);
        player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.prepare"));
    }

    /**
     * Runs once per session tick, before the visitors. The order matters: champions walking home
     * advance first, a missing or dead champion cancels the match, and a pending knockout finishes
     * it before any phase logic runs.
     */
    private static void tickSparring(MinecraftServer server, Session session) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            cancelSparring(session, server);
            return;
        }
        tickReturningChampions(level, session);
        SparringMatch match = session.sparring;
        if (match == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(match.playerId);
        Entity entity = level.m_8791_(match.championId);
        OldKingdomLegionEntity champion = entity instanceof OldKingdomLegionEntity legion ? legion : null;
        // Without a champion there is nothing to score, so the player is restored and the match is
        // cancelled.
        if (champion == null || !champion.m_6084_()) {
            if (player != null) restoreSparringPlayer(player, match.playerSnapshot);
            cancelSparring(session, server);
            return;
        }
        if (match.pendingOutcome != null) {
            finishSparring(session, server, match.pendingOutcome);
            return;
        }

        // Counts ticks since the current phase began; every phase change resets phaseStartedAt.
        int elapsed = session.tick - match.phaseStartedAt;
        switch (match.phase) {
            case APPROACH -> {
                champion.m_20331_(true);
                champion.m_21557_(false);
                // The champion has arrived when it is within 2.5 blocks (6.25 squared) or 240
                // ticks have passed. It is then snapped onto its mark, frozen and turned toward
                // the player, and the countdown starts.
                if (champion.m_20238_(match.championStart) <= 6.25 || elapsed >= SPARRING_APPROACH_TICKS) {
                    champion.m_6021_(match.championStart.f_82479_, match.championStart.f_82480_,
                            match.championStart.f_82481_);
                    champion.m_21573_().m_26573_();
                    champion.m_21557_(true);
                    face(champion, match.playerStart.m_82520_(0.0, 1.0, 0.0));
                    match.phase = SparringPhase.COUNTDOWN;
                    match.phaseStartedAt = session.tick;
                    if (player != null) {
                        face(player, match.championStart.m_82520_(0.0, 1.0, 0.0));
                        player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.countdown"));
                    }
                } else if (champion.m_21573_().m_26571_() || elapsed % 20 == 0) {
                    champion.m_21573_().m_26519_(match.championStart.f_82479_, match.championStart.f_82480_,
                            match.championStart.f_82481_, 1.05);
                }
            }
            case COUNTDOWN -> {
                champion.m_20331_(true);
                champion.m_21557_(true);
                // A player who logged off or left the level during the countdown forfeits.
                if (player == null || player.m_9236_() != level) {
                    finishSparring(session, server, SparringOutcome.FORFEIT);
                    return;
                }
                // After 60 ticks a practice encounter is created and registered. If registration
                // is refused, the match is cancelled without a score.
                if (elapsed >= SPARRING_COUNTDOWN_TICKS) {
                    NewKingEncounter encounter = NewKingEncounter.createPractice(session.id, level, match.playerId,
                            session.kingId, match.kind, match.championId, match.championStart);
                    if (!NewKingEncounterManager.registerPractice(encounter, match.playerId)) {
                        finishSparring(session, server, SparringOutcome.CANCELED);
                        return;
                    }
                    match.encounter = encounter;
                    match.phase = SparringPhase.ACTIVE;
                    match.phaseStartedAt = session.tick;
                    champion.m_20331_(false);
                    champion.m_21557_(false);
                    player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.start"));
                }
            }
            case ACTIVE -> {
                // During the fight, a player who is absent, dead or in another level loses.
                // Reaching 12,000 ticks counts as a forfeit.
                if (player == null || player.m_9236_() != level || !player.m_6084_()) {
                    finishSparring(session, server, SparringOutcome.DEFEAT);
                    return;
                }
                if (elapsed >= SPARRING_LIMIT_TICKS) {
                    finishSparring(session, server, SparringOutcome.FORFEIT);
                    return;
                }
                champion.m_20331_(false);
                champion.m_21557_(false);
                // Drives the champion's combat AI and both ability runtimes for this practice
                // encounter on every tick.
                NewKingCombatAi.tickPractice(match.encounter, champion, player);
                DungeonMeteorFallAbility.tickEncounter(match.encounter);
                NewKingChampionAbilityRuntime.tickEncounter(match.encounter);
            }
            // Never reached through session.sparring, because finishSparring clears that field in
            // the same step that sets RETURNING.
            case RETURNING -> {
            }
        }
    }

    /**
     * Walks each finished match's champion home, invulnerable and with no target. A champion whose
     * entity is gone is dropped. One within 1.5 blocks (2.25 squared), or after 240 ticks, is
     * snapped home, restored and released to the director. The two-argument remove drops the entry
     * only if it still maps to this match.
     */
    private static void tickReturningChampions(ServerLevel level, Session session) {
        for (SparringMatch match : List.copyOf(session.returningChampions.values())) {
            Entity entity = level.m_8791_(match.championId);
            if (!(entity instanceof OldKingdomLegionEntity champion)) {
                session.returningChampions.remove(match.championId, match);
                continue;
            }
            int elapsed = session.tick - match.phaseStartedAt;
            champion.m_20331_(true);
            champion.m_21557_(false);
            champion.m_6710_(null);
            champion.m_21561_(false);
            if (champion.m_20238_(match.championHome) <= 2.25 || elapsed >= SPARRING_RETURN_TICKS) {
                restoreSparringChampion(champion, match);
                session.returningChampions.remove(match.championId, match);
                session.director.released(level, CourtActor.of(match.kind));
            } else if (champion.m_21573_().m_26571_() || elapsed % 20 == 0) {
                champion.m_21573_().m_26519_(match.championHome.f_82479_, match.championHome.f_82480_,
                        match.championHome.f_82481_, 1.05);
            }
        }
    }

    /**
     * Does nothing when no match is running. It cleans up the encounter first, then restores and
     * messages the player, and finally sends the champion home.
     */
    private static void finishSparring(Session session, MinecraftServer server, SparringOutcome outcome) {
        SparringMatch match = session.sparring;
        if (match == null || match.phase == SparringPhase.RETURNING) return;
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        // Only a match that reached ACTIVE has an encounter. Its abilities are cancelled, mounts
        // in a 34 by 24 by 34 box around the sparring ground are cleared, and the practice
        // registration is removed.
        if (match.encounter != null) {
            NewKingAbilityRuntime.cancelEncounter(session.id);
            if (level != null) {
                NewKingAbilityRuntime.cleanupArenaMounts(level,
                        new AABB(match.arenaCenter, match.arenaCenter).m_82377_(34.0, 24.0, 34.0));
            }
            NewKingEncounterManager.unregisterPractice(session.id, match.playerId);
            match.encounter = null;
        }
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(match.playerId);
        if (player != null) {
            restoreSparringPlayer(player, match.playerSnapshot);
            // Picks the message key suffix for the outcome; VICTORY, for example, sends
            // court.fantasyweapons.sys.spar.win.
            String message = switch (outcome) {
                case VICTORY -> "win";
                case DEFEAT -> "lose";
                case FORFEIT -> "forfeit";
                case CANCELED -> "cancel";
            };
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar." + message));
            // Only a decided fight counts. It adds 1 familiarity and sets two flags, spar.<id> and
            // spar.<id>.won or .lost, and then the champion reacts. Forfeit and cancel leave
            // memory as it was.
            if (outcome == SparringOutcome.VICTORY || outcome == SparringOutcome.DEFEAT) {
                CourtActor who = CourtActor.of(match.kind);
                CourtMemory memory = CourtMemory.of(persistent(player));
                memory.addFamiliarity(who, 1);
                memory.setFlag("spar." + who.id);
                memory.setFlag("spar." + who.id + (outcome == SparringOutcome.VICTORY ? ".won" : ".lost"));
                session.director.react(player.m_284548_(),
                        outcome == SparringOutcome.VICTORY ? "spar_win" : "spar_lose", who,
                        context(session, player, who));
            }
        }
        // Without the level or the champion entity, the match is just dropped.
        if (level == null) {
            session.sparring = null;
            return;
        }
        Entity entity = level.m_8791_(match.championId);
        if (!(entity instanceof OldKingdomLegionEntity champion)) {
            session.sparring = null;
            return;
        }
        // The champion is healed, calmed and sent walking home, and the match moves into
        // returningChampions as RETURNING. Clearing session.sparring lets another champion be
        // challenged while this one walks back.
        champion.m_21219_();
        champion.m_20095_();
        champion.m_21153_(champion.m_21233_());
        champion.m_20331_(true);
        champion.m_6710_(null);
        champion.m_21561_(false);
        champion.m_8127_();
        champion.m_20256_(Vec3.f_82478_);
        champion.m_21557_(false);
        champion.m_21573_().m_26519_(match.championHome.f_82479_, match.championHome.f_82480_,
                match.championHome.f_82481_, 1.05);
        match.pendingOutcome = null;
        match.phase = SparringPhase.RETURNING;
        match.phaseStartedAt = session.tick;
        session.returningChampions.put(match.championId, match);
        session.sparring = null;
    }

    /**
     * Health is clamped between 1 and the current maximum: a snapshot of 30 with a maximum of 20
     * restores 20, and 0.5 restores 1. Fall distance is zeroed before the teleport back.
     */
    private static void restoreSparringPlayer(ServerPlayer player, PlayerSparringSnapshot snapshot) {
        player.m_21219_();
        for (MobEffectInstance effect : snapshot.effects) {
            player.m_7292_(new MobEffectInstance(effect));
        }
        player.m_21153_(Math.max(1.0F, Math.min(player.m_21233_(), snapshot.health)));
        player.m_7911_(snapshot.absorption);
        player.m_7311_(snapshot.fireTicks);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        transfer(player, player.m_284548_(), snapshot.position, snapshot.yaw, snapshot.pitch);
    }

    /**
     * Snaps the champion to its pre-match spot, with rotation, head and body yaw, pose and
     * equipment restored. It then heals the champion and returns it to the invulnerable, AI-off
     * court state.
     */
    private static void restoreSparringChampion(OldKingdomLegionEntity champion, SparringMatch match) {
        champion.m_21573_().m_26573_();
        champion.m_6021_(match.championHome.f_82479_, match.championHome.f_82480_, match.championHome.f_82481_);
        champion.m_146922_(match.championHomeYaw);
        champion.m_5616_(match.championHomeYaw);
        champion.m_5618_(match.championHomeYaw);
        champion.m_146926_(match.championHomePitch);
        champion.m_20124_(match.championHomePose);
        // Copies each stack again, so the saved equipment is not itself handed to the champion.
        match.championEquipment.forEach((slot, stack) -> champion.m_8061_(slot, stack.m_41777_()));
        champion.m_21219_();
        champion.m_20095_();
        champion.m_21153_(champion.m_21233_());
        champion.m_20256_(Vec3.f_82478_);
        champion.m_6710_(null);
        champion.m_21561_(false);
        champion.m_20331_(true);
        champion.m_21557_(true);
    }

    /**
     * The abrupt teardown, called when the level is missing, the champion is gone, or a session is
     * destroyed or stopped. Unlike finishSparring it scores nothing and sends no outcome message.
     * It snaps the current champion and every returning champion straight home.
     */
    private static void cancelSparring(Session session, MinecraftServer server) {
        SparringMatch match = session.sparring;
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        if (match != null) {
            NewKingAbilityRuntime.cancelEncounter(session.id);
            NewKingEncounterManager.unregisterPractice(session.id, match.playerId);
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(match.playerId);
            if (player != null) restoreSparringPlayer(player, match.playerSnapshot);
            Entity entity = level == null ? null : level.m_8791_(match.championId);
            if (entity instanceof OldKingdomLegionEntity champion) {
                restoreSparringChampion(champion, match);
                if (level != null) session.director.released(level, CourtActor.of(match.kind));
            }
            session.sparring = null;
        }
        for (SparringMatch returning : List.copyOf(session.returningChampions.values())) {
            Entity entity = level == null ? null : level.m_8791_(returning.championId);
            if (entity instanceof OldKingdomLegionEntity champion) {
                restoreSparringChampion(champion, returning);
                if (level != null) session.director.released(level, CourtActor.of(returning.kind));
            }
        }
        session.returningChampions.clear();
    }

    private static boolean isSparringPlayer(Session session, UUID playerId) {
        return session.sparring != null && playerId.equals(session.sparring.playerId);
    }

    /**
     * Runs for each visitor on each tick. On a first visit nothing else runs until the first-night
     * scene opens, which needs more than 20 ticks, no open conversation, and either the fire
     * within 11 blocks or 600 ticks gone by. That scene also sets arrived, so the arrive reaction
     * is skipped for that visit.
     */
    private static void tickVisitor(ServerPlayer player, Session session, VisitorState visitor) {
        CourtDirector director = session.director;
        double toFire = horizontal(player.m_20182_(), director.world(CourtDirector.FIRE));
        boolean talking = visitor.conversation != null && visitor.conversation.isOpen();
        if (visitor.firstVisit) {
            if (!talking && visitor.tick > 20 && (toFire < 11.0 || visitor.tick > 600)) {
                visitor.firstVisit = false;
                visitor.arrived = true;
                visitor.conversation = CourtConversation.firstNight(player, session.host);
            }
            return;
        }

        // A returning visitor gets one arrive reaction the first time they come within 16 blocks
        // of the fire after 30 ticks.
        if (!visitor.arrived && visitor.tick > 30 && toFire < 16.0) {
            visitor.arrived = true;
            director.react(player.m_284548_(), "arrive", null, context(session, player, null));
        }
        // Watch checks run every 10 ticks and pause during conversations. Crouch bows are checked
        // every tick, and guard handling runs every 20 ticks.
        if (visitor.tick % 10 == 0 && !talking) {
            watch(player, session, visitor);
        }
        tickVisitorCrouch(player, session, visitor);
        if (visitor.tick % 20 == 0) {
            maintainVisitorLegions(player, session);
            detectArmyInteractions(player, session, visitor);
        }
    }

    /**
     * Each trigger fires once per visit unless it has a cooldown. Counters here grow by 10 because
     * watch runs only every 10 ticks.
     */
    private static void watch(ServerPlayer player, Session session, VisitorState visitor) {
        ServerLevel level = player.m_284548_();
        CourtDirector director = session.director;
        CourtContext ctx = context(session, player, null);

        // Sitting on the throne means standing on the ground in the block above the throne seat.
        // It fires once and records throne_sat in court memory.
        if (!visitor.throneReacted && player.m_20096_()
                && player.m_20183_().equals(director.world(CourtDirector.THRONE_SEAT).m_7494_())) {
            visitor.throneReacted = true;
            ctx.memory.setFlag("throne_sat");
            director.chorus("throne", ctx);
        }

        Vec3 fire = director.world(CourtDirector.FIRE);
        // Standing in the fire, within 0.8 blocks horizontally and 1.2 vertically, makes JINJUN
        // react at most once per 120 ticks.
        if (horizontal(player.m_20182_(), fire) < 0.8
                && Math.abs(player.m_20186_() - fire.f_82480_) < 1.2 && visitor.tick >= visitor.nextFireAt) {
            visitor.nextFireAt = visitor.tick + 120;
            director.react(level, "fire", CourtActor.JINJUN, ctx.as(CourtActor.JINJUN));
        }

        CourtDirector.Seat seat = director.seatOf(player.m_20148_());
        if (seat != null) {
            int sat = director.seatedFor(player.m_20148_());
            // Side seats trigger king lines again and again. Each next line is due 440 plus a
            // random 0 to 359 seated ticks after the previous one, so between 440 and 799.
            if (seat.bySide()) {
                if (sat >= visitor.nextSitLineAt) {
                    visitor.nextSitLineAt = sat + 440 + player.m_217043_().m_188503_(360);
                    director.react(level, "sit_king", CourtActor.KING, ctx.as(CourtActor.KING));
                }
            } else if (sat >= 40 && !visitor.sitGreeted) {
                visitor.sitGreeted = true;
                CourtActor near = nearestFree(level, session, player, 9.0);
                if (near != null) {
                    director.react(level, "sit", near, ctx.as(near));
                }
            }
        } else {
            // Standing up resets the greeting and moves the first side-seat line back to 160
            // seated ticks.
            visitor.sitGreeted = false;
            visitor.nextSitLineAt = 160;
        }

        // Once the director's candle is lit, coming within 2.2 blocks of its centre triggers one
        // reaction with no speaker.
        if (!visitor.candleSeen && director.candleLit()
                && player.m_20182_().m_82554_(Vec3.m_82512_(director.world(CourtDirector.CANDLE))) < 2.2) {
            visitor.candleSeen = true;
            director.react(level, "candle_seen", null, ctx);
        }

        // The crown point is 1.1 blocks above the throne seat's centre. A look counts when that
        // point is within 6 blocks of the eyes and within about 12.8 degrees of the view (dot
        // product above 0.975). Ten checks in a row, about 100 ticks, reach 100, and the king
        // reacts unless busy; looking away resets the count.
        if (!visitor.crownSeen) {
            Vec3 crown = Vec3.m_82539_(director.world(CourtDirector.THRONE_SEAT))
                    .m_82520_(0.0, 1.1, 0.0);
            Vec3 toCrown = crown.m_82546_(player.m_146892_());
            boolean looking = toCrown.m_82553_() < 6.0
                    && player.m_20154_().m_82526_(toCrown.m_82541_()) > 0.975;
            visitor.crownLook = looking ? visitor.crownLook + 10 : 0;
            if (visitor.crownLook >= 100 && !director.busy(CourtActor.KING)) {
                visitor.crownSeen = true;
                director.react(level, "crown", CourtActor.KING, ctx.as(CourtActor.KING));
            }
        }

        // The climb spot is at least 3.5 blocks above the centre, on the ground, and within 1.8
        // blocks horizontally of the point director.world gives for (8.5, 0, -3.5).
        if (!visitor.climbed && player.m_20096_()
                && player.m_20186_() >= director.center().m_123342_() + 3.5
                && horizontal(player.m_20182_(), director.world(new Vec3(8.5, 0, -3.5))) < 1.8) {
            visitor.climbed = true;
            ctx.memory.setFlag("climbed");
            director.react(level, "climb", CourtActor.HUGUAN, ctx.as(CourtActor.HUGUAN));
        }

        // After 14,400 visitor ticks (12 minutes), the nearest free actor within 14 blocks
        // comments once. If no actor is near, the chance is used up anyway.
        if (!visitor.lateSaid && visitor.tick >= 14_400) {
            visitor.lateSaid = true;
            CourtActor near = nearestFree(level, session, player, 14.0);
            if (near != null) {
                director.react(level, "late", near, ctx.as(near));
            }
        }

        // Lingering means the same actor stays within 3.4 blocks and about 21.6 degrees of the
        // view (dot product above 0.93) from one check to the next. Each such check adds 10, and
        // at 200, after 20 checks, that actor reacts once per visit. A different actor, or none,
        // restarts the count with the new target.
        CourtActor looked = focusedActor(player, session, 3.4, 0.93);
        if (looked != null && looked == visitor.lingerActor) {
            if (!visitor.lingered.contains(looked) && !director.busy(looked)) {
                visitor.lingerTicks += 10;
                if (visitor.lingerTicks >= 200) {
                    visitor.lingered.add(looked);
                    director.react(level, "linger", looked, ctx.as(looked));
                }
            }
        } else {
            visitor.lingerActor = looked;
            visitor.lingerTicks = 0;
        }
    }

    /**
     * Finds the closest actor whose entity is present, not busy and not away. Squared distances
     * are compared with range squared, so 9 blocks means under 81.
     */
    @Nullable
    private static CourtActor nearestFree(ServerLevel level, Session session, ServerPlayer player, double range) {
        CourtActor best = null;
        double bestDistance = range * range;
        for (CourtActor actor : CourtActor.values()) {
            LivingEntity entity = session.director.entity(level, actor);
            if (entity == null || session.director.busy(actor) || away(session, entity.m_20148_())) {
                continue;
            }
            double d = entity.m_20280_(player);
            if (d < bestDistance) {
                bestDistance = d;
                best = actor;
            }
        }
        return best;
    }

    /**
     * Measures distance in the XZ plane only, ignoring height.
     */
    private static double horizontal(Vec3 from, Vec3 to) {
        double dx = from.f_82479_ - to.f_82479_;
        double dz = from.f_82481_ - to.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A bow is a crouch released within 10 ticks of starting, so a quick tap counts and a long
     * sneak does not; crouching while riding is ignored. The focused actor within 6 blocks and
     * about 20 degrees glances, gestures (JINJUN salutes, the others nod) and reacts, with an 80
     * tick cooldown.
     */
    private static void tickVisitorCrouch(ServerPlayer player, Session session, VisitorState visitor) {
        boolean crouching = player.m_6144_() && !player.m_20159_();
        if (crouching && !visitor.wasCrouching) {
            visitor.crouchStartedAt = visitor.tick;
        } else if (!crouching && visitor.wasCrouching
                && visitor.tick - visitor.crouchStartedAt <= 10 && visitor.tick >= visitor.nextBowAt) {
            CourtActor actor = focusedActor(player, session, 6.0, 0.94);
            if (actor != null && !session.director.busy(actor)) {
                visitor.nextBowAt = visitor.tick + 80;
                session.director.glance(actor, player, 60);
                session.director.gesture(player.m_284548_(), actor,
                        actor == CourtActor.JINJUN ? CourtGesture.SALUTE : CourtGesture.NOD);
                session.director.react(player.m_284548_(), "bow", actor, context(session, player, actor));
            }
        }
        // Stored last so the next tick can detect the press and release edges.
        visitor.wasCrouching = crouching;
    }

    /**
     * Picks the visible actor whose eye direction is closest to the player's view, as long as the
     * dot product beats minDot; 1.0 is dead centre.
     */
    @Nullable
    private static CourtActor focusedActor(ServerPlayer player, Session session, double range, double minDot) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        CourtActor selected = null;
        double bestDot = minDot;
        for (CourtActor actor : CourtActor.values()) {
            LivingEntity living = session.director.entity(player.m_284548_(), actor);
            if (living == null || player.m_20280_(living) > range * range || !player.m_142582_(living)) {
                continue;
            }
            Vec3 direction = living.m_146892_().m_82546_(eye).m_82541_();
            double dot = look.m_82526_(direction);
            if (dot > bestDot) {
                bestDot = dot;
                selected = actor;
            }
        }
        return selected;
    }

    /**
     * Keeps the visitor's living guards inside the court radius from attacking court NPCs by
     * clearing their target and path. Guards aimed at anything else are left alone.
     */
    private static void maintainVisitorLegions(ServerPlayer player, Session session) {
        for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
            if (guard.m_9236_() != player.m_9236_()
                    || !guard.m_6084_()
                    || guard.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR) {
                continue;
            }
            if (guard.m_5448_() == null || !session.entityIds.contains(guard.m_5448_().m_20148_())) {
                continue;
            }
            guard.m_6710_(null);
            guard.m_21573_().m_26573_();
        }
    }

    /**
     * Counts the player's living guards inside the court radius; ten or more draw one army remark
     * from the king per visit.
     */
    private static void detectArmyInteractions(ServerPlayer player, Session session, VisitorState visitor) {
        List<Skeleton> courtGuards = KingGuardTracker.ownedGuards(player.m_20148_()).stream()
                .filter(LivingEntity::m_6084_)
                .filter(guard -> guard.m_9236_() == player.m_9236_())
                .filter(guard -> guard.m_20238_(Vec3.m_82512_(session.center))
                        <= SAFE_RADIUS_SQR)
                .toList();
        if (!visitor.armyWarningShown && courtGuards.size() > 9) {
            visitor.armyWarningShown = true;
            session.director.react(player.m_284548_(), "army", CourtActor.KING,
                    context(session, player, CourtActor.KING));
        }

        // The first ungreeted jinjun guard leader is greeted once per visit, and only while the
        // court's jinjun champion entity exists. The leader stops, turns to the champion and bows,
        // while the champion glances and nods.
        Skeleton commander = courtGuards.stream()
                .filter(guard -> guard.getPersistentData().m_128471_("IsGuardLeader"))
                .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
                .filter(guard -> !visitor.greetedLegionLeaders.contains(guard.m_20148_()))
                .findFirst()
                .orElse(null);
        if (commander == null) return;
        UUID courtCommanderId = session.champions.get(OldKingdomLegionKind.JINJUN);
        Entity courtCommander = courtCommanderId == null
                ? null : player.m_284548_().m_8791_(courtCommanderId);
        if (!(courtCommander instanceof OldKingdomLegionEntity jinjun)) return;

        visitor.greetedLegionLeaders.add(commander.m_20148_());
        commander.m_6710_(null);
        commander.m_21573_().m_26573_();
        face(commander, jinjun.m_20182_().m_82520_(0.0, 1.0, 0.0));
        session.director.glance(CourtActor.JINJUN, player, 90);
        session.director.gesture(player.m_284548_(), CourtActor.JINJUN, CourtGesture.NOD);
        LegionSocialManager.playScriptedGesture(commander, LegionSocialAnimation.FORMAL_BOW, 30);
        session.director.react(player.m_284548_(), "legion_bow", CourtActor.JINJUN,
                context(session, player, CourtActor.JINJUN));
    }

    private static boolean isVisitorCompanion(Session session, Mob candidate) {
        return NewKingCombatRules.ownerId(candidate).filter(session.visitors::containsKey).isPresent()
                || LegionRelations.ownerId(candidate).filter(session.visitors::containsKey).isPresent();
    }

    private static VisitorState visitor(Session session, UUID playerId) {
        return session == null ? null : session.visitors.get(playerId);
    }

    /**
     * Resolves in this order: a player maps to their own session, a court NPC to the session
     * listing its id, and any other living entity to its owner's session. Anything else has no
     * session.
     */
    private static Session sessionForEntity(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof ServerPlayer player) return SESSIONS_BY_PLAYER.get(player.m_20148_());
        for (Session session : SESSIONS_BY_ID.values()) {
            if (session.entityIds.contains(entity.m_20148_())) return session;
        }
        if (entity instanceof LivingEntity living) {
            UUID ownerId = NewKingCombatRules.ownerId(living)
                    .or(() -> LegionRelations.ownerId(living)).orElse(null);
            return ownerId == null ? null : SESSIONS_BY_PLAYER.get(ownerId);
        }
        return null;
    }

    /**
     * Turns the body and head about the vertical axis only. The yaw is atan2(dz, dx) in degrees
     * minus 90, so a target due +z gives 90 - 90 = 0 and one due +x gives -90.
     */
    private static void face(Entity entity, Vec3 target) {
        double dx = target.f_82479_ - entity.m_20185_();
        double dz = target.f_82481_ - entity.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * Closes an open conversation while the player can still be reached, releases the training
     * ground, then unregisters the player. The last visitor out destroys the whole session.
     */
    private static void removeVisitor(Session session, UUID playerId, MinecraftServer server) {
        VisitorState visitor = session.visitors.get(playerId);
        if (visitor != null && visitor.conversation != null && visitor.conversation.isOpen()
                && server != null) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) visitor.conversation.close(player, session.host, false);
        }
        TrainingGroundManager.releasePlayer(playerId, server);
        TrainingGroundManager.forgetSettings(playerId);
        session.visitors.remove(playerId);
        // The two-argument remove unlinks the player only if they still point at this session.
        SESSIONS_BY_PLAYER.remove(playerId, session);
        if (session.visitors.isEmpty()) {
            destroySession(session, server);
        }
    }

    /**
     * Cancels sparring first so champions are restored while their entities still exist, then
     * unregisters any remaining visitors and the session itself and destroys the training court.
     * If the arena level is loaded, it also discards the director's props and every spawned NPC.
     */
    private static void destroySession(Session session, MinecraftServer server) {
        cancelSparring(session, server);
        for (UUID playerId : List.copyOf(session.visitors.keySet())) {
            SESSIONS_BY_PLAYER.remove(playerId, session);
            TrainingGroundManager.forgetSettings(playerId);
        }
        session.visitors.clear();
        SESSIONS_BY_ID.remove(session.id, session);
        TrainingGroundManager.destroyCourt(session.id, server);
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) return;
        session.director.discardProps(level);
        for (UUID entityId : session.entityIds) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                entity.m_146870_();
            }
        }
    }

    public static CompoundTag outsideReturnAnchor(ServerPlayer player) {
        return persistent(player).m_6426_();
    }

    /**
     * Takes the player out of the court for a battle without teleporting them. It puts back the
     * saved game mode and drops the whole snapshot, so no later restore sends them to the
     * pre-visit spot.
     */
    public static void departForBattle(ServerPlayer player) {
        Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
        if (session != null) {
            if (isSparringPlayer(session, player.m_20148_())) {
                finishSparring(session, player.m_20194_(), SparringOutcome.FORFEIT);
            }
            removeVisitor(session, player.m_20148_(), player.m_20194_());
            stopTheme(player);
        }
        CompoundTag data = persistent(player);
        if (data.m_128471_(RETURN_PRESENT)) {
            // The mode id stored by rememberReturn is converted back to a game type here.
            player.m_143403_(GameType.m_46393_(data.m_128451_(RETURN_MODE)));
            clearReturn(data);
        }
    }

    /**
     * Keeps the first snapshot. If one is already present, for example one left by a logout, it is
     * not overwritten with an in-arena position. It saves the dimension id, coordinates, rotation,
     * mode id and all three experience values.
     */
    private static void rememberReturn(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (data.m_128471_(RETURN_PRESENT)) return;
        data.m_128379_(RETURN_PRESENT, true);
        data.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X, player.m_20185_());
        data.m_128347_(RETURN_Y, player.m_20186_());
        data.m_128347_(RETURN_Z, player.m_20189_());
        data.m_128350_(RETURN_YAW, player.m_146908_());
        data.m_128350_(RETURN_PITCH, player.m_146909_());
        data.m_128405_(RETURN_MODE, player.f_8941_.m_9290_().m_46392_());
        data.m_128350_(RETURN_XP_PROGRESS, player.f_36080_);
        data.m_128405_(RETURN_XP_TOTAL, player.f_36079_);
        data.m_128405_(RETURN_XP_LEVEL, player.f_36078_);
    }

    /**
     * Sends the player to their saved place and state, then clears the snapshot. With no snapshot,
     * only a player still in the arena dimension goes on, and their current mode is stored first
     * so it is kept.
     */
    private static void restoreReturn(ServerPlayer player) {
        CompoundTag data = persistent(player);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        if (!data.m_128471_(RETURN_PRESENT)) {
            if (!player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) return;
            data.m_128405_(RETURN_MODE, player.f_8941_.m_9290_().m_46392_());
        }
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION));
        ResourceKey<Level> key = id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
        ServerLevel destination = key == null ? null : server.m_129880_(key);
        // Falls back to the overworld spawn, at the block centre one block up, when the saved
        // dimension cannot be resolved or is the arena itself. So this path never lands the player
        // back in the arena.
        boolean fallback = destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION);
        if (fallback) destination = server.m_129783_();
        double x = data.m_128459_(RETURN_X);
        double y = data.m_128459_(RETURN_Y);
        double z = data.m_128459_(RETURN_Z);
        if (fallback) {
            BlockPos spawn = destination.m_220360_();
            x = spawn.m_123341_() + 0.5;
            y = spawn.m_123342_() + 1.0;
            z = spawn.m_123343_() + 0.5;
        }
        float yaw = data.m_128457_(RETURN_YAW);
        float pitch = data.m_128457_(RETURN_PITCH);
        GameType mode = GameType.m_46393_(data.m_128451_(RETURN_MODE));
        // Experience is restored only when all three values were saved.
        boolean hasXpSnapshot = data.m_128441_(RETURN_XP_PROGRESS) && data.m_128441_(RETURN_XP_TOTAL)
                && data.m_128441_(RETURN_XP_LEVEL);

        // Loads the destination chunk before the teleport.
        destination.m_46865_(BlockPos.m_274561_(x, y, z));
        transfer(player, destination, new Vec3(x, y, z), yaw, pitch);
        if (hasXpSnapshot) {
            player.f_36080_ = data.m_128457_(RETURN_XP_PROGRESS);
            player.f_36079_ = data.m_128451_(RETURN_XP_TOTAL);
            player.f_36078_ = data.m_128451_(RETURN_XP_LEVEL);
        }
        clearReturn(data);
        player.m_143403_(mode);
        // After the mode change and teleport, the experience bar, abilities and inventory menu are
        // sent again, and one more experience sync is queued.
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_,
                player.f_36079_, player.f_36078_));
        player.m_6885_();
        player.f_36095_.m_38946_();
        NewKingEncounterManager.queueExperienceSync(player);
    }

    /**
     * Marks the player for exactly the duration of the teleport, so isAuthorizedTransfer is true
     * only while it runs. The finally block clears the mark even if the teleport throws.
     */
    private static void transfer(ServerPlayer player, ServerLevel destination, Vec3 position,
                                 float yaw, float pitch) {
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(destination, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    /**
     * Stops one sound event on the records channel, for this player only.
     */
    private static void stopTheme(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(SoundEvents.f_283910_.m_11660_(),
                SoundSource.RECORDS));
    }

    private static CompoundTag persistent(ServerPlayer player) {
        return player.getPersistentData();
    }

    /**
     * Removes every key that rememberReturn writes, so the next rememberReturn takes a fresh
     * snapshot.
     */
    private static void clearReturn(CompoundTag data) {
        data.m_128473_(RETURN_PRESENT);
        data.m_128473_(RETURN_DIMENSION);
        data.m_128473_(RETURN_X);
        data.m_128473_(RETURN_Y);
        data.m_128473_(RETURN_Z);
        data.m_128473_(RETURN_YAW);
        data.m_128473_(RETURN_PITCH);
        data.m_128473_(RETURN_MODE);
        data.m_128473_(RETURN_XP_PROGRESS);
        data.m_128473_(RETURN_XP_TOTAL);
        data.m_128473_(RETURN_XP_LEVEL);
    }

    /**
     * State for one court: visitors by player id, every spawned NPC id for cleanup and ally
     * checks, champions by kind, and finished matches whose champion is walking home, keyed by
     * champion id. At most one match is active. tick counts this session's server ticks and times
     * phases and intruder sweeps.
     */
    private static final class Session {
        private final UUID id;
        private final int slot;
        private final BlockPos center;
        private final Map<UUID, VisitorState> visitors = new HashMap<>();
        private final List<UUID> entityIds = new ArrayList<>();
        private final Map<OldKingdomLegionKind, UUID> champions = new EnumMap<>(OldKingdomLegionKind.class);
        private final Map<UUID, SparringMatch> returningChampions = new HashMap<>();
        private final CourtDirector director;
        private final CourtConversation.Host host;
        private UUID kingId;
        private SparringMatch sparring;
        private int tick;

        private Session(UUID id, int slot, BlockPos center) {
            this.id = id;
            this.slot = slot;
            this.center = center;
            // The director and conversation host are built from this session, and CourtHost reads
            // back into it.
            this.director = new CourtDirector(id, center);
            this.host = new CourtHost(this);
        }
    }

    /**
     * A match moves through APPROACH, COUNTDOWN and ACTIVE; only finishSparring moves it on to
     * RETURNING.
     */
    private enum SparringPhase { APPROACH, COUNTDOWN, ACTIVE, RETURNING }

    /**
     * Outcomes are from the player's side; only VICTORY and DEFEAT change court memory.
     */
    private enum SparringOutcome { VICTORY, DEFEAT, FORFEIT, CANCELED }

    /**
     * Player state captured at the start of a match, with effects stored as copies.
     */
    private record PlayerSparringSnapshot(Vec3 position, float yaw, float pitch, float health,
                                           float absorption, List<MobEffectInstance> effects,
                                           int fireTicks) {}

    /**
     * Holds what the match needs to run and to undo itself: the player snapshot, the champion's
     * home position, rotation, pose and equipment, and the sparring ground points. phaseStartedAt
     * is in session ticks, and pendingOutcome holds a knockout until the next tickSparring.
     */
    private static final class SparringMatch {
        private final UUID playerId;
        private final UUID championId;
        private final OldKingdomLegionKind kind;
        private final PlayerSparringSnapshot playerSnapshot;
        private final Vec3 championHome;
        private final float championHomeYaw;
        private final float championHomePitch;
        private final Pose championHomePose;
        private final EnumMap<EquipmentSlot, ItemStack> championEquipment;
        private final Vec3 arenaCenter;
        private final Vec3 playerStart;
        private final Vec3 championStart;
        private SparringPhase phase = SparringPhase.APPROACH;
        private SparringOutcome pendingOutcome;
        private NewKingEncounter encounter;
        private int phaseStartedAt;

        private SparringMatch(UUID playerId, UUID championId, OldKingdomLegionKind kind,
                              PlayerSparringSnapshot playerSnapshot, Vec3 championHome,
                              float championHomeYaw, float championHomePitch,
                              Pose championHomePose,
                              EnumMap<EquipmentSlot, ItemStack> championEquipment,
                              Vec3 arenaCenter, Vec3 playerStart, Vec3 championStart,
                              int phaseStartedAt) {
            this.playerId = playerId;
            this.championId = championId;
            this.kind = kind;
            this.playerSnapshot = playerSnapshot;
            this.championHome = championHome;
            this.championHomeYaw = championHomeYaw;
            this.championHomePitch = championHomePitch;
            this.championHomePose = championHomePose;
            this.championEquipment = championEquipment;
            this.arenaCenter = arenaCenter;
            this.playerStart = playerStart;
            this.championStart = championStart;
            this.phaseStartedAt = phaseStartedAt;
        }
    }

    /**
     * Per-visit state, dropped when the player leaves. tick counts ticks spent in the arena
     * dimension and is the clock for every next...At cooldown; the booleans mark triggers that
     * fire once per visit.
     */
    private static final class VisitorState {
        private final UUID playerId;
        private final Set<UUID> greetedLegionLeaders = new HashSet<>();
        private final Set<CourtActor> lingered = EnumSet.noneOf(CourtActor.class);
        private int tick;
        private boolean firstVisit;
        private String activeShopkeeper = "";
        private boolean armyWarningShown;
        @Nullable
        private CourtConversation conversation;
        private boolean arrived, throneReacted, sitGreeted;
        private int nextTapAt, nextBowAt, nextFireAt;
        /**
         * nextSitLineAt starts at 160, the same value watch resets it to.
         */
        private int nextSitLineAt = 160, crouchStartedAt;
        private boolean wasCrouching;
        @Nullable
        private CourtActor lingerActor;
        private int lingerTicks;
        private boolean candleSeen, climbed, lateSaid;
        private int crownLook;
        private boolean crownSeen;

        private VisitorState(UUID playerId, boolean firstVisit) {
            this.playerId = playerId;
            this.firstVisit = firstVisit;
        }
    }

    /**
     * Connects conversations back to the manager: director and context come from the session, and
     * act carries out conversation actions. "shop" opens the reward shop for the actor, or with an
     * empty id when there is none. "spar" starts a match only for actors with a kind, and "leave"
     * exits the court. Any other action is ignored.
     */
    private record CourtHost(Session session) implements CourtConversation.Host {
        @Override
        public CourtDirector director() { return session.director; }

        @Override
        public CourtContext context(ServerPlayer player, @Nullable CourtActor speaker) {
            return EmberThroneEpilogueManager.context(session, player, speaker);
        }

        @Override
        public void act(ServerPlayer player, @Nullable CourtActor actor, String action) {
            switch (action) {
                case "shop" -> EmberThroneRewardService.openShop(player,
                        actor == null ? "" : actor.id);
                case "spar" -> {
                    if (actor != null && actor.kind != null) {
                        EmberThroneEpilogueManager.startSparring(player, session, actor.id);
                    }
                }
                case "leave" -> EmberThroneEpilogueManager.leave(player);
                default -> {
                }
            }
        }
    }
}
