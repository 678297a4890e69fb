/*
 * Runs the server-side effects of wearing WhiteAsh leggings; every handler first checks the LEGS
 * slot for a WhiteAsh item. Each player tick on a server level refreshes an effect, refills air,
 * replaces three block types near the player, and randomly turns back nearby projectiles,
 * reassigning them to the wearer. Entity interactions with animals, villagers and some mounts are
 * canceled unless the wearer is godified. Damage whose source id is "inWall" or "freeze" is
 * canceled.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WhiteAshHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // There is no phase filter, so the body runs for both the START and END phases of a player
        // tick.
        Player player = event.player;
        
        // Ensure gear is worn
        ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
        if (!(leggings.m_41720_() instanceof WhiteAsh)) return;

        Level level = player.m_20193_();
        if (!(leggings.m_41720_() instanceof WhiteAsh)) return;

        // Only server levels run these effects, so a client never edits blocks or projectile
        // motion on its own.
        if (level instanceof ServerLevel serverLevel) {
            applyPurity(player, serverLevel);
            repelProjectiles(player, serverLevel);
        }
    }

    private static void applyPurity(Player player, Level level) {
        // Refresh fire resistance
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 210, 0, false, false));

        // Full Air
        player.m_20301_(player.m_6062_()); // Replenish air instantly to max
        
        // Clear fire, lava and soul fire within 3 blocks
        BlockPos center = player.m_20183_();
        // The cube spans offsets -3 to 3 on each axis around the player's block, so 7×7×7 = 343
        // positions are read on every call.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -3, -3), center.m_7918_(3, 3, 3))) {
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            if (block == Blocks.f_50083_ || block == Blocks.f_49991_ || block == Blocks.f_50084_) {
                // Each matching block is replaced with the default state of Blocks.f_50016_.
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            }
        }
    }

    private static void repelProjectiles(Player player, Level level) {
        List<Projectile> projectiles = level.m_45976_(Projectile.class, player.m_20191_().m_82400_(3));
        for (Projectile proj : projectiles) {
            // Skip thunder tridents and projectiles owned by the player
            if (proj instanceof ThunderTridentEntity || proj.m_19749_() == player) {
                continue;
            }

            // Each remaining projectile in range has a 50% chance on each call. A projectile that
            // stays in range is rolled again on every tick until it is turned or leaves.
            if (level.m_213780_().m_188501_() < 0.5f) {
                // Reflect direction
                Vec3 reverseVector = proj.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                // Scale by some speed to ensure it bounces
                reverseVector = reverseVector.m_82490_(0.7);
                
                // Reassign ownership
                if (player instanceof ServerPlayer sp) {
                    // Ownership moves only when the wearer is a ServerPlayer; the velocity change
                    // below applies either way.
                    CombatOwner.assign(proj, sp);
                }
                
                proj.m_20256_(reverseVector);
                proj.f_19864_ = true; // Mark for velocity sync
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        denyInteractionIfWhiteAsh(event.getEntity(), event.getTarget(), event);
    }

    /**
     * Shared by both interaction events. It acts only for a Player wearing WhiteAsh who is not
     * godified; any other actor leaves the event untouched.
     */
    private static void denyInteractionIfWhiteAsh(Entity actor, Entity target, PlayerInteractEvent event) {
        if (!(actor instanceof Player player)) return;
        
        ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
        if (!(leggings.m_41720_() instanceof WhiteAsh)) return;
        
        if (GodformHandler.isGodified(player)) return; // Bypassed by godform

        // Refuse interaction with animals, villagers and mounts
        if (target instanceof Animal 
                || target instanceof Villager 
                || target.m_6095_().toString().contains("camel") 
                || target.m_6095_().toString().contains("llama") 
                || target.m_6095_().toString().contains("horse")
                ) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Cancel suffocation and freezing
        if (event.getEntity() instanceof Player player) {
            ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
            if (!(leggings.m_41720_() instanceof WhiteAsh)) return;

            // Matching is by the damage source's id string. Only "inWall" and "freeze" are
            // canceled; every other source goes through.
            String damageId = event.getSource().m_19385_();
            if (damageId.equals("inWall") || damageId.equals("freeze")) {
                event.setCanceled(true);
            }
        }
    }
}
