/*
 * On the server side, using this item opens the loot token menu for the player, and its tooltip is
 * built from one translation entry split into lines. An anonymous MenuProvider gives the menu its
 * title and builds a LootTokenMenu, and Forge's NetworkHooks sends the open request to the client.
 */
package com.example.mymod.LootToken;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class LootToken extends Item {

    public LootToken(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.f_46443_) { // 仅服务端
            MenuProvider menuProvider = new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("gui.fantasyweapons.loot_token_title");
                }

                @Nullable
                @Override
                public AbstractContainerMenu m_7208_(int pContainerId, Inventory pPlayerInventory, Player pPlayer) {
                    return new LootTokenMenu(pContainerId, pPlayerInventory);
                }
            };
            // The ServerPlayer cast is only reached inside the server branch, and Forge pairs the
            // server container id with the screen it opens on the client.
            NetworkHooks.openScreen((ServerPlayer) player, menuProvider);
        }
        // The held stack is returned as it is, so opening the menu uses up no token.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String translation = Component.m_237115_("tooltip.fantasyweapons.loot_token.effect").getString();
        // The resolved text is split on newline characters, so a value with one line break gives
        // two tooltip lines. Each line is added as literal text and is not translated again.
        String[] lines = translation.split("\\n");
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
