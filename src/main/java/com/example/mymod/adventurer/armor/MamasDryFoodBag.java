package com.example.mymod.adventurer.armor;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMamasBagPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * Adventurer bag from the loot token pool. Carried anywhere in the inventory, it feeds its owner
 * when hunger runs low, then rests; the owner's client shows the bag's HUD pop.
 */
public class MamasDryFoodBag extends Item {
    /**
     * At 6 food or less a player can no longer sprint; that is when the bag opens.
     */
    private static final int HUNGRY_FOOD_LEVEL = 6;
    /**
     * Food given per feed. It goes in only at 6 food or less, so a feed never starts from a nearly
     * full bar.
     */
    private static final int FOOD = 6;
    private static final float SATURATION = 0.6F;
    /**
     * 1200 ticks is one minute at 20 ticks a second.
     */
    private static final int COOLDOWN_TICKS = 1200;

    public MamasDryFoodBag() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The vanilla item cooldown is shared by every bag, so two carried bags never feed twice.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player) || player.m_36335_().m_41519_(this)) {
            return;
        }
        FoodData food = player.m_36324_();
        // Strictly above 6 the bag stays shut; at exactly 6 it feeds.
        if (food.m_38702_() > HUNGRY_FOOD_LEVEL) {
            return;
        }
        // Food goes in first, then the cooldown and the HUD packet, so the pop shows only for a
        // real feed.
        food.m_38707_(FOOD, SATURATION);
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        ModMessages.sendToPlayer(new TriggerMamasBagPacket(), player);
    }
}
