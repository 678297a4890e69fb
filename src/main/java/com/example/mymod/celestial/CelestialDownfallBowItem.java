/*
 * Defines a bow that fires from an ammo count kept on the stack by CelestialAmmoHandler, creating
 * its arrows rather than taking them from the inventory. On each call of m_6883_ for a Player
 * holder, when the level's f_46443_ flag is unset, it tags the stack, gives it a persistent
 * instance UUID, refreshes its capacity, fills its ammo the first time and runs recovery. Using it
 * needs ammo above zero. Releasing turns the held ticks into a charge, and serverReleaseUsing then
 * either calls CelestialDownfallHandler.executeObliteration on the player's live marked target or
 * fires a flagged normal arrow that the handler uses to place marks. Static helpers find a stack
 * by its instance id and check the attunement levels the handler reads.
 */
package com.example.mymod.celestial;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public class CelestialDownfallBowItem extends BowItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:celestial_downfall_bow";
    /**
     * Tag key holding the per-stack UUID that ensureInstanceId writes and findOwnedStack matches.
     */
    public static final String INSTANCE_ID_KEY = "fantasyweapons:celestial_downfall_bow_id";

    public CelestialDownfallBowItem(Item.Properties pProperties) {
        super(pProperties);
    }

    @Override
    public boolean m_8120_(ItemStack pStack) {
        return true;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Only a slot change or a different item restarts the re-equip animation, so tag writes
        // made by the tick logic below, which change only the stack's data, don't retrigger it.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_6883_(ItemStack pStack, Level pLevel, Entity pEntity, int pSlotId, boolean pIsSelected) {
        super.m_6883_(pStack, pLevel, pEntity, pSlotId, pIsSelected);

        // All stack bookkeeping is skipped when f_46443_ is set on the level or the holder is not
        // a Player.
        if (!pLevel.f_46443_ && pEntity instanceof Player player) {
            var tag = pStack.m_41784_();
            // The Unique marker is written only once, so an existing value is kept.
            if (!tag.m_128441_("Unique")) {
                tag.m_128359_("Unique", "celestial_downfall_bow");
            }

            ensureInstanceId(pStack);
            // refreshCapacity runs before the missing-ammo check, so a stack with no ammo key is
            // filled to the getMaxAmmo value read after this player's capacity refresh.
            CelestialAmmoHandler.refreshCapacity(pStack, player);
            if (!tag.m_128441_("mymod:celestial_ammo")) {
                CelestialAmmoHandler.setAmmo(pStack, CelestialAmmoHandler.getMaxAmmo(pStack));
            }
            CelestialAmmoHandler.tickRecovery(pStack, player);
        }
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);
        LegendaryTooltip.summaryOrDetail(pTooltipComponents, "tooltip.fantasyweapons.celestial_downfall_bow");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pHand) {
        ItemStack heldStack = pPlayer.m_21120_(pHand);
        // With no ammo, the stack is returned through m_19100_ before m_6672_ is reached, so no
        // draw starts.
        if (CelestialAmmoHandler.getAmmo(heldStack) <= 0) {
            return InteractionResultHolder.m_19100_(heldStack);
        }
        pPlayer.m_6672_(pHand);
        return InteractionResultHolder.m_19096_(heldStack);
    }

    @Override
    public void m_5551_(ItemStack bowStack, Level level, LivingEntity shooter, int timeLeft) {
        if (level.f_46443_ || !(shooter instanceof Player player)) {
            return;
        }

        // Charge counts the ticks held: if m_8105_ gives D and timeLeft is D-20, the charge is 20.
        // A timeLeft above D would go negative and is clamped to 0, and the min caps the result at
        // D.
        int charge = this.m_8105_(bowStack) - timeLeft;
        if (charge < 0) charge = 0;
        int chargeTime = Math.min(m_8105_(bowStack), charge);

        serverReleaseUsing(bowStack, level, player, chargeTime);
    }

    /**
     * Public entry for a finished draw; m_5551_ has already filtered out the f_46443_ side. Ammo
     * is checked after power is computed and is consumed only once a shot is actually made.
     */
    public void serverReleaseUsing(ItemStack bowStack, Level level, Player player, int useDuration) {
        float power = m_40661_(useDuration);

        if (CelestialAmmoHandler.getAmmo(bowStack) <= 0) {
            return;
        }

        LivingEntity markedTarget = CelestialDownfallHandler.getMarkedTarget(player);

        // A live marked target always takes priority: a draw under 0.5 power then returns with
        // nothing fired and no ammo spent, instead of falling back to a normal arrow.
        if (markedTarget != null && markedTarget.m_6084_()) {
            if (power < 0.5f) return;
            CelestialAmmoHandler.consumeAmmo(bowStack);
            CelestialDownfallHandler.executeObliteration(player, markedTarget, bowStack);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12558_, SoundSource.PLAYERS, 1.0F, 1.2F);
            return;
        }

        // Normal arrows need at least 0.1 power, and ammo is consumed before the arrow is built.
        if (power < 0.1f) return;
        CelestialAmmoHandler.consumeAmmo(bowStack);
        fireNormalArrow(level, player, bowStack, power);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    private void fireNormalArrow(Level level, Player player, ItemStack bowStack, float power) {
        if (level.f_46443_) return;

        var ammoItem = Items.f_42412_;
        var arrowEntity = ((ArrowItem) ammoItem).m_6394_(level, new ItemStack(ammoItem), player);
        // CelestialDownfallHandler reads this persistent flag to mark targets, scale damage and
        // remove the arrow on impact.
        arrowEntity.getPersistentData().m_128379_("mymod:from_celestial_downfall", true);

        float inaccuracy = 1.0F;
        // Speed scales with power, reaching 6.0 at full draw, and inaccuracy is fixed at 1.0.
        arrowEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, power * 6.0F, inaccuracy);

        // Crit is set only at exactly full power, 1.0.
        boolean isCrit = (power == 1.0F);
        if (isCrit) arrowEntity.m_36762_(true);

        int powerEnch = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bowStack);
        // Adds level*0.5+0.5 to the arrow's base value, so level 3 adds 2.0; executeObliteration
        // adds the same amount to its damage.
        if (powerEnch > 0) arrowEntity.m_36781_(arrowEntity.m_36789_() + (double)powerEnch * 0.5D + 0.5D);
        int punchEnch = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44989_, bowStack);
        if (punchEnch > 0) arrowEntity.m_36735_(punchEnch);
        if (EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44990_, bowStack) > 0)
            arrowEntity.m_20254_(100);

        // Each normal shot also costs one point through m_41622_, whose callback runs m_21190_
        // with the player's used hand.
        bowStack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
        level.m_7967_(arrowEntity);
    }

    // 耐久条显示剩余弹药
    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only while ammo is below capacity, so a full stack hides it.
        return CelestialAmmoHandler.getAmmo(stack) < CelestialAmmoHandler.getMaxAmmo(stack);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int ammo = CelestialAmmoHandler.getAmmo(stack);
        int maxAmmo = CelestialAmmoHandler.getMaxAmmo(stack);
        // Zero capacity returns 0 instead of dividing by zero. Otherwise the width is ammo/max of
        // 13, rounded: 5 of 10 gives round(6.5) = 7.
        if (maxAmmo == 0) return 0;
        return Math.round(13.0f * ammo / maxAmmo);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xFFFF;
    }

    /**
     * A random UUID is written only when the key is absent and then read back, so repeated calls
     * on one stack return the same id.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        }
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Scans every slot of m_150109_ for a stack of this class whose tag carries the given instance
     * id, and returns the first match or ItemStack.f_41583_ when none matches.
     */
    public static ItemStack findOwnedStack(Player player, UUID instanceId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CelestialDownfallBowItem
                    && stack.m_41782_()
                    && stack.m_41783_().m_128403_(INSTANCE_ID_KEY)
                    && instanceId.equals(stack.m_41783_().m_128342_(INSTANCE_ID_KEY))) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Levels of this entry unlock effects in CelestialDownfallHandler: 1 gives the flying-target
     * bonus, 3 and 5 add mark vulnerability, and 4 and 6 are flags passed to the celestial arrow,
     * with 6 also raising its true-damage ratio.
     */
    public static boolean hasAttunement(Player player, int level) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, level);
    }

    public static void refreshAttunement(ServerPlayer player) {
        boolean changed = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CelestialDownfallBowItem) {
                // The OR keeps changed true once any bow reports a change, and f_36095_.m_38946_
                // then runs once after the whole scan rather than once per stack.
                changed |= CelestialAmmoHandler.refreshCapacity(stack, player);
            }
        }
        if (changed) {
            player.f_36095_.m_38946_();
        }
    }
}
