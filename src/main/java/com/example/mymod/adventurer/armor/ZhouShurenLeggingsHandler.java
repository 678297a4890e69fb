/*
 * Makes ZHOU_SHUREN_LEGGINGS trade half of each qualifying hit for food, and restore food while
 * the player stands on certain ground. The damage handler keeps a fractional food debt in the
 * player's persistent NBT, so partial costs add up across hits. The tick handler, every 20 ticks,
 * adds 2 food and 2 saturation when isNaturalDirtBelow accepts the block underfoot.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZhouShurenLeggingsHandler {
    private static final String HUNGER_FRACTION_KEY = "fantasyweapons:zhou_shuren_hunger_fraction";
    private static final int MINIMUM_FOOD = 5;

    private ZhouShurenLeggingsHandler() {
    }

    /**
     * LOW priority, so the halving applies to the amount left after normal-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)
                || player.m_9236_().f_46443_
                || event.getAmount() <= 0.0F
                || TrueDamageService.isTrueDamage(event.getSource())
                || !player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())) {
            return;
        }

        FoodData foodData = player.m_36324_();
        // At least MINIMUM_FOOD is needed before a hit; the cost may then take the level below 5
        // or down to 0.
        if (foodData.m_38702_() < MINIMUM_FOOD) {
            return;
        }

        float convertedDamage = event.getAmount() * 0.5F;
        event.setAmount(event.getAmount() - convertedDamage);

        // Half the damage is paid as food; the fractional remainder carries over to the next hit.
        CompoundTag persistentData = player.getPersistentData();
        // A missing key reads as 0. Example: a stored 0.2 plus 1.5 converted from a 3-damage hit
        // gives 1.7; 1 is taken from food and 0.7 is stored back.
        float accumulatedCost = persistentData.m_128457_(HUNGER_FRACTION_KEY) + convertedDamage;
        int wholeFoodCost = Mth.m_14143_(accumulatedCost);
        if (wholeFoodCost > 0) {
            // Clamped at 0 so a large cost never sets a negative food level.
            foodData.m_38705_(Math.max(0, foodData.m_38702_() - wholeFoodCost));
            accumulatedCost -= wholeFoodCost;
        }
        persistentData.m_128350_(HUNGER_FRACTION_KEY, accumulatedCost);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Proceeds only when f_19797_ is a multiple of 20, on the server, with the leggings worn,
        // m_20096_ true and accepted ground below.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || event.player.f_19797_ % 20 != 0
                || !event.player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.ZHOU_SHUREN_LEGGINGS.get())
                || !event.player.m_20096_()
                || !isNaturalDirtBelow(event.player)) {
            return;
        }

        FoodData foodData = event.player.m_36324_();
        // Food is capped at 20 and saturation at the new food value: food 19 with saturation 18.5
        // becomes 20 and 20.0, not 20.5.
        int restoredFood = Math.min(20, foodData.m_38702_() + 2);
        float restoredSaturation = Math.min(restoredFood, foodData.m_38722_() + 2.0F);
        if (restoredFood != foodData.m_38702_()) {
            foodData.m_38705_(restoredFood);
        }
        if (restoredSaturation != foodData.m_38722_()) {
            foodData.m_38717_(restoredSaturation);
        }
    }

    private static boolean isNaturalDirtBelow(Player player) {
        // Samples 0.01 below the bottom of the bounding box to read the block stood on; it is
        // accepted if it is in BlockTags.f_144274_ or is one of the two listed blocks.
        BlockPos groundPos = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.01D,
                player.m_20189_());
        BlockState ground = player.m_9236_().m_8055_(groundPos);
        return ground.m_204336_(BlockTags.f_144274_)
                || ground.m_60713_(Blocks.f_220864_)
                || ground.m_60713_(Blocks.f_220834_);
    }
}
