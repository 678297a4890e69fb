/*
 * Intercepts the server's creative-slot packet handler at its start. When the m_18695_ check on
 * f_8924_ passes, the packet names slot index 6 and the bridge marks the player active, the
 * handler calls m_182423_ on the player's f_36095_ menu and cancels, so the packet's slot write
 * never happens.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class BaoshiCreativeMixin {
    @Shadow public net.minecraft.server.level.ServerPlayer f_9743_;
    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void baoshi$creative(ServerboundSetCreativeModeSlotPacket p, CallbackInfo ci) {
        // Only slot index 6 is intercepted; any other index, a failed m_18695_ check or an
        // inactive player goes on to the normal handler.
        if (f_9743_.f_8924_.m_18695_() && p.m_134561_() == 6 && BaoshiLifeBridge.active(f_9743_)) { f_9743_.f_36095_.m_182423_(); ci.cancel(); }
    }

}
