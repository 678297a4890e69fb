/*
 * Defines the guardian charm item. While it sits in a server-side inventory, each tick tags the
 * stack, gives it an instance id, folds old cooldown tags into the current deadline and clears an
 * expired deadline. Use on the server either activates the charm or opens the catalysis screen
 * while it is cooling down, and GuardianCharmHandler tracks the active and bound charm. The
 * tooltip is built from translation keys, some chosen by the viewing player's concept attunements.
 * The item shows a glint only while the stack has no cooldown deadline.
 */
package com.example.mymod.charm;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class GuardianCharm extends Item {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:guardian_charm";

    public GuardianCharm(Properties properties) {
        super(properties);
    }

    /**
     * Client-side calls return at once, so stack tags are only written on the server.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        super.m_6883_(stack, level, entity, itemSlot, isSelected);
        if (level.f_46443_) {
            return;
        }

        // Rewritten every tick, so the "Unique" marker is restored even if it was stripped.
        stack.m_41784_().m_128359_("Unique", "guardian_charm");
        GuardianCharmIdentity.ensureInstanceId(stack);
        // The id is assigned before migration, so every later lookup finds it.
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
        // Only server players supply the universal game time needed to expire a cooldown, so a
        // charm held by any other entity keeps its deadline until a player holds it.
        if (entity instanceof ServerPlayer player) {
            GuardianCharmIdentity.clearExpiredCooldown(stack, GuardianCharmHandler.universalGameTime(player));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // On the client the unchanged stack is returned at once; the decision is left to the
        // server.
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The id is ensured and legacy tags are migrated before the deadline is read, so
            // readyAt includes cooldowns stored under old keys.
            GuardianCharmIdentity.ensureInstanceId(stack);
            GuardianCharmIdentity.migrateLegacyCooldown(stack);
            long now = GuardianCharmHandler.universalGameTime(serverPlayer);
            long readyAt = GuardianCharmIdentity.getCooldownUntil(stack);

            // While any charm is active, only the bound charm on cooldown opens the catalysis
            // screen. Every other case shows the "already active" message and returns m_19100_.
            if (GuardianCharmHandler.isActive(player)) {
                if (GuardianCharmHandler.isActiveBoundCharm(player, stack)
                        && GuardianCharmRules.remainingCooldown(now, readyAt) > 0L) {
                    GuardianCharmHandler.openCatalysisScreen(serverPlayer, stack);
                    return InteractionResultHolder.m_19090_(stack);
                }
                player.m_5661_(Component.m_237115_("message.fantasyweapons.guardian_charm.already_active"), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            // An inactive charm still cooling down opens the catalysis screen instead of
            // activating.
            if (GuardianCharmRules.remainingCooldown(now, readyAt) > 0L) {
                GuardianCharmHandler.openCatalysisScreen(serverPlayer, stack);
                return InteractionResultHolder.m_19090_(stack);
            }

            GuardianCharmHandler.activate(serverPlayer, stack);
            player.m_5661_(Component.m_237115_("message.fantasyweapons.guardian_charm.activated"), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        // Reached only on the server by a player that is not a ServerPlayer.
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The player may be null, so every attunement check below tests for null first and falls
        // back to the base keys.
        Player player = ClientTooltipContext.getPlayer();
        if (ClientTooltipContext.hasShiftDown()) {
            addDetailedTooltip(tooltip, player);
        } else {
            addSummaryTooltip(tooltip, player);
        }
    }

    /**
     * Sections are separated by blank literal lines. Attunement slot 3 picks the ".third" values
     * for swiftness and resistance, slot 2 picks the "fourth" suppression line over the "fifth",
     * and slot 6 picks the sixth-attunement cooldown line.
     */
    private static void addSummaryTooltip(List<Component> tooltip, Player player) {
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.guardian")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.guardian.summary")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(tooltipLine("life", ChatFormatting.GREEN));
        boolean thirdAttunement = player != null && hasAttunement(player, 3);
        tooltip.add(tooltipLine("swiftness", thirdAttunement ? "swiftness.value.third" : "swiftness.value",
                ChatFormatting.AQUA));
        tooltip.add(tooltipLine("resistance", thirdAttunement ? "resistance.value.third" : "resistance.value",
                ChatFormatting.BLUE));

        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.suppression")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.suppression.summary")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(player != null && hasAttunement(player, 2)
                ? "tooltip.fantasyweapons.guardian_charm.suppression.fourth"
                : "tooltip.fantasyweapons.guardian_charm.suppression.fifth")
                .m_130940_(ChatFormatting.GRAY));

        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.resurgence")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.resurgence.summary")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(player != null && hasAttunement(player, 6)
                ? "tooltip.fantasyweapons.guardian_charm.resurgence.cooldown.sixth"
                : "tooltip.fantasyweapons.guardian_charm.resurgence.cooldown")
                .m_130940_(ChatFormatting.DARK_GRAY));

        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.guardian_charm.shift",
                Component.m_237113_("Shift").m_130940_(ChatFormatting.YELLOW))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Slot 5 switches both the fifth-detail line and the area line to their empowered keys. The
     * other lines are fixed.
     */
    private static void addDetailedTooltip(List<Component> tooltip, Player player) {
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.details")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.bound")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.slow")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.suppression")
                .m_130940_(ChatFormatting.YELLOW));
        boolean fifthAttunement = player != null && hasAttunement(player, 5);
        tooltip.add(Component.m_237115_(fifthAttunement
                ? "tooltip.fantasyweapons.guardian_charm.detail.fifth.empowered"
                : "tooltip.fantasyweapons.guardian_charm.detail.fifth")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(fifthAttunement
                ? "tooltip.fantasyweapons.guardian_charm.detail.area.empowered"
                : "tooltip.fantasyweapons.guardian_charm.detail.area")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.exception")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.resurgence")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.buffs")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.guardian_charm.detail.catalysis")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Uses the key followed by ".value" as the value key. For example, "life" pairs
     * "tooltip.fantasyweapons.guardian_charm.life" with
     * "tooltip.fantasyweapons.guardian_charm.life.value".
     */
    private static Component tooltipLine(String key, ChatFormatting color) {
        return tooltipLine(key, key + ".value", color);
    }

    /**
     * The label takes the given colour and the appended value text is always gray.
     */
    private static Component tooltipLine(String key, String valueKey, ChatFormatting color) {
        return Component.m_237115_("tooltip.fantasyweapons.guardian_charm." + key)
                .m_130940_(color)
                .m_7220_(Component.m_237115_("tooltip.fantasyweapons.guardian_charm." + valueKey)
                        .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return isAwake(stack);
    }

    /**
     * The getter returns 0 for a missing tag and clamps negative values, so any stack without a
     * positive deadline counts as awake.
     */
    static boolean isAwake(ItemStack stack) {
        return GuardianCharmIdentity.getCooldownUntil(stack) <= 0L;
    }

    /**
     * The slot number selects which attunement of this concept entry ConceptDeconstructionService
     * checks for the player.
     */
    public static boolean hasAttunement(Player player, int slot) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, slot);
    }
}
