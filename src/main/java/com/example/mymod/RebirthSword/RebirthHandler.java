package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rebirth pacts: every kill struck with the Rebirth sword counts toward its victim's kind, and
 * 108 kills of one kind seal a pact with it (PlayerData "rebirth_pacts").
 * <ul>
 * <li>Each sealed pact adds 1 base damage to the sword, for up to 10 pacts, one more per active
 * attunement.</li>
 * <li>A blow of the sword against a kind it holds a pact with is an execution.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RebirthHandler {
    private static final String ENTRY_ID = "fantasyweapons:rebirth_sword";
    private static final int PACT_KILLS = 108;
    private static final int BASE_PACT_CAP = 10;
    private static final float BONUS_PER_PACT = 1.0F;

    private RebirthHandler() {
    }

    /**
     * Registered with ExecutionDamageTraits: a direct blow of a player wielding the sword against
     * a kind the player holds a pact with.
     */
    public static boolean qualifiesExecution(DamageSource source, LivingEntity target) {
        // Both entities read from the source must be this very player. The sword must be held when
        // the hit lands.
        if (!(source.m_7640_() instanceof Player player) || source.m_7639_() != player
                || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return false;
        }
        ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // An entity type without a registry key never holds a pact.
        return kind != null && PlayerDataAccess.get(player)
                .map(data -> data.hasRebirthPact(kind.toString()))
                .orElse(false);
    }

    public static float getPactBaseDamageBonus(Player player, ItemStack weapon) {
        if (!weapon.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return 0.0F;
        }
        // For example, 2 active attunements raise the cap to 12, so 15 pacts give 12 damage.
        int cap = BASE_PACT_CAP + ConceptDeconstructionService.activeCount(player, ENTRY_ID, 6);
        // Pacts beyond the cap are still counted and kept; they just add no damage until the cap
        // rises.
        int pacts = PlayerDataAccess.get(player).map(data -> data.getCompletedRebirthPactCount()).orElse(0);
        return Math.min(pacts, cap) * BONUS_PER_PACT;
    }

    /**
     * The bonus is read live from the pacts and the attunement, so a refresh only resends the data.
     */
    public static void refreshAttunement(ServerPlayer player) {
        PlayerDataAccess.sync(player);
    }

    /**
     * Highest priority so every later handler of the hit sees it marked as an execution.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Server only; the client never marks executions.
        if (!event.getEntity().m_9236_().f_46443_ && qualifiesExecution(event.getSource(), event.getEntity())) {
            ExecutionDamageTraits.markExecution(event);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The player's own death never counts toward a pact.
        if (!(event.getSource().m_7640_() instanceof ServerPlayer player) || event.getSource().m_7639_() != player
                || event.getEntity() == player
                || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return;
        }
        ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (kind == null) {
            return;
        }
        String id = kind.toString();
        PlayerDataAccess.update(player, data -> {
            // Read before this kill is counted, so the message appears only for a kind not sealed
            // beforehand. Kills keep counting after sealing.
            boolean sealed = data.hasRebirthPact(id);
            data.setRebirthPactKills(id, data.getRebirthPactKills(id) + 1);
            if (!sealed && data.getRebirthPactKills(id) >= PACT_KILLS) {
                player.m_5661_(Component.m_237110_("message.fantasyweapons.rebirth.pact",
                        event.getEntity().m_5446_()), true);
            }
        }, true);
    }
}
