/*
 * Declares boots on the vanilla iron armour material and, through a static Forge player-tick
 * listener, gives their wearer a short effect while standing on one block type. The listener runs
 * only on the server, at the end phase of every tenth tick, and renews the effect each time its
 * checks pass. The effect is built with amplifier 0, ambient, no particles and with its icon
 * shown.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer boots from the loot token pool. On sand the wearer moves like a wyrm: Speed I while
 * standing on it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SandWyrmBoots extends ArmorItem {
    private static final int SPEED_TICKS = 30;

    public SandWyrmBoots() {
        super(ArmorMaterials.IRON, Type.BOOTS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Checked every 10 ticks; the 30-tick effect outlasts the gap between checks.
        Player player = event.player;
        // Besides the phase, side and tick gap, m_20096_ must hold and the feet slot must hold the
        // registered boots before any block is read.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 10 != 0
                || !player.m_20096_()
                || !player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.SAND_WYRM_BOOTS.get())) {
            return;
        }
        // Reads the block 0.01 below the bottom of the bounding box, so the block stood on is
        // tested rather than the one the feet occupy.
        BlockPos ground = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82289_ - 0.01D, player.m_20189_());
        if (player.m_9236_().m_8055_(ground).m_60713_(Blocks.f_49992_)) {
            // E.g. applied at tick 100, the effect would end at 130 but is renewed at 110.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, SPEED_TICKS, 0, true, false, true));
        }
    }
}
