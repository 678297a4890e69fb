/*
 * Cancels FoodData's tick at its start whenever BaoshiLifeBridge reports the player active, so
 * none of the tick logic runs for that player; inactive players tick normally.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
abstract class BaoshiFoodMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void baoshi$food(Player p, CallbackInfo ci) { if (BaoshiLifeBridge.active(p)) ci.cancel(); }

}
