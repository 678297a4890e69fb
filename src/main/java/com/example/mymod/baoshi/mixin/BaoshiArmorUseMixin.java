/*
 * Intercepts the armor item's use handler at its start. For chest-slot armor, while
 * BaoshiLifeBridge reports the player active, it ends the call early with the m_19100_ result
 * wrapping the stack held in that hand, so the vanilla use body never runs in that case.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.baoshi.BaoshiLifeBridge;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ArmorItem.class)
abstract class BaoshiArmorUseMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void baoshi$swap(Level level, Player p, InteractionHand h, CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // Armor for any other slot, and players the bridge does not mark active, fall through to
        // the unmodified use logic.
        if (((ArmorItem)(Object)this).m_40402_() == EquipmentSlot.CHEST && BaoshiLifeBridge.active(p))
            cir.setReturnValue(InteractionResultHolder.m_19100_(p.m_21120_(h)));
    }

}
