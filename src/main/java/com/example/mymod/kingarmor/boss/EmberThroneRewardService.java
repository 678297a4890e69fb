/*
 * Pays each Ember Throne victory in seals and runs the court shop. openShop records the active
 * shopkeeper. purchase then checks the offer against that keeper's stock and the player's one-time
 * unlocks, counts and spends seals across the inventory, and hands over the item or title. Next it
 * tells EmberThroneEpilogueManager about the purchase. After each shop step the client gets a
 * snapshot packet with the seal total, the ids of unavailable offers and the active keeper.
 * Rewards that don't fit in the inventory are dropped at the player's feet.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Victory rewards of the Ember Throne and the court's seal shop. */
public final class EmberThroneRewardService {
    /**
     * Seals paid per clear, first or not; the same number appears in the victory chat message.
     */
    private static final int VICTORY_SEALS = 3;

    private EmberThroneRewardService() {}

    /** Every clear pays seals; the first clear also hands over the broken crown. */
    public static void grantVictoryRewards(ServerPlayer player, boolean firstClear, List<String> partyNames) {
        // Seals come first, so a first clear gets both the seals and the crown; either may be
        // dropped if the inventory is full.
        giveSafely(player, new ItemStack(MyMod.EMBER_THRONE_SEAL.get(), VICTORY_SEALS));
        if (firstClear) {
            giveSafely(player, new ItemStack(MyMod.BROKEN_KINGS_CROWN.get()));
        }
        // The party names are joined with a comma and a space, so two members give "name1, name2".
        player.m_213846_(Component.m_237110_("message.fantasyweapons.ember_reward.victory",
                        new Object[]{VICTORY_SEALS, String.join(", ", partyNames)})
                .m_130940_(ChatFormatting.GOLD));
    }

    /** Opens the shop of one court shopkeeper; its stock limits the purchases that follow. */
    public static void openShop(ServerPlayer player, String shopkeeper) {
        // Stored by player id before the snapshot is built, because unavailable() and send() both
        // read the active shopkeeper.
        EmberThroneEpilogueManager.setActiveShopkeeper(player.m_20148_(), shopkeeper);
        // Only this call passes true; every snapshot sent from purchase passes false.
        send(player, true);
    }

    /** An unknown id is ignored; an offer outside the keeper's stock or already owned is refused. */
    public static void purchase(ServerPlayer player, String offerId) {
        EmberRewardOffer offer = EmberRewardOffer.byId(offerId).orElse(null);
        // An id that matches no offer is dropped silently, with no snapshot sent back.
        if (offer == null) {
            return;
        }
        // Checked before the seal count, so an offer out of stock or already owned is refused even
        // when the player can afford it; the snapshot resyncs the client's view.
        if (unavailable(player).contains(offer.id())) {
            send(player, false);
            return;
        }
        // The player is told the cost, and the snapshot is resent so the client shows the real
        // seal total.
        if (countSeals(player) < offer.cost()) {
            player.m_5661_(Component.m_237110_(
                    "message.fantasyweapons.ember_reward.insufficient", new Object[]{offer.cost()}), true);
            send(player, false);
            return;
        }
        // spendSeals repeats the count check; when it returns false, nothing is given and no
        // snapshot follows.
        if (!spendSeals(player, offer.cost())) {
            return;
        }
        // Every offer gives a single item except MYRIAD_STONES, which gives 10, and
        // KING_SLAYER_TITLE, which sets a flag in the player data instead of giving an item.
        switch (offer) {
            case JINJUN_BANNER -> giveSafely(player, new ItemStack(MyMod.JINJUN_VICTORY_BANNER.get()));
            case YUESHEN_BANNER -> giveSafely(player, new ItemStack(MyMod.YUESHEN_VICTORY_BANNER.get()));
            case HUGUAN_BANNER -> giveSafely(player, new ItemStack(MyMod.HUGUAN_VICTORY_BANNER.get()));
            case BLAZING_SUN -> giveSafely(player, new ItemStack(MyMod.BLAZING_SUN.get()));
            case MOON_RITE -> giveSafely(player, new ItemStack(MyMod.MOON_RITE.get()));
            case SPIRIT_FOX -> giveSafely(player, new ItemStack(MyMod.SPIRIT_FOX.get()));
            case BANNER_APPEARANCE -> giveSafely(player, new ItemStack(MyMod.EMBER_BANNER_APPEARANCE.get()));
            case TEMPERED_STEEL -> giveSafely(player, new ItemStack(MyMod.KINGDOM_TEMPERED_STEEL_PLATE.get()));
            case MYRIAD_STONES -> giveSafely(player, new ItemStack(MyMod.MYRIAD_STONE.get(), 10));
            case ARMY_STANDARD -> giveSafely(player, new ItemStack(MyMod.ARMY_STANDARD.get()));
            case LONE_KING_PROOF -> giveSafely(player, new ItemStack(MyMod.LONE_KING_PROOF.get()));
            case KING_SLAYER_TITLE -> {
                // The title is unlocked in the stored player data first, so the refresh that
                // follows sees it.
                PlayerDataAccess.update(player, PlayerData::unlockKingSlayerTitle, true);
                PlayerTitleService.refresh(player, true);
            }
            case VICTORY -> giveSafely(player, new ItemStack(MyMod.VICTORY.get()));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.2F);
        player.m_5661_(Component.m_237110_(
                        "message.fantasyweapons.ember_reward.purchased",
                        new Object[]{Component.m_237115_(offer.titleKey())})
                .m_130940_(ChatFormatting.GOLD), false);
        // Runs after the reward is given, so any change the epilogue manager makes to the keeper's
        // stock shows in the snapshot sent next.
        EmberThroneEpilogueManager.onPurchase(player, offer);
        send(player, false);
    }

