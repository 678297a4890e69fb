/*
 * Adds flat base damage bonuses (Paladin, Rebirth pact, Victory attunements) to player hits. Melee
 * hits get the bonus in a high-priority LivingHurtEvent handler. Projectiles carry a Paladin-only
 * snapshot in their persistent data, written when they join the level and added when they hit.
 * Skill code whose amount already includes the bonus calls hurtWithResolvedBaseBonuses. That
 * method raises a per-thread, per-player depth counter around the hurt call, so the handler skips
 * adding the bonus again. calculateWeaponDamage gives such callers the full formula.
 */
package com.example.mymod.combat;

import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.victory.VictoryItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime ownership for the three-stage player attack formula:
 * (attribute attack + flat base bonuses) * skill multiplier + enchantment bonus.
 *
 * Weapon item traits contribute flat base bonuses to direct player attacks.
 * Projectiles retain the Paladin bonus snapshot taken when they join the level.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerAttackDamageService {
    private static final String PALADIN_PROJECTILE_BONUS_KEY = "fantasyweapons:paladin_base_bonus";
    /**
     * Depth per player UUID on the current thread. Above zero means a hurtWithResolvedBaseBonuses
     * call for that player is still on the stack, including nested ones.
     */
    private static final ThreadLocal<Map<UUID, Integer>> RESOLVED_ATTACKS =
            ThreadLocal.withInitial(HashMap::new);

    private PlayerAttackDamageService() {
    }

    /** Damage components of the attack formula. */
    public record DamageBreakdown(
            float attributeBase,
            float flatBaseBonus,
            float baseMultiplier,
            float enchantmentBonus) {
        public float total() {
            // Example: attribute 7, flat 2, multiplier 1.5, enchantment 2.5 gives (7 + 2) * 1.5 +
            // 2.5 = 16. The enchantment part is added after the multiplier and is never scaled.
            return (attributeBase + flatBaseBonus) * baseMultiplier + enchantmentBonus;
        }
    }

    public static DamageBreakdown calculateWeaponDamage(
            Player player, LivingEntity target, ItemStack weapon, float baseMultiplier) {
        float attributeBase = (float) player.m_21133_(Attributes.f_22281_);
        float flatBaseBonus = collectFlatBaseBonus(player, weapon);
        // The enchantment bonus depends on the target's mob type, so the same weapon can yield
        // different totals against different targets.
        float enchantmentBonus = EnchantmentHelper.m_44833_(weapon, target.m_6336_());
        return new DamageBreakdown(attributeBase, flatBaseBonus, baseMultiplier, enchantmentBonus);
    }

    public static float collectFlatBaseBonus(Player player, ItemStack weapon) {
        float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, weapon)
                + RebirthHandler.getPactBaseDamageBonus(player, weapon);

        if (weapon.m_150930_(MyMod.VICTORY.get())) {
            // These are flat base additions, not a new damage channel, so they naturally receive
            // weapon skill multipliers and shared enchantment scaling.
            if (VictoryItem.hasAttunement(player, 3)) bonus += 2.0F;
            // With both attunement checks passing, the Victory item adds 4 on top of the Paladin
            // and Rebirth bonuses.
            if (VictoryItem.hasAttunement(player, 5)) bonus += 2.0F;
        }
        return bonus;
    }

    @SubscribeEvent
    public static void onProjectileCreated(EntityJoinLevelEvent event) {
        // Only server-side projectiles whose owner is a player get a snapshot.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.m_19749_() instanceof Player player)) return;

        // Looks first at the item being used, then the main hand, then the off hand. The first
        // nonzero Paladin bonus wins.
        float bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21211_());
        if (bonus == 0f) bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21205_());
        if (bonus == 0f) bonus = PaladinHandler.getWeaponBaseDamageBonus(player, player.m_21206_());
        // A zero bonus writes no key, and a missing float key reads back as 0 later, so untagged
        // projectiles add nothing.
        if (bonus != 0f) {
            projectile.getPersistentData().m_128350_(PALADIN_PROJECTILE_BONUS_KEY, bonus);
        }
    }

    /**
     * Runs at high priority so that lower-priority modifiers see the amount with the flat base
     * bonus already added.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDirectPlayerAttack(LivingHurtEvent event) {
        // The check uses the causing entity rather than the direct one, so projectiles owned by
        // players also pass.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        // While a resolved call is active for this player, every hit they cause skips the bonus,
        // projectile hits included.
        if (areBaseBonusesResolved(player)) return;

        // Projectile hits use only the snapshot and return early, so the current held weapon never
        // adds to them.
        if (event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            if (event.getSource().m_7640_() instanceof Projectile projectile) {
                float bonus = projectile.getPersistentData().m_128457_(PALADIN_PROJECTILE_BONUS_KEY);
                if (bonus != 0f) event.setAmount(event.getAmount() + bonus);
            }
            return;
        }
        // Player-caused damage of any other type gets no bonus; only the player-attack damage type
        // continues.
        if (!event.getSource().m_276093_(DamageTypes.f_268464_)) return;

        float bonus = collectFlatBaseBonus(player, player.m_21205_());
        if (bonus != 0f) event.setAmount(event.getAmount() + bonus);
    }

    /**
     * Fires a conventional hit while suppressing the flat base bonus already folded into an
     * explicit skill amount. Other additions and multipliers still participate normally.
     */
    public static boolean hurtWithResolvedBaseBonuses(
            Player player, LivingEntity target, DamageSource source, float amount) {
        // The sanctuary check runs before the counter is raised. A denied attack returns false
        // without calling hurt.
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) return false;

        UUID playerId = player.m_20148_();
        enter(playerId);
        // The finally block keeps the counter balanced if hurt throws. Otherwise this player's
        // later melee hits on this thread would keep skipping the bonus.
        try {
            return target.m_6469_(source, amount);
        } finally {
            exit(playerId);
        }
    }

    public static boolean areBaseBonusesResolved(Player player) {
        return RESOLVED_ATTACKS.get().getOrDefault(player.m_20148_(), 0) > 0;
    }

    private static void enter(UUID playerId) {
        RESOLVED_ATTACKS.get().merge(playerId, 1, Integer::sum);
    }

    private static void exit(UUID playerId) {
        Map<UUID, Integer> active = RESOLVED_ATTACKS.get();
        // An exit without a matching enter yields -1 and simply removes the entry.
        int depth = active.getOrDefault(playerId, 0) - 1;
        if (depth <= 0) active.remove(playerId);
        else active.put(playerId, depth);
        // Dropping the thread-local once no player is active leaves no map behind on the thread.
        if (active.isEmpty()) RESOLVED_ATTACKS.remove();
    }
}
