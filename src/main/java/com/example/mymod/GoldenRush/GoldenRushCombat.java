package com.example.mymod.GoldenRush;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Whom Golden Rush strikes, its damage sources, and how a struck mob turns on the wielder. */
public final class GoldenRushCombat {
    private GoldenRushCombat() {
    }

    /** Living, attackable, not allied, not the wielder's own legion, and players only under PvP rules. */
    public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        // Identity and state checks come first. The PvP rule is consulted only when the target is
        // a player.
        return target != player
                && target.m_6084_()
                && target.m_6097_()
                && !target.m_7307_(player)
                && !isOwnedLegionMember(player, target)
                && (!(target instanceof Player other) || CombatTargetingService.canHarmPlayer(player, other));
    }

    /**
     * A signpost only marks where the pursuit goes, so any other living, non-spectating entity
     * may hold it; the pursuit itself spares allies.
     */
    public static boolean isValidSignpostTarget(ServerPlayer player, LivingEntity target) {
        // Looser than isValidTarget: there is no ally, legion or PvP check. The pursuit applies
        // those rules itself.
        return target != player && target.m_6084_() && !target.m_213877_() && !target.m_5833_();
    }

    public static boolean isOwnedLegionMember(ServerPlayer player, LivingEntity target) {
        return LegionRelations.isOwnedLegionMember(player, target);
    }

    /** The pursuit strike. */
    public static DamageSource piercingDamage(ServerPlayer player) {
        // The wielder is both the direct and the causing entity. The damage type is looked up from
        // the level's registry on every call.
        return new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.GOLDEN_RUSH), player, player);
    }

    /** The hymn's true damage; TrueDamageService recognises its type. */
    public static DamageSource hymnTrueDamage(ServerPlayer player) {
        // Same construction as piercingDamage, differing only in damage type. TrueDamageService
        // tells the two apart by that type.
        return new DamageSource(player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.GOLDEN_RUSH_HYMN), player, player);
    }

    /** A mob struck outside the normal hurt path (true damage, sweeps) still turns on the wielder. */
    public static void alertTarget(ServerPlayer player, LivingEntity target) {
        // A mob that already has a living target keeps it. All isValidTarget rules still apply, so
        // allies and the wielder's own legion are never turned.
        if (target instanceof Mob mob && target.m_6084_() && !(mob.m_5448_() != null && mob.m_5448_().m_6084_())
                && isValidTarget(player, target)) {
            mob.m_6710_(player);
        }
    }
}
