/*
 * Builds a player's PartyPlate by asking each registered provider for an optional insignia. It
 * then sorts the results so the highest-ranked insignia comes first and becomes the displayed one.
 */
package com.example.mymod.party;

import com.example.mymod.kingarmor.boss.EmberThroneInsignia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

public final class PartyPlates {
    /**
     * Each provider adds at most one insignia, and an empty Optional adds nothing.
     */
    private static final List<Function<ServerPlayer, Optional<PartyInsignia>>> PROVIDERS = List.of(
            EmberThroneInsignia::of);

    private PartyPlates() {
    }

    public static PartyPlate of(ServerPlayer player) {
        if (player == null) {
            // A null player gets the shared empty plate.
            return PartyPlate.NONE;
        }
        List<PartyInsignia> insignias = new ArrayList<>();
        for (Function<ServerPlayer, Optional<PartyInsignia>> provider : PROVIDERS) {
            provider.apply(player).ifPresent(insignias::add);
        }
        return new PartyPlate(order(insignias));
    }

    /**
     * Sorts by rank descending, then by clears descending. For example, rank 2 with 1 clear comes
     * before rank 1 with 9 clears, and rank 2 with 5 clears comes before rank 2 with 3. List.sort
     * is stable, so full ties keep provider order.
     */
    static List<PartyInsignia> order(List<PartyInsignia> insignias) {
        List<PartyInsignia> sorted = new ArrayList<>(insignias);
        sorted.sort(Comparator.comparingInt(PartyInsignia::rank).reversed()
                .thenComparing(Comparator.comparingInt(PartyInsignia::clears).reversed()));
        return sorted;
    }
}
