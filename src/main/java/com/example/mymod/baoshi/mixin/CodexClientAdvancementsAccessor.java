/*
 * Mixin accessor that lets mod code read the private progress field of ClientAdvancements by
 * casting an instance to this interface and calling fantasyweapons$progress.
 */
package com.example.mymod.baoshi.mixin;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the client's cached advancement progress map. */
@Mixin(ClientAdvancements.class)
public interface CodexClientAdvancementsAccessor {
	@Accessor("progress")
	Map<Advancement, AdvancementProgress> fantasyweapons$progress();
}
