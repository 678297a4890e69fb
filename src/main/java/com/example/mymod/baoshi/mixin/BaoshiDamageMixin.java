/*
 * Runs when Forge's living-damage hook returns and feeds the amount it computed through two mod
 * stages. BaoshiProgressHandler is only given the value, while BaoshiLifeBridge may replace it,
 * and that replacement becomes what the hook returns to its caller.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiProgressHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = net.minecraftforge.common.ForgeHooks.class, remap = false)
abstract class BaoshiDamageMixin {
    @Inject(method = "onLivingDamage",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void baoshi$finalDamage(net.minecraft.world.entity.LivingEntity living,
                                    net.minecraft.world.damagesource.DamageSource source, float amount,
                                    CallbackInfoReturnable<Float> cir) {
        // Progress sees the amount as Forge returned it, before the bridge can change it; swapping
        // these two lines would hand progress the bridge-adjusted value instead.
        BaoshiProgressHandler.finalDamage(living, source, cir.getReturnValue());
        cir.setReturnValue(BaoshiLifeBridge.finalDamage(living, source, cir.getReturnValue()));
    }

}
