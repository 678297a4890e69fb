/*
 * Routes two LivingEntity health entry points through BaoshiLifeBridge. While the bridge marks an
 * entity active, getMaxHealth returns the bridge's maximum without running the vanilla body, and
 * any setHealth call the bridge rejects is cancelled before the value is stored.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class BaoshiLivingMixin {
    @Inject(method = "getMaxHealth", at = @At("HEAD"), cancellable = true)
    private void baoshi$maximum(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity)(Object)this;
        if (BaoshiLifeBridge.active(self)) cir.setReturnValue(BaoshiLifeBridge.maximum(self));
    }
    /**
     * The rejection check is made for every entity, active or not, so BaoshiLifeBridge alone
     * decides which writes are refused.
     */
    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void baoshi$health(float amount, CallbackInfo ci) { if (BaoshiLifeBridge.rejectHealthWrite((LivingEntity)(Object)this, amount)) ci.cancel(); }

}
