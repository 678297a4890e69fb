/*
 * Keeps a server-side registry of frozen projectiles keyed by projectile UUID, each hold recording
 * the players currently keeping it still. freeze creates a hold on first contact, saving the
 * projectile's prior no-gravity setting and a frozen flag in its persistent data, then pins it in
 * place on every call. release and the end-of-tick sweep drop owners; once a hold has none left,
 * restore puts gravity back and lets the projectile fall. Join, leave, logout, dimension-change
 * and server-stop hooks keep projectiles from staying frozen without a live hold.
 */
package com.example.mymod.Silence;

import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class SilenceProjectileHolds {
    private static final String FROZEN = "mymod:silence_frozen";
    private static final String ORIGINAL_GRAVITY = "mymod:silence_original_no_gravity";
    /**
     * Per-player hold-time counters written by SilenceCombatHandler use this prefix plus the
     * player's UUID; each is cleared when that player stops holding.
     */
    private static final String TIMER_PREFIX = "mymod:freeze_timer_";
    /**
     * Static and shared across levels; keying by projectile UUID lets repeated freeze calls for
     * the same entity find one hold.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Hold {
        final Projectile projectile;
        /**
         * Players keeping this projectile frozen, by UUID; the hold ends once this map is empty.
         */
        final Map<UUID, ServerPlayer> owners = new HashMap<>();

        Hold(Projectile projectile) {
            this.projectile = projectile;
        }
    }

    private SilenceProjectileHolds() {}

    /**
     * Returns true only for the call that creates the hold, and false for non-server players or
     * client levels. Each call zeroes velocity and turns gravity off; motion is marked for client
     * sync on the first call and then on even player ticks.
     */
    public static boolean freeze(Projectile projectile, Player owner) {
        if (!(owner instanceof ServerPlayer player) || projectile.m_9236_().f_46443_) return false;
        Hold hold = HOLDS.get(projectile.m_20148_());
        boolean first = hold == null;
        if (first) {
            hold = new Hold(projectile);
            HOLDS.put(projectile.m_20148_(), hold);
            // Saved once, before gravity is turned off below, so restore can put back the
            // projectile's own setting.
            projectile.getPersistentData().m_128379_(ORIGINAL_GRAVITY, projectile.m_20068_());
            projectile.getPersistentData().m_128379_(FROZEN, true);
            if (projectile instanceof ThunderTridentEntity trident) {
                trident.setSilenceFrozen(true);
            }
        }
        hold.owners.put(player.m_20148_(), player);
        projectile.m_20256_(Vec3.f_82478_);
        projectile.m_20242_(true);
        if (first || player.f_19797_ % 2 == 0) projectile.f_19864_ = true;
        return first;
    }

    /**
     * Removes this player from every hold and clears their timer key; any hold left without owners
     * is restored and dropped through the iterator.
     */
    public static void release(Player player) {
        if (player.m_9236_().f_46443_) return;
        Iterator<Hold> iterator = HOLDS.values().iterator();
        while (iterator.hasNext()) {
            Hold hold = iterator.next();
            if (hold.owners.remove(player.m_20148_()) != null) {
                hold.projectile.getPersistentData().m_128473_(TIMER_PREFIX + player.m_20148_());
            }
            if (hold.owners.isEmpty()) {
                restore(hold.projectile);
                iterator.remove();
            }
        }
    }

    /**
     * A player keeps a hold only while alive, present, not spectating, in the same level, in
     * range, and actively using an unbroken Silence shield from the offhand; a stack with no tag
     * counts as unbroken.
     */
    private static boolean valid(ServerPlayer player, Projectile projectile) {
        ItemStack shield = player.m_21206_();
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && player.m_9236_() == projectile.m_9236_() && inRange(player, projectile)
                && player.m_6117_() && player.m_21211_() == shield
                && shield.m_41720_() instanceof SilenceShieldItem
                && (!shield.m_41782_() || !shield.m_41783_().m_128471_("mymod:is_broken"));
    }

    /**
     * Box-overlap test against the player's box grown by 8 on each axis. Example: a player box
     * spanning x 0 to 0.6 accepts a projectile box that ends above x = -8 and starts below x =
     * 8.6.
     */
    private static boolean inRange(Player player, Projectile projectile) {
        AABB playerBox = player.m_20191_();
        AABB projectileBox = projectile.m_20191_();
        return playerBox.f_82288_ - 8.0D < projectileBox.f_82291_ && playerBox.f_82291_ + 8.0D > projectileBox.f_82288_
                && playerBox.f_82289_ - 8.0D < projectileBox.f_82292_ && playerBox.f_82292_ + 8.0D > projectileBox.f_82289_
                && playerBox.f_82290_ - 8.0D < projectileBox.f_82293_ && playerBox.f_82293_ + 8.0D > projectileBox.f_82290_;
    }

    /**
     * At the end of each server tick, drops every owner that is no longer valid, or every owner
     * once the projectile is removed, clearing each dropped owner's timer key. Ownerless holds are
     * then restored and removed via the iterator.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Hold> iterator = HOLDS.values().iterator();
        while (iterator.hasNext()) {
            Hold hold = iterator.next();
            hold.owners.entrySet().removeIf(entry -> {
                if (!hold.projectile.m_213877_() && valid(entry.getValue(), hold.projectile)) return false;
                hold.projectile.getPersistentData().m_128473_(TIMER_PREFIX + entry.getKey());
                return true;
            });
            if (hold.owners.isEmpty()) {
                restore(hold.projectile);
                iterator.remove();
            }
        }
    }

    /**
     * Reads the saved flag before deleting it; a missing flag reads as false, so gravity comes
     * back on. The key set is copied before timer keys are removed from the tag. A small downward
     * velocity starts the fall, and motion is marked for clients.
     */
    private static void restore(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        boolean noGravity = data.m_128471_(ORIGINAL_GRAVITY);
        data.m_128473_(FROZEN);
        data.m_128473_(ORIGINAL_GRAVITY);
        for (String key : new ArrayList<>(data.m_128431_())) {
            if (key.startsWith(TIMER_PREFIX)) data.m_128473_(key);
        }
        if (projectile instanceof ThunderTridentEntity trident) {
            trident.setSilenceFrozen(false);
        }
        projectile.m_20242_(noGravity);
        projectile.m_20256_(new Vec3(0.0D, -0.05D, 0.0D));
        projectile.f_19864_ = true;
    }

    /**
     * A projectile that arrives with the frozen flag but has no hold in the map, as after the
     * static map is emptied, is restored so it does not hang in place.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile)) return;
        if (projectile.getPersistentData().m_128471_(FROZEN) && !HOLDS.containsKey(projectile.m_20148_())) restore(projectile);
    }

    /**
     * A leaving player releases their holds; a leaving projectile ends its own hold directly,
     * whatever owners remain.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_) return;
        if (event.getEntity() instanceof Player player) release(player);
        Hold hold = HOLDS.remove(event.getEntity().m_20148_());
        if (hold != null) restore(hold.projectile);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        release(event.getEntity());
    }

    /**
     * Releases at once instead of waiting for the tick sweep's same-level check.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        release(event.getEntity());
    }

    /**
     * Restores every held projectile before the map is cleared, so the frozen flags in their
     * persistent data are removed.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Hold hold : HOLDS.values()) restore(hold.projectile);
        HOLDS.clear();
    }
}
