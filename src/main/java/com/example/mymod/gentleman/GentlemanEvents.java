/*
 * Connects game events to GentlemanManager and enforces the rules of the arena dimension. Server
 * ticks, server stop, login, respawn and logout go straight to the manager, and player deaths may
 * be turned into a downed state. Player attacks by melee, damage or projectile are reported to the
 * manager and cancelled when it refuses them. Inside the arena, trial multipliers and shields
 * change damage, players not in AUTHORIZED can neither enter nor leave, and drops, experience,
 * reinforcements, fluids, pistons and explosion block damage are suppressed. It also registers the
 * /fwgentleman player and dev commands.
 */
package com.example.mymod.gentleman;

import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.living.ZombieEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GentlemanEvents {
    private GentlemanEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs the manager once per server tick, after the tick's work is done.
        if (event.phase == TickEvent.Phase.END) {
            GentlemanManager.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        GentlemanManager.stop(event.getServer());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.login(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawn goes through the same login path, so the manager sets a respawned player up
            // again the way it does on login.
            GentlemanManager.login(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.logout(player);
        }
    }

    /**
     * At LOWEST priority the handler sees whether other handlers have already cancelled the death;
     * if the manager downs the player, the death is cancelled and the player stays alive.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && GentlemanManager.down(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof ServerPlayer player) {
            // The manager is told of the attack before the permission check, so it hears of
            // attempts that are then cancelled.
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
                return;
            }
        }
        // A protected player takes no attack at all, whoever the attacker is, including non-entity
        // sources.
        if (event.getEntity() instanceof ServerPlayer victim && GentlemanManager.protectedPlayer(victim)) {
            event.setCanceled(true);
            return;
        }
        // Only in the arena, and only when there is a responsible entity, affiliations can block a
        // hit between two entities.
        if (event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION) && attacker != null && DungeonAffiliations.blocksAttack(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The final damage is the base amount times a dealt factor for the attacker and a taken factor
     * for the victim; with no trial each factor is 1.0. For example, 10 damage with dealt 1.5 and
     * taken 0.8 becomes 10 × 1.5 × 0.8 = 12.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void trialHurt(LivingHurtEvent event) {
        // Unmitigable damage is never scaled by the trial
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        if (!event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        float amount = event.getAmount();
        if (attacker instanceof ServerPlayer player) {
            amount *= GentlemanManager.trialOf(player).map(trial -> trial.dealt(player.m_20148_())).orElse(1.0D).floatValue();
        } else if (attacker instanceof GentlemanKnightEntity knight) {
            // The knight has no player id, so the trial is asked with null.
            amount *= GentlemanManager.trialOf(knight).map(trial -> trial.dealt(null)).orElse(1.0D).floatValue();
        }
        // Whether the source is true damage is read once and passed to taken, which may weigh it
        // differently.
        boolean trueDamage = TrueDamageService.isTrueDamage(event.getSource());
        if (event.getEntity() instanceof ServerPlayer victim) {
            amount *= GentlemanManager.trialOf(victim).map(trial -> trial.taken(victim.m_20148_(), trueDamage)).orElse(1.0D).floatValue();
        } else if (event.getEntity() instanceof GentlemanKnightEntity knight) {
            amount *= GentlemanManager.trialOf(knight).map(trial -> trial.taken(null, trueDamage)).orElse(1.0D).floatValue();
        }
        event.setAmount(amount);
    }

    /**
     * Runs at the later damage stage; absorb returns the amount left after the trial's shield
     * takes its share, and that value replaces the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void trialShield(LivingDamageEvent event) {
        if (!event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.trialOf(player).ifPresent(trial -> event.setAmount(trial.absorb(player.m_20148_(), event.getAmount())));
        } else if (event.getEntity() instanceof GentlemanKnightEntity knight) {
            GentlemanManager.trialOf(knight).ifPresent(trial -> event.setAmount(trial.absorbKnight(event.getAmount())));
        }
    }

    @SubscribeEvent
    public static void reflect(ProjectileImpactEvent event) {
        // Only projectiles that hit a knight whose helm is raised are reflected; all other impacts
        // go ahead unchanged.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof GentlemanKnightEntity knight) || !knight.helmRaised()) {
            return;
        }
        Projectile projectile = event.getProjectile();
        // SKIP_ENTITY keeps the projectile from damaging the knight, and its velocity is then
        // reversed at 90% speed, so (1, 0, 0) becomes (-0.9, 0, 0).
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        projectile.m_20256_(projectile.m_20184_().m_82490_(-0.9D));
        // Making the knight the owner means later hits by the returned projectile count as the
        // knight's.
        projectile.m_5602_(knight);
        if (knight.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), SoundEvents.f_11669_, SoundSource.HOSTILE, 0.8F, 1.8F);
            level.m_8767_(ParticleTypes.f_175829_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 6, 0.2D, 0.2D, 0.2D, 0.1D);
        }
    }

    /**
     * LOWEST priority with the cancel check means the knight only reacts to blocks that actually
     * stand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shield(ShieldBlockEvent event) {
        if (!event.isCanceled() && event.getDamageSource().m_7639_() instanceof GentlemanKnightEntity knight && event.getEntity() instanceof Player player) {
            knight.blowBlocked(player);
        }
    }

    /**
     * Melee swings pass through the same report-then-check gate as damage attacks, so a refused
     * player cannot even start the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void melee(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only the server side is handled; client-side joins pass untouched.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Experience orbs never appear in the arena, which backs up the xp handler below.
        if (event.getEntity() instanceof ExperienceOrb && event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setCanceled(true);
            return;
        }
        if (GentlemanManager.stale(event.getEntity())) {
            event.setCanceled(true);
            // A stale entity is both stopped from joining and discarded, so it does not linger in
            // the level.
            event.getEntity().m_146870_();
            return;
        }
        GentlemanManager.track(event.getEntity());
        // A projectile fired by a player counts as an attack, so a refused player's shot never
        // enters the level.
        if (event.getEntity() instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer player) {
            GentlemanManager.attack(player);
            if (!GentlemanManager.mayAttack(player)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        // Covers both directions: a player missing from AUTHORIZED cannot travel into the arena or
        // out of it, while non-player entities are not checked.
        if (event.getEntity() instanceof Player && !GentlemanManager.AUTHORIZED.contains(event.getEntity().m_20148_()) && (event.getDimension().equals(GentlemanArena.DIMENSION) || event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        // Non-player deaths in the arena drop nothing; players keep their normal drops.
        if (!(event.getEntity() instanceof Player) && event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void xp(LivingExperienceDropEvent event) {
        if (event.getEntity().m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reinforcements(ZombieEvent.SummonAidEvent event) {
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            // DENY stops zombies from calling reinforcements in the arena.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            // A break in the arena goes ahead only when a server player did it and the manager
            // allows that position; anything else is cancelled.
            if (!(event.getPlayer() instanceof ServerPlayer player) || !GentlemanManager.breakBlock(player, event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            return;
        }
        // Placements by non-players in the arena are always refused.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            event.setCanceled(true);
            return;
        }
        // For a multi-block placement each replaced position is checked, and the first refused one
        // cancels the whole placement.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (!GentlemanManager.place(player, snapshot.getPos())) {
                    event.setCanceled(true);
                    return;
                }
            }
        } else if (!GentlemanManager.place(player, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION)) {
            // The explosion still happens, but with its block list emptied it destroys no blocks.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void bucket(PlayerInteractEvent.RightClickBlock event) {
        // Any bucket item used on a block in the arena is cancelled, whether it would pick up or
        // pour.
        if (event.getLevel().m_46472_().equals(GentlemanArena.DIMENSION) && event.getItemStack().m_41720_() instanceof BucketItem) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(GentlemanArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void command(RegisterCommandsEvent event) {
        // Builds /fwgentleman lobby and /fwgentleman leave for any player, both reporting success
        // as 1.
        var root = Commands.m_82127_("fwgentleman").then(Commands.m_82127_("lobby").executes(context -> {
            GentlemanManager.open(context.getSource().m_81375_());
            return 1;
        })).then(Commands.m_82127_("leave").executes(context -> {
            GentlemanManager.leave(context.getSource().m_81375_());
            return 1;
        }));
        // The dev branch needs permission level 2 and sits under the same root, for example
        // /fwgentleman dev courier.
        var dev = Commands.m_82127_("dev").requires(source -> source.m_6761_(2));
        dev.then(Commands.m_82127_("courier").executes(context -> {
            GentlemanCourier.dispatch(context.getSource().m_81375_());
            return 1;
        }));
        // Each loop pass captures its own action name, which is handed to the manager; the command
        // returns 1 when the manager accepts it and 0 otherwise.
        for (String action : new String[]{"advance", "fail", "victory", "down"}) {
            dev.then(Commands.m_82127_(action).executes(context -> GentlemanManager.development(context.getSource().m_81375_(), action) ? 1 : 0));
        }
        event.getDispatcher().register(root.then(dev));
    }
}
