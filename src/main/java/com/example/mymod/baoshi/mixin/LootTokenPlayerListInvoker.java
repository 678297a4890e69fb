/*
 * Mixin invoker that lets mod code call PlayerList's protected save for one player by casting the
 * player list to this interface.
 */
package com.example.mymod.baoshi.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the player list's protected per-player save. */
@Mixin(PlayerList.class)
public interface LootTokenPlayerListInvoker {
	@Invoker("save")
	void fantasyweapons$savePlayer(ServerPlayer player);
}
