/*
 * Static checks that gate the spear and other abilities on the owner's state and find the item
 * stack the player carries. Ascension comes from an advancement, and being sealed requires
 * ascension plus godform. Attunement requires ascension, no seal and an active concept entry at
 * the requested level.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.BossTargetRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class YingJieAscension {
    public static final String ENTRY_ID = "fantasyweapons:ying_jie";
    public static final String ASCENSION_ADVANCEMENT = "ascension_to_immortality";
    public static final TagKey<EntityType<?>> BOSS_TYPES = BossTargetRules.BOSS_TYPES;

    private YingJieAscension() {
    }

    public static boolean isAscended(ServerPlayer player) {
        return AdvancementHelper.hasAdvancement(player, ASCENSION_ADVANCEMENT);
    }

    /**
     * A player who is not ascended is never sealed, even while godified.
     */
    public static boolean isSealed(ServerPlayer player) {
        return isAscended(player) && GodformHandler.isGodified(player);
    }

    /**
     * Does not require ascension; an active Daluo state from the manager also blocks abilities.
     */
    public static boolean canUseAbilities(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !isSealed(player)
                && !YingJieAscensionManager.isDaluoActive(player);
    }

    /**
     * isSealed checks ascension again, so an unsealed, ascended player must still have the concept
     * active at this attunement level.
     */
    public static boolean hasAttunement(ServerPlayer player, int attunement) {
        return isAscended(player) && !isSealed(player)
                && ConceptDeconstructionService.active(player, ENTRY_ID, attunement);
    }

    /**
     * Main hand is checked before off hand; the empty stack means neither holds the item.
     */
    public static ItemStack heldStack(Player player) {
        if (player.m_21205_().m_41720_() instanceof YingJie) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() instanceof YingJie) {
            return player.m_21206_();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Held stacks win; otherwise the first matching stack in the inventory's f_35974_ list is
     * returned.
     */
    public static ItemStack inventoryStack(Player player) {
        ItemStack held = heldStack(player);
        if (!held.m_41619_()) {
            return held;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof YingJie) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static boolean isBoss(LivingEntity entity) {
        return BossTargetRules.isBoss(entity);
    }
}
