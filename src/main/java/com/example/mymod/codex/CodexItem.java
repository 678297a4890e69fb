/*
 * Keeps a codex item's cover in step with how many codex entries its holder has discovered, and
 * hands the server-side discovery list to the client when the item is used. On the server, the
 * per-tick override works out a stage from 0 to 4 from the discovered/total ratio. It writes that
 * stage to both COVER_STAGE_KEY and "CustomModelData". The glint override reads the same key back,
 * so a full codex shows a glint.
 */
package com.example.mymod.codex;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenCodexPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CodexItem extends Item {
    private static final String COVER_STAGE_KEY = "fantasyweapons:codex_cover_stage";

    public CodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack is returned whether or not a packet is sent, so the client-side call just
        // echoes it back with the level's flag.
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Only a ServerPlayer gets the packet, so the discovery count and list always come
            // from the server's CodexDiscoveryService.
            ModMessages.sendToPlayer(new OpenCodexPacket(CodexDiscoveryService.totalEntries(),
                    CodexDiscoveryService.discoveries(serverPlayer)), serverPlayer);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Refresh the cover only every 40 ticks on the server
        if (level.m_5776_() || !(entity instanceof ServerPlayer player) || player.f_19797_ % 40 != 0) {
            return;
        }
        // Total and discovered count are read fresh on each check, so stages follow entries that
        // were added or removed since the last refresh.
        int total = CodexDiscoveryService.totalEntries();
        int discovered = CodexDiscoveryService.discoveries(player).size();
        int stage = coverStage(discovered, total);
        // Both tags must already match before the write is skipped; if either one has drifted,
        // both are rewritten to the same stage.
        if (stack.m_41784_().m_128451_(COVER_STAGE_KEY) == stage
                && stack.m_41784_().m_128451_("CustomModelData") == stage) {
            return;
        }
        stack.m_41784_().m_128405_(COVER_STAGE_KEY, stage);
        stack.m_41784_().m_128405_("CustomModelData", stage);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The tag-presence check guards the read, so a stack with no tag never gets a glint; only
        // stage 4 (full completion) qualifies.
        return stack.m_41782_() && stack.m_41783_().m_128451_(COVER_STAGE_KEY) >= 4;
    }

    /**
     * Maps completion to quarters: 5 of 8 gives 0.625, which is stage 2; 1 of 8 gives 0.125, which
     * is stage 0. Any count at or above the total gives stage 4.
     */
    private static int coverStage(int discovered, int total) {
        if (total <= 0 || discovered <= 0) {
            return 0;
        }
        float completion = discovered / (float) total;
        if (completion >= 1.0F) {
            return 4;
        }
        if (completion >= 0.75F) {
            return 3;
        }
        if (completion >= 0.50F) {
            return 2;
        }
        if (completion >= 0.25F) {
            return 1;
        }
        return 0;
    }
}
