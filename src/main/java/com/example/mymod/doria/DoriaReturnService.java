package com.example.mymod.doria;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Returns exact stacks to their owners, queuing them while the owner is offline
 * or delivery fails. Stacks that do not fit the inventory go to the owner's
 * loot warehouse.
 */
public final class DoriaReturnService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DoriaReturnService() { }

    public static void returnExactStack(MinecraftServer server, UUID ownerId,
                                        ItemStack stack) {
        // Null and empty stacks are ignored and never queued.
        if (stack == null || stack.m_41619_()) return;
        ServerPlayer online = server.m_6846_().m_11259_(ownerId);
        if (online == null) {
            // An offline owner gets the stack queued for delivery later.
            DoriaConsecrationSavedData.get(server).queuePendingReturn(ownerId, stack);
            return;
        }
        if (!deliverOnline(online, stack)) {
            DoriaConsecrationSavedData.get(server).queuePendingReturn(ownerId, stack);
        }
    }

    /**
     * Delivers all queued returns, requeuing any that cannot be delivered.
     * Returns the number of stacks drained from the queue.
     */
    public static int flushPending(ServerPlayer player) {
        DoriaConsecrationSavedData data =
                DoriaConsecrationSavedData.get(player.f_8924_);
        // The queue is drained before delivery; stacks that fail are queued again, so the count
        // returned includes requeued stacks.
        List<ItemStack> pending = data.drainPendingReturns(player.m_20148_());
        pending.forEach(stack -> {
            if (!deliverOnline(player, stack)) {
                data.queuePendingReturn(player.m_20148_(), stack);
            }
        });
        return pending.size();
    }

    private static boolean deliverOnline(ServerPlayer player, ItemStack exactStack) {
        // A source already present in the inventory is not delivered twice.
        if (exactStack.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            Optional<UUID> returnedSourceId = DoriaItemIdentity.readSourceId(exactStack);
            if (returnedSourceId.isPresent()) {
                for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                    ItemStack existing = player.m_150109_().m_8020_(slot);
                    if (existing.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                            && DoriaItemIdentity.readSourceId(existing)
                                    .filter(returnedSourceId.get()::equals)
                                    .isPresent()) {
                        return true;
                    }
                }
            }
        }
        // Whatever does not fit the inventory goes to the loot warehouse.
        ItemStack remainder = exactStack.m_41777_();
        // add shrinks the copy in place, so whatever it could not place stays in the remainder.
        player.m_150109_().m_36054_(remainder);
        if (remainder.m_41619_()) {
            player.f_36096_.m_38946_();
            return true;
        }
        // Only the part that did not fit is still owed, so a requeue keeps just that part.
        exactStack.m_41764_(remainder.m_41613_());
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data != null) {
            // A warehouse failure returns false so the caller keeps the stack queued and does not
            // lose it.
            try {
                data.getLootWarehouse().addArchived(remainder);
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to place Doria return for {} into loot warehouse; "
                        + "retaining pending stack", player.m_20148_(), exception);
                return false;
            }
            PlayerDataAccess.sync(player);
            LootTokenHandler.sendPoolSync(player);
            return true;
        }
        // With no player data available the stack cannot be placed, so it stays pending.
        return false;
    }
}
