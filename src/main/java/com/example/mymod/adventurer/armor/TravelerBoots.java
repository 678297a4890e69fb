package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer boots from the loot token pool. The boots remember the road: every 500 blocks walked
 * in them add a journey layer, up to 6, and StepHeightHandler gives a full-block step at 6.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TravelerBoots extends ArmorItem {
    private static final String LAYERS_KEY = "JourneyLayers";
    private static final String DISTANCE_KEY = "JourneyDistance";
    /**
     * The two player-data keys carry the mod prefix because a player's persistent data is shared
     * with every other mod.
     */
    private static final String LAST_X_KEY = "fantasyweapons:journey_last_x";
    private static final String LAST_Z_KEY = "fantasyweapons:journey_last_z";
    private static final int MAX_LAYERS = 6;
    /**
     * 500 blocks a layer, so the full 6 layers take 3000 blocks.
     */
    private static final float BLOCKS_PER_LAYER = 500.0F;
    /**
     * A longer jump between two samples is a teleport, not a walk, and is not counted.
     */
    private static final double MAX_SAMPLE_DISTANCE = 40.0D;

    public TravelerBoots() {
        super(ArmorMaterials.IRON, Type.BOOTS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Sampled once a second on the server; the last sample lives in the player's data so a
        // swap of boots does not count the road twice.
        Player player = event.player;
        // Only the END phase is used, and only every 20th tick, so the walk is sampled once a
        // second.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || player.f_19797_ % 20 != 0) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // The deltas are taken before the new position is stored, so they measure from the
        // previous sample.
        double dx = player.m_20185_() - data.m_128459_(LAST_X_KEY);
        double dz = player.m_20189_() - data.m_128459_(LAST_Z_KEY);
        boolean sampled = data.m_128441_(LAST_X_KEY);
        // The new position is stored before any return, even without boots. Road walked in other
        // boots is dropped, not banked for later.
        data.m_128347_(LAST_X_KEY, player.m_20185_());
        data.m_128347_(LAST_Z_KEY, player.m_20189_());

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        // Horizontal only, so climbing and falling add nothing.
        double walked = Math.sqrt(dx * dx + dz * dz);
        // A first sample or an overlong jump only resets the baseline.
        if (!sampled || walked > MAX_SAMPLE_DISTANCE || !boots.m_150930_(MyMod.TRAVELER_BOOTS.get())) {
            return;
        }
        CompoundTag tag = boots.m_41784_();
        // Once 6 layers are reached, distance stops accruing at all.
        if (tag.m_128451_(LAYERS_KEY) >= MAX_LAYERS) {
            return;
        }
        // Example: 490 stored plus 25 walked gives 515, which adds one layer and carries 15.
        float distance = tag.m_128457_(DISTANCE_KEY) + (float) walked;
        // One layer per 500 blocks; the remainder carries over to the next layer.
        while (distance >= BLOCKS_PER_LAYER && tag.m_128451_(LAYERS_KEY) < MAX_LAYERS) {
            distance -= BLOCKS_PER_LAYER;
            tag.m_128405_(LAYERS_KEY, tag.m_128451_(LAYERS_KEY) + 1);
        }
        // At the cap the leftover is zeroed, so a full pair holds no stray distance.
        tag.m_128350_(DISTANCE_KEY, tag.m_128451_(LAYERS_KEY) >= MAX_LAYERS ? 0.0F : distance);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Boots with no tag show 0 of 6.
        int layers = stack.m_41782_() ? stack.m_41783_().m_128451_(LAYERS_KEY) : 0;
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.traveler_boots.layers", layers, MAX_LAYERS)
                .m_130940_(ChatFormatting.GRAY));
    }
}
