package com.example.mymod.adventurer.armor;

import com.example.mymod.EffectHandler.EagleEyeEffectHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer helmet from the loot token pool. A full 40-tick bow draw arms a precision shot
 * (EagleEyeEffectHandler); the next arrow its wearer looses spends it and strikes for double.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeHelmet extends ArmorItem {
    private static final String PRECISION_KEY = "fantasyweapons:eagle_eye_precision";
    private static final float PRECISION_MULTIPLIER = 2.0F;

    public EagleEyeHelmet() {
        super(ArmorMaterials.IRON, Type.HELMET, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * The armed shot is spent on the arrow that is loosed, whether or not it later hits.
     */
    @SubscribeEvent
    public static void onArrowLoosed(EntityJoinLevelEvent event) {
        // Only arrows owned by a player are considered.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow.m_19749_() instanceof Player player)
                // A reloaded arrow already carries its mark and must not spend a new shot.
                || arrow.getPersistentData().m_128441_(PRECISION_KEY)) {
            return;
        }
        boolean precise = EagleEyeEffectHandler.consumePrecisionShot(player);
        // The flag is written even when false, which marks the arrow as handled. Rejoining the
        // level then spends no second shot.
        arrow.getPersistentData().m_128379_(PRECISION_KEY, precise);
        if (precise) {
            arrow.m_36762_(true);
        }
    }

    @SubscribeEvent
    public static void onPreciseHit(LivingHurtEvent event) {
        if (event.getSource().m_7640_() instanceof AbstractArrow arrow
                && arrow.getPersistentData().m_128471_(PRECISION_KEY)) {
            // Doubling applies to the amount left by earlier handlers, so 6 becomes 12.
            event.setAmount(event.getAmount() * PRECISION_MULTIPLIER);
        }
    }
}
