package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * What one clear is recorded as; {@link #has} tells which parts of it are present.
 *
 * @param firstKilled the shades struck down first
 * @param lastKilled  the shades struck down last
 */
public record CourtRecords(
        int partySize,
        String difficulty,
        int clearTicks,
        List<String> party,
        List<OldKingdomLegionKind> order,
        boolean finalBlow,
        boolean died,
        @Nullable ResourceLocation weapon,
        long firstClearEpoch,
        boolean solo,
        boolean ochokochi,
        boolean rift,
        Set<OldKingdomLegionKind> firstKilled,
        Set<OldKingdomLegionKind> lastKilled,
        boolean loneKing,
        boolean yingJie) {

    /**
     * The empty record: clearTicks -1 and epoch 0 make "time" and "date" false, and a null weapon
     * makes "weapon" false.
     */
    public static final CourtRecords NONE = new CourtRecords(0, "normal", -1,
            List.of(), List.of(), false, false, null, 0, false, false, false,
            Set.of(), Set.of(), false, false);

    /** Whether the clear shows the named thing. */
    public boolean has(String trigger) {
        return switch (trigger) {
            case "solo" -> solo;
            case "final_blow" -> finalBlow;
            case "died" -> died;
            // A party counts only with more than one member, so a solo clear never shows "party".
            case "party" -> partySize > 1;
            case "time" -> clearTicks > 0;
            case "date" -> firstClearEpoch > 0;
            case "order" -> !order.isEmpty();
            // Air is treated as no weapon at all, the same as null.
            case "weapon" -> weapon != null && !"minecraft:air".equals(weapon.toString());
            case "ochokochi" -> ochokochi;
            case "rift" -> rift;
            case "lone_king" -> loneKing;
            case "yingjie" -> yingJie;
            // "first_<id>" and "last_<id>" test whether that shade is in the matching set.
            default -> trigger.startsWith("first_") ? killed(firstKilled, trigger.substring(6))
                    : trigger.startsWith("last_") ? killed(lastKilled, trigger.substring(5)) : false;
        };
    }

    private static boolean killed(Set<OldKingdomLegionKind> set, String id) {
        // Compares the id string with each shade's m_7912_() result.
        return set.stream().anyMatch(k -> k.m_7912_().equals(id));
    }
}
