package com.example.mymod.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Called by ModCommands with the others. Nothing in the mod says what the VIP command does, so it
 * registers nothing.
 */
public final class VIPCommand {
    private VIPCommand() {}

    /**
     * The dispatcher is left untouched, so repeated calls change nothing either.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    }
}
