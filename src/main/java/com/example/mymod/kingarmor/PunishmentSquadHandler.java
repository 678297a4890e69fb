package com.example.mymod.kingarmor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * When a King strikes a Nether subject, the Nether answers with a squad of its own: two piglin
 * brutes and two wither skeletons that appear around him and hunt him.
 */
public final class PunishmentSquadHandler {
    private static final double SPAWN_DISTANCE = 6.0D;

    private PunishmentSquadHandler() {}

    public static void spawnPunishmentSquad(ServerPlayer king) {
        ServerLevel level = king.m_284548_();
        // The two kinds alternate, so each kind takes opposite points of the circle: entries 0 and
        // 2 against 1 and 3.
        EntityType<?>[] squad = {EntityType.f_20512_, EntityType.f_20497_, EntityType.f_20512_, EntityType.f_20497_};
        for (int i = 0; i < squad.length; i++) {
            // Spread evenly on a circle around the King.
            double angle = Math.PI * 2.0D * i / squad.length;
            // A type that cannot be created here, or is not a Mob, is skipped and leaves its point
            // empty.
            if (!(squad[i].m_20615_(level) instanceof Mob mob)) {
                continue;
            }
            // With i = 1 the angle is pi/2, so that mob stands 6 blocks along +Z at the King's own
            // height.
            mob.m_7678_(king.m_20185_() + Math.cos(angle) * SPAWN_DISTANCE, king.m_20186_(),
                    king.m_20189_() + Math.sin(angle) * SPAWN_DISTANCE, king.m_146908_(), 0.0F);
            if (level.m_7967_(mob)) {
                mob.m_6710_(king);
            }
        }
    }
}
