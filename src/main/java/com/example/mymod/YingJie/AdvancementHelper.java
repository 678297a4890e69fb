package com.example.mymod.YingJie;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and grants the mod's advancements. A name is a legendary advancement,
 * fantasyweapons:legendary/<name> (as the Divine handlers award theirs), or one at the namespace
 * root; a path is taken as given under fantasyweapons. An id with no advancement reads as not done
 * and is never awarded.
 */
public final class AdvancementHelper {
    private AdvancementHelper() {
    }

    public static boolean hasAdvancement(ServerPlayer player, String name) {
        return isDone(player, byName(player, name));
    }

    public static void awardAdvancement(ServerPlayer player, String name) {
        award(player, byName(player, name));
    }

    public static boolean hasAdvancementPath(ServerPlayer player, String path) {
        return isDone(player, byPath(player, path));
    }

    public static void awardAdvancementPath(ServerPlayer player, String path) {
        award(player, byPath(player, path));
    }

    private static Advancement byName(ServerPlayer player, String name) {
        // The legendary path wins when both exist. For example, "x" tries legendary/x, then x.
        Advancement legendary = byPath(player, "legendary/" + name);
        return legendary != null ? legendary : byPath(player, name);
    }

    private static Advancement byPath(ServerPlayer player, String path) {
        // Null when no advancement has this id; isDone and award both treat null as absent.
        return player.f_8924_.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", path));
    }

    private static boolean isDone(ServerPlayer player, Advancement advancement) {
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /** Grants every remaining criterion, so the advancement is done whatever its criteria are. */
    private static void award(ServerPlayer player, Advancement advancement) {
        if (advancement == null) {
            return;
        }
        // Only remaining criteria are granted, so awarding a done advancement again changes
        // nothing.
        for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
