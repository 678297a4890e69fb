/*
 * Client-side Forge listener that freezes the player's movement input while they carry
 * MyMod.ROYAL_SPEAR_PIN. On each movement-input update it zeroes two float impulses and clears
 * five boolean flags.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;

import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons",
        value = Dist.CLIENT)
public final class RoyalSpearPinInput {
    private RoyalSpearPinInput() {}

    /** Clears locomotion and common action fields while the royal spear
     *  pin effect is active. The camera is left untouched. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Players without the pin keep their input unchanged.
        if (!event.getEntity().m_21023_(MyMod.ROYAL_SPEAR_PIN.get()))
            return;
        // The fields are overwritten after the input has been read for this update, so the
        // player's key state is ignored for as long as the pin lasts.
        Input input = event.getInput();
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108572_ = false;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
    }
}
