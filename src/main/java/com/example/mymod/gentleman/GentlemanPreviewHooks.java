package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.example.mymod.gentleman.entity.KnightMove;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the dungeon preview panel. The player is taken to the arena,
 * switched to creative, and given hooks to jump phases and stage entities.
 */
public final class GentlemanPreviewHooks {
    private GentlemanPreviewHooks() {}

    /**
     * Switches the player to creative, moves them into the arena and starts a
     * preview run there. Returns false if the arena is missing or the transfer
     * fails.
     */
    public static boolean begin(ServerPlayer player) {
        // The arena level may not be loaded, and the mode is only changed once it exists.
        ServerLevel arena = player.f_8924_.m_129880_(GentlemanArena.DIMENSION);
        if (arena == null) return false;
        player.m_143403_(GameType.CREATIVE);
        // Above the field, facing back toward the center.
        Vec3 c = GentlemanArena.center(0);
        // The player lands 40 blocks south of center and 2 up, facing yaw 180 back toward it.
        if (!GentlemanReturn.transfer(player, arena,
                c.m_82520_(0.0D, 2.0D, 40.0D),
                180.0F, 0.0F)) {
            return false;
        }
        // The preview run starts only after a successful transfer, so a failed move leaves no run
        // behind.
        GentlemanManager.beginForGameTest(player);
        // Flight is granted after the move because the mode switch happens before transfer, and
        // m_6885_ syncs the abilities to the client.
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        return true;
    }

    /**
     * Advances the preview run toward `phase` and moves the encounter's
     * presentation to the given elapsed time.
     */
    public static void jump(ServerPlayer player, GentlemanRun.Phase phase, long elapsed) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        // Step through each phase in order until the target is reached.
        while (run.phase() != phase && run.phase().ordinal() < phase.ordinal()) {
            // Victory is reached from the duel through victory() rather than advance(), then the
            // loop ends.
            if (phase == GentlemanRun.Phase.VICTORY && run.phase() == GentlemanRun.Phase.DUEL) {
                run.victory();
                break;
            }
            // Stops if the run refuses to advance, so this loop cannot spin forever.
            if (!run.advance()) break;
        }
        encounter.previewJump(elapsed);
    }

    /** Keeps the preview knight from ever becoming vulnerable. */
    public static void spare(ServerPlayer player) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter != null) {
            encounter.previewKnight(player.m_284548_())
                    .ifPresent(knight -> knight.setVulnerableFrom(Long.MAX_VALUE));
        }
    }

    /**
     * Spawns an AI-less elite at an offset from the arena center, enlisted
     * with the run's enemies and dressed for the current knight.
     */
    public static void elite(ServerPlayer player, Vec3 offset) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        ServerLevel level = player.m_284548_();
        // Creation can return null, and then nothing is spawned.
        GentlemanEliteEntity elite = ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(level);
        if (elite == null) return;
        Vec3 at = GentlemanArena.center(0).m_82549_(offset);
        elite.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        // Enlisting and dressing happen before the spawn, so the entity enters the world already
        // set up.
        GentlemanManager.enlist(elite, run.id(), "enemies");
        elite.dress(encounter.knightId(), level.m_46467_());
        GentlemanEnemies.besiege(elite, encounter.knightId());
        // Disabling AI keeps the staged elite still for inspection.
        elite.m_21557_(true);
        level.m_7967_(elite);
    }

    /**
     * Spawns an AI-less special enemy of the given kind, bound to the knight,
     * and sets it to an action at the given age.
     */
    public static void special(ServerPlayer player, String kind, Vec3 offset,
                               float yaw, int action, int age) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        ServerLevel level = player.m_284548_();
        EntityType<? extends GentlemanRigMob> type = switch (kind) {
            case "pilgrim" -> ModEntityTypes.GENTLEMAN_PILGRIM.get();
            case "priest" -> ModEntityTypes.GENTLEMAN_BELL_PRIEST.get();
            // Any unrecognized kind spawns a windmill.
            default -> ModEntityTypes.GENTLEMAN_WINDMILL.get();
        };
        GentlemanRigMob mob = type.m_20615_(level);
        if (mob == null) return;
        Vec3 at = GentlemanArena.center(0).m_82549_(offset);
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        // Body and head yaw are set as well, so the mob faces yaw at once instead of turning
        // toward it.
        mob.m_5618_(yaw);
        mob.m_5616_(yaw);
        GentlemanManager.enlist(mob, run.id(), "enemies");
        mob.bindKnight(encounter.knightId());
        mob.m_21557_(true);
        level.m_7967_(mob);
        // The action is set after the spawn, then rewound to the requested age.
        mob.setAction(action);
        mob.rewindAction(age);
    }

    /** Starts a preview charge at the given angle in degrees. */
    public static void charge(ServerPlayer player, double degrees) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter != null) {
            // The angle is given in degrees and passed on in radians.
            encounter.previewCharge(player.m_284548_(), Math.toRadians(degrees));
        }
    }

    /**
     * Places an AI-less, invulnerable Vindicator stand-in as the guardian and
     * makes the knight ride.
     */
    public static void ride(ServerPlayer player, Vec3 offset) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter == null) return;
        ServerLevel level = player.m_284548_();
        // Unlike the other spawners, this creation is not null-checked.
        Vindicator stand = EntityType.f_20493_.m_20615_(level);
        Vec3 at = GentlemanArena.center(0).m_82549_(offset);
        stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180.0F, 0.0F);
        stand.m_21557_(true);
        // Besides having no AI, the stand is invulnerable, so it survives the encounter.
        stand.m_20331_(true);
        GentlemanManager.guardianForGameTest(player, stand);
        level.m_7967_(stand);
        // The guardian is registered before the knight is made to ride.
        encounter.previewKnight(level).ifPresent(GentlemanKnightEntity::forceRide);
    }

    /** Starts a trial for the player. */
    public static void trial(ServerPlayer player) {
        GentlemanManager.startTrialForGameTest(player);
    }

    /** Makes the preview knight enter its court pose. */
    public static void court(ServerPlayer player) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter != null) {
            // Forces the court pose with the fixed arguments false and -120.0.
            encounter.previewKnight(player.m_284548_()).ifPresent(knight -> knight.forceCourt(false, -120.0));
        }
    }

    /**
     * Shows the knight's mark on the player with the given stacks; negative
     * stacks mark no one.
     */
    public static void mark(ServerPlayer player, int stacks, KnightMove move, boolean rose) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter != null) {
            encounter.previewKnight(player.m_284548_()).ifPresent(knight ->
                    knight.previewMark(stacks < 0 ? -1 : player.m_19879_(),
                            Math.max(0, stacks), move, rose));
        }
    }

    /** Moves the player to an offset from the arena center and keeps them flying. */
    public static void place(ServerPlayer player, Vec3 offset, float yaw, float pitch) {
        Vec3 at = GentlemanArena.center(0).m_82549_(offset);
        player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
        // The teleport can reset flight, so flying is re-enabled and synced afterward.
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
    }

}
