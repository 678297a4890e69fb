package com.example.mymod.command;

import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Player command for the Ember Throne lobby. The chat invite link runs {@code /fwember view <roomId>}.
 */
public final class EmberThroneCommand {
    private EmberThroneCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Two subcommands hang off fwember. roomId is read as a single word, which still holds a
        // UUID's hyphenated form.
        dispatcher.register(Commands.m_82127_("fwember")
                .then(Commands.m_82127_("lobby").executes(context -> {
                    EmberThroneRoomManager.openLobby(context.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("view")
                        .then(Commands.m_82129_("roomId", StringArgumentType.word()).executes(context -> {
                            UUID roomId;
                            try {
                                // Text that UUID.fromString rejects gets the invite-expired
                                // message and result 0, not an exception, so the room manager only
                                // ever sees a parsed id.
                                roomId = UUID.fromString(StringArgumentType.getString(context, "roomId"));
                            } catch (IllegalArgumentException e) {
                                context.getSource().m_81352_(Component.m_237115_(
                                        "message.fantasyweapons.ember_throne.invite_expired"));
                                return 0;
                            }
                            // Only the id's form is checked here, not whether such a room exists.
                            EmberThroneRoomManager.openInvitedLobby(context.getSource().m_81375_(), roomId);
                            return 1;
                        }))));
    }
}
