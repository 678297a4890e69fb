/*
 * Defines a one-time reward item that, used on the server, unlocks either the ember banner
 * appearance or the lone king aura in the player's PlayerData. The item is consumed only when the
 * unlock actually changes data. After a change it syncs the data to the client, plays a sound and
 * shows a chat message. Each UnlockType carries the translation keys for its tooltip and unlock
 * message.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EmberThroneUnlockItem extends Item {
    /**
     * Each constant pairs its tooltip translation key with its chat message key.
     */
    public enum UnlockType {
        BANNER_APPEARANCE("tooltip.fantasyweapons.ember_banner_appearance",
                "message.fantasyweapons.ember_banner_appearance.unlocked"),
        LONE_KING_AURA("tooltip.fantasyweapons.lone_king_proof",
                "message.fantasyweapons.lone_king_proof.unlocked");

        private final String tooltipKey;
        private final String messageKey;

        UnlockType(String tooltipKey, String messageKey) {
            this.tooltipKey = tooltipKey;
            this.messageKey = messageKey;
        }

        String tooltipKey() { return tooltipKey; }
        String messageKey() { return messageKey; }
    }

    private final UnlockType type;

    public EmberThroneUnlockItem(UnlockType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client nothing is unlocked; the server handles the use.
        if(!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19096_(stack);
        }
        PlayerData data = PlayerDataAccess.get(serverPlayer).resolve().orElse(null);
        // Without the player data capability the use stops early, leaving the stack untouched.
        if(data == null) return InteractionResultHolder.m_19100_(stack);
        boolean changed = switch(type) {
            case BANNER_APPEARANCE -> {
                // The unlock call reports whether it changed anything, and the claimed flag is
                // only set when it did, so a repeat use leaves data alone.
                boolean unlocked = data.unlockEmberBannerAppearance();
                if(unlocked) data.setEmberBannerAppearanceClaimed(true);
                yield unlocked;
            }
            case LONE_KING_AURA -> {
                boolean unlocked = data.unlockLoneKingAura();
                if(unlocked) data.setLoneKingProofClaimed(true);
                yield unlocked;
            }
        };
        if(!changed) {
            // Already unlocked: an action-bar notice is shown and the stack is kept.
            serverPlayer.m_5661_(Component.m_237115_("message.fantasyweapons.ember_reward.already_unlocked"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // The stack shrinks unless the player has instant-build ability, as in creative mode.
        if(!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1);
        // Sync runs after the data change so the client sees the new unlock.
        PlayerDataAccess.sync(serverPlayer);
        serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_12376_, SoundSource.PLAYERS, 0.9F,
                type == UnlockType.LONE_KING_AURA ? 0.72F : 1.15F);
        serverPlayer.m_5661_(Component.m_237115_(type.messageKey()), false);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Always reports true, so every stack of these items has the enchanted glint.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(type.tooltipKey()).m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.ember_unlock.once")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
