package com.example.mymod.Paladin;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The paladin's oath and crusade, kept in PlayerData (stage 0 none, 1 oath sworn, 2 crusade).
 * <ul>
 * <li>Using the Paladin swears the oath (stage 1): the sacrifice is then active, and the next
 * killing blow is taken by the oath instead of the player, who stays at 1 health.</li>
 * <li>That sacrifice starts the crusade (stage 2): a shield of 8 layers, 2 more per active
 * attunement, for 400 ticks. Each layer absorbs one whole hit.</li>
 * <li>The Paladin is also a weapon: struck with, or held while shooting, it adds 4 base damage,
 * and 1 more per crusade layer left.</li>
 * <li>The crusade ends when the layers run out or the time does. Swearing needs both the item
 * cooldown ("paladin_item_cooldown_until", mirrored to the vanilla cooldown) and the crusade
 * cooldown ("paladin_crusade_cooldown_until") to be over; both run on the level's game time.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PaladinHandler {
    private static final String ENTRY_ID = "fantasyweapons:paladin";
    private static final String ITEM_COOLDOWN = "paladin_item_cooldown_until";
    private static final String CRUSADE_COOLDOWN = "paladin_crusade_cooldown_until";
    private static final int ITEM_COOLDOWN_TICKS = 600;
    private static final int CRUSADE_COOLDOWN_TICKS = 2400;
    private static final int CRUSADE_TICKS = 400;
    private static final int BASE_LAYERS = 8;
    private static final int LAYERS_PER_ATTUNEMENT = 2;
    private static final float WEAPON_BONUS = 4.0F;

    private PaladinHandler() {
    }

    /**
     * Flat base bonus of the Paladin as a weapon; any other stack gets nothing.
     */
    public static float getWeaponBaseDamageBonus(Player player, ItemStack weapon) {
        if (!weapon.m_150930_(MyMod.PALADIN.get())) {
            return 0.0F;
        }
        long gameTime = player.m_9236_().m_46467_();
        // Layers count only while a crusade runs, so layers left in the data after expiry add
        // nothing. For example, 5 layers left gives 4 + 5 = 9.
        int layers = PlayerDataAccess.get(player)
                .map(data -> data.getPaladinStage() == 2 && data.getPaladinShieldExpiresAt() > gameTime
                        ? data.getPaladinShieldLayers() : 0)
                .orElse(0);
        return WEAPON_BONUS + layers;
    }

    /**
     * True while the oath is sworn, so the next killing blow belongs to the oath.
     */
    public static boolean isSacrificeActive(Player player) {
        return PlayerDataAccess.get(player).map(data -> data.getPaladinStage() == 1).orElse(false);
    }

    static boolean swearOath(ServerPlayer player) {
        long gameTime = player.m_9236_().m_46467_();
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // A running oath or crusade can't be restarted, and both stored deadlines must already
        // have passed.
        if (data == null || data.getPaladinStage() != 0
                || gameTime < data.getSkillTimer(ITEM_COOLDOWN) || gameTime < data.getSkillTimer(CRUSADE_COOLDOWN)) {
            return false;
        }
        // The item cooldown starts at swearing. The crusade cooldown starts only at the sacrifice,
        // so an oath that never triggers leaves it untouched.
        PlayerDataAccess.update(player, state -> {
            state.setPaladinWaiting();
            state.setSkillTimer(ITEM_COOLDOWN, gameTime + ITEM_COOLDOWN_TICKS);
        }, true);
        // The vanilla cooldown is for display; swearOath checks only the stored deadline.
        player.m_36335_().m_41524_(MyMod.PALADIN.get(), ITEM_COOLDOWN_TICKS);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.oath"), true);
        return true;
    }

    static void refreshAttunement(ServerPlayer player) {
        // Only lowers the current layers to the new maximum. It never adds layers and does nothing
        // outside a crusade: 12 layers with a maximum of 10 leaves 10.
        int layers = maximumLayers(player);
        PlayerDataAccess.update(player, data -> {
            if (data.getPaladinStage() == 2) {
                data.setPaladinShieldLayers(Math.min(data.getPaladinShieldLayers(), layers));
            }
        }, true);
    }

    private static int maximumLayers(Player player) {
        // For example, 3 active attunements give 8 + 2 × 3 = 14 layers.
        return BASE_LAYERS + LAYERS_PER_ATTUNEMENT * ConceptDeconstructionService.activeCount(player, ENTRY_ID, 6);
    }

    /**
     * High priority so a crusade layer absorbs the hit before lower handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onShieldedHit(LivingDamageEvent event) {
        PlayerData data = target(event);
        if (data == null || data.getPaladinStage() != 2 || data.getPaladinShieldLayers() <= 0
                || data.getPaladinShieldExpiresAt() <= event.getEntity().m_9236_().m_46467_()) {
            return;
        }
        // The whole hit is cancelled whatever its amount; each hit costs exactly one layer.
        event.setCanceled(true);
        int left = data.getPaladinShieldLayers() - 1;
        PlayerDataAccess.update((Player) event.getEntity(), state -> {
            // The last layer ends the crusade at once, so stage 2 never stays with 0 layers.
            if (left > 0) state.setPaladinShieldLayers(left);
            else state.clearPaladinCombatState();
        }, true);
    }

    /**
     * Lowest priority so the blow is judged killing only after every other handler changed it;
     * the Void Walker's automatic escape, at the same priority, yields to a sworn oath.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKillingBlow(LivingDamageEvent event) {
        PlayerData data = target(event);
        // Only a blow reaching the sum of the two values read from the entity counts as killing. A
        // smaller blow passes and leaves the oath sworn.
        if (data == null || data.getPaladinStage() != 1
                || event.getAmount() < event.getEntity().m_21223_() + event.getEntity().m_6103_()) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        event.setCanceled(true);
        player.m_21153_(1.0F);
        long gameTime = player.m_9236_().m_46467_();
        // The shield size is fixed at the sacrifice. Later attunement changes can only shrink it,
        // through refreshAttunement.
        int layers = maximumLayers(player);
        PlayerDataAccess.update(player, state -> {
            // The crusade lasts 400 ticks from now. The crusade cooldown runs 2400 ticks from now,
            // so it outlasts the crusade by 2000.
            state.setPaladinShield(layers, gameTime + CRUSADE_TICKS);
            state.setSkillTimer(CRUSADE_COOLDOWN, gameTime + CRUSADE_COOLDOWN_TICKS);
        }, true);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.paladin.sacrifice"), true);
    }

    /**
     * The data of a server player taking real damage, or null when the hit is none of the
     * paladin's business.
     */
    private static PlayerData target(LivingDamageEvent event) {
        // Cancelled hits are skipped, so a hit absorbed by a layer never reaches the sacrifice.
        // Zero damage spends no layer, and unmitigable damage bypasses both layers and the oath.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F
                || DamageTraits.unmitigable(event.getSource())) {
            return null;
        }
        return PlayerDataAccess.get(player).resolve().orElse(null);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        long gameTime = player.m_9236_().m_46467_();
        PlayerDataAccess.get(player).ifPresent(data -> {
            // Expiry is also checked at each use. This clears the stored state, so a crusade with
            // layers left still ends on time.
            if (data.getPaladinStage() == 2 && data.getPaladinShieldExpiresAt() <= gameTime) {
                PlayerDataAccess.update(player, PlayerData::clearPaladinCombatState, true);
            }
        });
    }
}
