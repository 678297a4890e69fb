/*
 * Schedules a one-off courier visit that brings a player an invitation item, and adds a rare
 * wandering trader trade for the same item. promise stores the current level time under KEY in the
 * player's persisted tag, which marks a delivery as pending. The per-player tick checks that flag
 * every 40 ticks and, once DELAY has passed and the player is idle and safe in the overworld,
 * dispatch spawns a steed near the player. delivered clears the flag and hands over the
 * invitation, so each promise yields at most one item.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GentlemanCourier {
    private static final String KEY = "fantasyweapons:gentleman_letter";
    /**
     * 600 ticks, compared against the level time elapsed since the stored timestamp.
     */
    private static final int DELAY = 20 * 30;
    /**
     * On a non-first clear, a letter is promised only when the random float is below this, so
     * about 15% of the time.
     */
    private static final float REPEAT_CHANCE = 0.15F;

    private GentlemanCourier() {
    }

    public static void promise(ServerPlayer player, boolean firstClear) {
        // A first clear always records a promise; later clears skip it when the player already has
        // an invitation (see holds) or the roll fails.
        if (!firstClear && (holds(player) || player.m_217043_().m_188501_() >= REPEAT_CHANCE)) {
            return;
        }
        // Writing the time again over an existing promise restarts the DELAY countdown.
        data(player).m_128356_(KEY, player.m_284548_().m_46467_());
    }

    public static boolean pending(ServerPlayer player) {
        return data(player).m_128441_(KEY);
    }

    public static void delivered(ServerPlayer player) {
        if (!pending(player)) {
            return;
        }
        // The flag is removed before the item is made, so a second call returns early and gives
        // nothing.
        data(player).m_128473_(KEY);
        ItemStack invitation = new ItemStack(MyMod.GENTLEMAN_INVITATION.get());
        // When the inventory cannot take the stack, it is dropped into the world at the player
        // instead of being lost.
        if (!player.m_150109_().m_36054_(invitation)) {
            player.m_36176_(invitation, false);
        }
    }

    private static boolean holds(Player player) {
        return player.m_150109_().m_36063_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get())) || player.m_36327_().m_216874_(stack -> stack.m_150930_(MyMod.GENTLEMAN_INVITATION.get()));
    }

    /**
     * Every courier key lives in a "PlayerPersisted" sub-tag of the player's persistent data,
     * created the first time it is missing.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs on the server in the END phase, and only on every 40th player tick; for example, a
        // promise made at level time 1000 cannot dispatch before 1600, and then waits for the next
        // 40-tick check.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 40 != 0 || !pending(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Only send a courier once the player is idle in the overworld, unhurt, with no enemies nearby and no courier already on the way
        if (level.m_46472_() == Level.f_46428_ && player.m_6084_() && !player.m_5833_() && !player.m_20159_() && level.m_46467_() - data(player).m_128454_(KEY) >= DELAY && player.f_20916_ <= 0 && level.m_6443_(Mob.class, player.m_20191_().m_82400_(16.0D),
                mob -> mob instanceof Enemy).isEmpty() && level.m_6443_(GentlemanSteedEntity.class, player.m_20191_().m_82400_(64.0D),
                GentlemanSteedEntity::isCourier).isEmpty()) {
            dispatch(player);
        }
    }

    public static void dispatch(ServerPlayer player) {
        if (!pending(player)) {
            // Storing 0 makes the player pending, so a dispatch without a promise (as from the dev
            // command) still leads to an invitation when delivered runs.
            data(player).m_128356_(KEY, 0L);
        }
        ServerLevel level = player.m_284548_();
        GentlemanSteedEntity horse = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        // Returning here leaves the flag set, so the tick handler tries again on a later check.
        if (horse == null) {
            return;
        }
        // The position is set before the entity is added to the level, and courier runs only after
        // the spawn.
        Vec3 start = start(level, player);
        horse.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        level.m_7967_(horse);
        horse.courier(player, start);
    }

    /**
     * Makes up to 8 random tries on a circle of radius 14 around the player; a try is accepted
     * when the surface height there is within 3 blocks of the player's y and the block under it
     * holds no fluid.
     */
    private static Vec3 start(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * 14.0D);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * 14.0D);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - player.m_20186_()) <= 3.0D && level.m_8055_(new BlockPos(x, y - 1, z)).m_60819_().m_76178_()) {
                return new Vec3(x + 0.5D, y, z + 0.5D);
            }
        }
        // If every try fails, the steed appears 2.6 blocks along +x from the player at the same
        // height.
        return player.m_20182_().m_82520_(2.6D, 0.0D, 0.0D);
    }

    @SubscribeEvent
    public static void trades(WandererTradesEvent event) {
        // Each time rare trades are rolled, this listing yields an offer 40% of the time and null
        // otherwise; the offer costs 24 of one item plus one of another, gives the invitation, and
        // can be used once, with 12 xp and a 0.05 price multiplier.
        event.getRareTrades().add((trader, random) -> random.m_188501_() < 0.4F
                ? new MerchantOffer(new ItemStack(Items.f_42616_, 24),
                new ItemStack(Items.f_42516_),
                new ItemStack(MyMod.GENTLEMAN_INVITATION.get()),
                1, 12, 0.05F)
                : null);
    }
}
