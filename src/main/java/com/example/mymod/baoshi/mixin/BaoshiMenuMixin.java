/*
 * Blocks some container clicks for players the bridge marks active. A click is cancelled when it
 * targets slot index 38 of the player's own inventory, or when its type is PICKUP_ALL; on the
 * server side the menu then gets m_182423_.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class BaoshiMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void baoshi$lock(int idx, int button, ClickType type, Player player, CallbackInfo ci) {
        if (!BaoshiLifeBridge.active(player)) return;
        AbstractContainerMenu menu = (AbstractContainerMenu)(Object)this;
        // The bounds check keeps m_38853_ from being called with a negative index or one past the
        // slot list. Slot 38 only counts when its container is the player's own inventory, so
        // index 38 of any other container stays clickable.
        boolean chest = idx >= 0 && idx < menu.f_38839_.size() && menu.m_38853_(idx).f_40218_ == player.m_150109_()
                && menu.m_38853_(idx).getSlotIndex() == 38;
        // PICKUP_ALL is cancelled whichever slot was clicked.
        if (chest || type == ClickType.PICKUP_ALL) { ci.cancel(); if (!player.m_9236_().f_46443_) menu.m_182423_(); }
    }

}
