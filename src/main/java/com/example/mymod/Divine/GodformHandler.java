/*
 * Keeps the godified flag in player data and applies the benefits that come with it. Login,
 * respawn and armor-slot changes call refreshGodformState, which sets the flag to whether all four
 * divine armor pieces are worn. It also marks those pieces unbreakable, storing each piece's prior
 * Unbreakable value in its own tag so that value can be restored when the set is broken. While a
 * godified player wears the full set, server player ticks heal them over time. Damage to a
 * godified player is scaled down unless one of several exemptions applies.
 */
package com.example.mymod.Divine;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;
import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class GodformHandler {
    private static final String GODFORM_UNBREAKABLE_KEY = "mymod:godform_unbreakable";
    private static final String PREVIOUS_UNBREAKABLE_KEY = "mymod:godform_previous_unbreakable";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, so the heal timer advances once per tick instead of once per
        // phase.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        if (isGodified(player)) {
            if (hasDivineSet(player)) {
                applyGodmodeEffects(player);
            }
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof Player player && event.getSlot().m_20743_()
                == EquipmentSlot.Type.ARMOR) {
            // The stack just taken off loses its godform unbreakability before the refresh, and
            // this happens on both sides. A removed piece is then left with only its own earlier
            // Unbreakable value.
            removeGodformUnbreakable(event.getFrom());
            if (!player.m_9236_().f_46443_) {
                refreshGodformState(player);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        refreshGodformState(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        refreshGodformState(event.getEntity());
    }

    public static boolean isGodified(Player player) {
        return PlayerDataAccess.get(player).map(PlayerData::isGodified).orElse(false);
    }

    public static boolean hasDivineSet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet &&
                player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof AzureCommandChestplate &&
                player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh &&
                player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots;
    }

    public static void refreshGodformState(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }

        boolean wasGodified = isGodified(player);
        boolean fullSet = hasDivineSet(player);

        // Player data is written only when the flag actually changes.
        if (fullSet != wasGodified) {
            PlayerDataAccess.update(player, data -> data.setGodified(fullSet), true);
        }

        // Unbreakability follows the worn set. Clearing walks the main, armor and offhand lists,
        // so marked pieces kept anywhere in the inventory are also restored.
        if (fullSet) {
            applyGodformUnbreakable(player);
        } else {
            clearGodformUnbreakable(player);
        }
    }

    private static void applyGodformUnbreakable(Player player) {
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.HEAD));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.CHEST));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.LEGS));
        makeGodformUnbreakable(player.m_6844_(EquipmentSlot.FEET));
    }

    private static void makeGodformUnbreakable(ItemStack stack) {
        if (!isDivineArmor(stack)) {
            return;
        }
        // The previous value is recorded only on the first marking. A later call must not
        // overwrite it with the forced true, or the piece would stay unbreakable after the set is
        // broken.
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) {
            boolean wasUnbreakable = stack.m_41784_().m_128471_("Unbreakable");
            stack.m_41784_().m_128379_(PREVIOUS_UNBREAKABLE_KEY, wasUnbreakable);
            stack.m_41784_().m_128379_(GODFORM_UNBREAKABLE_KEY, true);
        }
        stack.m_41784_().m_128379_("Unbreakable", true);
    }

    private static void clearGodformUnbreakable(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            removeGodformUnbreakable(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            removeGodformUnbreakable(stack);
        }
    }

    private static void removeGodformUnbreakable(ItemStack stack) {
        // Stacks without a tag return before any read, so this check never creates an empty tag on
        // them.
        if (stack.m_41619_() || !stack.m_41782_()) {
            return;
        }

        // Only stacks marked by makeGodformUnbreakable are changed. An item that is unbreakable
        // for other reasons and was never marked keeps its tag.
        if (!stack.m_41784_().m_128471_(GODFORM_UNBREAKABLE_KEY)) {
            return;
        }

        boolean wasUnbreakable = stack.m_41784_().m_128471_(PREVIOUS_UNBREAKABLE_KEY);
        // Unbreakable is removed only if it was false before marking. A piece that was already
        // unbreakable before godform stays unbreakable.
        if (!wasUnbreakable) {
            stack.m_41784_().m_128473_("Unbreakable");
        }
        stack.m_41784_().m_128473_(GODFORM_UNBREAKABLE_KEY);
        stack.m_41784_().m_128473_(PREVIOUS_UNBREAKABLE_KEY);
    }

    private static boolean isDivineArmor(ItemStack stack) {
        return stack.m_41720_() instanceof WatcherHelmet ||
                stack.m_41720_() instanceof AzureCommandChestplate ||
                stack.m_41720_() instanceof WhiteAsh ||
                stack.m_41720_() instanceof DivineBoots;
    }

    /**
     * Heals 2 health every 20 ticks while the player is below max health. The timer counts up in
     * player data on each call, and when it reaches 20 the heal fires and the timer resets to 0.
     * At full health the timer is held at 0, so the first heal after new damage comes a full 20
     * ticks later.
     */
    public static void applyGodmodeEffects(Player player) {
        if (player.m_21223_() < player.m_21233_()) {
            int timer = PlayerDataAccess.get(player).map(PlayerData::getGodformHealTimer).orElse(0) + 1;
            if (timer >= 20) {
                player.m_5634_(2.0F);
                timer = 0;
            }
            // The value is copied into an effectively final local because the lambda cannot
            // capture the reassigned timer.
            int updatedTimer = timer;
            PlayerDataAccess.update(player, data -> data.setGodformHealTimer(updatedTimer), false);
        } else {
            PlayerDataAccess.update(player, data -> data.setGodformHealTimer(0), false);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Unmitigable damage passes through at full amount, as do hits on a suppressed player and
        // celestial judgment damage.
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }

        if (event.getEntity() instanceof Player player && isGodified(player)) {
            if (GodformSuppressionHandler.isSuppressed(player)) {
                return;
            }

            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                return;
            }

            float raw = event.getAmount();

            // YingJie damage from an attacker with attunement 1 gets a smaller cut and no cap: 10
            // raw becomes 6.
            if (YingJieDamage.isYingJie(event.getSource())
                    && event.getSource().m_7639_() instanceof ServerPlayer attacker
                    && YingJieAscension.hasAttunement(attacker, 1)) {
                event.setAmount(raw * 0.60f);
                return;
            }

            // All other damage is cut to 20% and capped at 5. For example, 10 raw becomes 2, while
            // 40 raw gives 8 and is capped to 5.
            float reduced = raw * 0.20f;
            reduced = Math.min(reduced, 5.0f);
            event.setAmount(reduced);
        }
    }

}
