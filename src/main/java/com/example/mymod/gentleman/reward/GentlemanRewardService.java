/*
 * Runs the medal shop on the server. A clear grants a fixed number of medals plus a small chance
 * of the lance. A purchase checks the offer cost against medals counted across the whole
 * inventory, removes medals slot by slot, then gives the item. Opening the shop and each purchase
 * attempt that reaches the cost check send a snapshot packet with the current medal count, so the
 * client screen can show it; the unavailable set is always sent empty.
 */
package com.example.mymod.gentleman.reward;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneRewardService;
import com.example.mymod.networking.ModMessages;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

public final class GentlemanRewardService {
    public static final int CLEAR_MEDALS = 2;
    public static final double LANCE_DIRECT_CHANCE = 0.01;

    private GentlemanRewardService() {}

    public static void grantClearRewards(ServerPlayer player, boolean firstClear) {
        EmberThroneRewardService.giveSafely(
                player, new ItemStack(MyMod.GENTLEMAN_MEDAL.get(), CLEAR_MEDALS));
        player.m_213846_(
                Component.m_237110_("message.fantasyweapons.gentleman_shop.cleared", new Object[]{CLEAR_MEDALS})
                        .m_130940_(ChatFormatting.GOLD));
        // nextDouble lies in [0, 1), so a value below 0.01 gives the lance on about 1% of clears.
        if (player.m_217043_().m_188500_() < LANCE_DIRECT_CHANCE) {
            EmberThroneRewardService.giveSafely(
                    player, new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
            player.m_213846_(
                    Component.m_237115_("message.fantasyweapons.gentleman_shop.lance_bonus")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static void openShop(ServerPlayer player, String shopkeeper) {
        send(player, true, shopkeeper);
    }

    public static void purchase(ServerPlayer player, String offerId) {
        GentlemanRewardOffer offer = GentlemanRewardOffer.byId(offerId).orElse(null);
        // Unknown ids are ignored without sending a refreshed snapshot.
        if (offer == null) {
            return;
        }
        // A player who is short gets an overlay message and a refresh, but nothing is spent.
        if (countMedals(player) < offer.cost()) {
            player.m_5661_(Component.m_237110_(
                    "message.fantasyweapons.gentleman_shop.insufficient", new Object[]{offer.cost()}), true);
            send(player, false, "");
            return;
        }
        // spendMedals counts again; if it fails, no item is given and no snapshot follows.
        if (!spendMedals(player, offer.cost())) {
            return;
        }
        switch (offer) {
            // One medal buys a stack of ten stones.
            case MYRIAD_STONES -> EmberThroneRewardService.giveSafely(
                    player, new ItemStack(MyMod.MYRIAD_STONE.get(), 10));
            case LANCE -> EmberThroneRewardService.giveSafely(
                    player, new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.35F);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.10F);
        player.m_5661_(Component.m_237110_(
                        "message.fantasyweapons.gentleman_shop.purchased",
                        new Object[]{Component.m_237115_(offer.titleKey())})
                .m_130940_(ChatFormatting.GOLD), false);
        // open false with an empty shopkeeper refreshes the medal count without asking the client
        // to open the screen.
        send(player, false, "");
    }

    /**
     * Sums every container slot, so stacks of 3 and 5 in separate slots give 8.
     */
    public static int countMedals(ServerPlayer player) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.GENTLEMAN_MEDAL.get())) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static boolean spendMedals(ServerPlayer player, int amount) {
        if (countMedals(player) < amount) {
            return false;
        }
        int remaining = amount;
        // Takes from the lowest slots first and stops once paid; a cost of 10 against stacks of 6
        // and 8 takes 6, then 4, leaving 4.
        for (int slot = 0; slot < player.m_150109_().m_6643_() && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.GENTLEMAN_MEDAL.get())) {
                int removed = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(removed);
                remaining -= removed;
            }
        }
        // Marks the inventory changed after stack counts were shrunk in place.
        player.m_150109_().m_6596_();
        return remaining == 0;
    }

    /**
     * The shopkeeper string must fit the 24-character limit used by the snapshot encoder.
     */
    private static void send(ServerPlayer player, boolean open, String shopkeeper) {
        ModMessages.sendToPlayer(new GentlemanShopSnapshotPacket(
                open, countMedals(player), Set.of(), shopkeeper), player);
    }
}
