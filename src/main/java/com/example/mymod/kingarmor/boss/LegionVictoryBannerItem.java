/*
 * Each instance is bound to one legion kind. Using it on the server records that kind's banner in
 * the player's data and consumes one banner unless the player's checked ability flag is set. It
 * then syncs the data to the client, plays a sound and sends a message. Failure cases keep the
 * stack.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A captured legion banner: using it unlocks that legion's banner for the Ember Throne lobby. */
public final class LegionVictoryBannerItem extends Item {
    /**
     * The legion whose banner this item unlocks; its m_7912_ value is the key stored in player
     * data and used in the message key.
     */
    private final OldKingdomLegionKind kind;

    public LegionVictoryBannerItem(OldKingdomLegionKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client returns at once; every state change happens on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19096_(stack);
        }
        PlayerData data = PlayerDataAccess.get(serverPlayer).resolve().orElse(null);
        // Without player data nothing is unlocked and the stack is kept.
        if (data == null) return InteractionResultHolder.m_19100_(stack);
        // A banner already unlocked is kept, as with the other unlock items.
        if (!data.unlockLegionVictoryBanner(kind.m_7912_())) {
            serverPlayer.m_5661_(Component.m_237115_("message.fantasyweapons.ember_reward.already_unlocked"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // One banner is removed only after the unlock succeeds, and only when the player's ability
        // flag is off.
        if (!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1);
        // Sync after the change so the client sees the new unlock.
        PlayerDataAccess.sync(serverPlayer);
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12376_, SoundSource.PLAYERS, 0.9F, 1.0F);
        // The banner name key is built from the kind's key, so each kind needs a matching
        // translation entry.
        serverPlayer.m_5661_(Component.m_237110_("message.fantasyweapons.legion_victory_banner.unlocked",
                new Object[]{Component.m_237115_("gui.fantasyweapons.ember_throne.banner." + kind.m_7912_())}), false);
        return InteractionResultHolder.m_19090_(stack);
    }
}
