package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer chestplate from the loot token pool. It refuses a killing blow once in a while: the
 * wearer is left at 1 health, and "UnyieldingChestplateCooldown" in the player's persistent data
 * holds the game time when it can save again (KersainCooldowns reads the same key).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UnyieldingChestplate extends ArmorItem {
    private static final String COOLDOWN_KEY = "UnyieldingChestplateCooldown";
    /**
     * 3600 ticks is three minutes at 20 ticks a second.
     */
    private static final long COOLDOWN_TICKS = 3600L;

    public UnyieldingChestplate() {
        super(ArmorMaterials.IRON, Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * Lowest priority so the amount checked is the one that would actually be taken.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // A blow counts as lethal when it is at least the current health. Unmitigable damage
        // always passes, and only the chest slot counts.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || DamageTraits.unmitigable(event.getSource())
                || event.getAmount() < player.m_21223_()
                || !player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.UNYIELDING_CHESTPLATE.get())) {
            return;
        }
        long gameTime = player.m_9236_().m_46467_();
        // The cooldown is an absolute game time, so it keeps running while the chestplate is off.
        if (gameTime < player.getPersistentData().m_128454_(COOLDOWN_KEY)) {
            return;
        }
        // The wearer is left at 1 health, so at 20 health a blow of 30 becomes 19. Math.max keeps
        // the amount at 0 or above when health is already below 1.
        event.setAmount(Math.max(0.0F, player.m_21223_() - 1.0F));
        // The key is stored on the player, not the item, so swapping in another chestplate does
        // not skip the wait.
        player.getPersistentData().m_128356_(COOLDOWN_KEY, gameTime + COOLDOWN_TICKS);
    }
}