    /** Into the inventory, or dropped at the player's feet when it does not fit. */
    public static void giveSafely(ServerPlayer player, ItemStack stack) {
        // The stack is dropped when either check fails, so the second test on the stack itself
        // catches a stack that only partly fitted.
        if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Sums seals over every inventory slot, so seals split across several stacks all count.
     */
    private static int countSeals(ServerPlayer player) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Takes seals in slot order until the amount is met; paying 5 from stacks of 3 and 4 empties
     * the first and leaves 2 in the second.
     */
    private static boolean spendSeals(ServerPlayer player, int amount) {
        // Rechecks the total first, so no seals are taken when the player cannot pay in full.
        if (countSeals(player) < amount) {
            return false;
        }
        int remaining = amount;
        for (int slot = 0; slot < player.m_150109_().m_6643_() && remaining > 0; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_THRONE_SEAL.get())) {
                int removed = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(removed);
                remaining -= removed;
            }
        }
        player.m_150109_().m_6596_();
        // True only when the whole amount was taken.
        return remaining == 0;
    }

    /** Offers the active shopkeeper does not stock, and one-time unlocks the player already has. */
    private static Set<String> unavailable(ServerPlayer player) {
        // With no player data nothing counts as owned, and only the shopkeeper's stock decides.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        Set<String> result = new HashSet<>();
        for (EmberRewardOffer offer : EmberRewardOffer.values()) {
            // Only the three legion banners, the banner appearance, the lone king proof and the
            // title are one-time unlocks; every other offer can be bought again.
            boolean owned = data != null && switch (offer) {
                case JINJUN_BANNER -> data.hasLegionVictoryBanner(OldKingdomLegionKind.JINJUN.m_7912_());
                case YUESHEN_BANNER -> data.hasLegionVictoryBanner(OldKingdomLegionKind.YUESHEN.m_7912_());
                case HUGUAN_BANNER -> data.hasLegionVictoryBanner(OldKingdomLegionKind.HUGUAN.m_7912_());
                case BANNER_APPEARANCE -> data.isEmberBannerAppearanceUnlocked();
                case LONE_KING_PROOF -> data.isLoneKingAuraUnlocked();
                case KING_SLAYER_TITLE -> data.isKingSlayerTitleUnlocked();
                default -> false;
            };
            // An offer is listed when it is owned or when EmberThroneEpilogueManager refuses it
            // for this player, so the set mixes both reasons.
            if (owned || !EmberThroneEpilogueManager.mayPurchase(player.m_20148_(), offer)) {
                result.add(offer.id());
            }
        }
        return result;
    }

    private static void send(ServerPlayer player, boolean open) {
        // The seal count and the unavailable set are recomputed on every call, so each packet
        // carries current values.
        ModMessages.sendToPlayer(new EmberRewardShopSnapshotPacket(open, countSeals(player), unavailable(player),
                EmberThroneEpilogueManager.activeShopkeeper(player.m_20148_())), player);
    }
}
