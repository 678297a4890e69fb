/*
 * Builds the /fantasyweapons legion command: a summon branch with commander and squad sub-branches
 * for every LegionType id, plus a clear branch. Summoning calls LegionSpawner.spawn with a test
 * request for the calling player once per requested group. It tallies the successful groups and
 * members, then picks one of three translated responses from those tallies. Clearing delegates to
 * LegionLifecycleHandler and reports how many were removed.
 */
package com.example.mymod.command;

import com.example.mymod.kingarmor.legion.LegionLifecycleHandler;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LegionCommand {
    /**
     * Upper bound of the count argument. Brigadier rejects any count outside 1 to 30 before summon
     * runs.
     */
    private static final int MAX_BULK_SUMMONS = 30;

    private LegionCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> summon
                = Commands.m_82127_("summon");
        // Each loop pass captures its own type in the lambdas, so every type id gets separate
        // commander and squad branches. Leaving out count requests exactly one group.
        for (LegionType type : LegionType.values()) {
            summon.then(Commands.m_82127_(type.id())
                    .then(Commands.m_82127_("commander")
                            .executes(context -> summon(context.getSource(), type,
                                    LegionSpawnRequest.SpawnMode.COMMANDER, 1))
                            .then(Commands.m_82129_("count",
                                            IntegerArgumentType.integer(1, MAX_BULK_SUMMONS))
                                    .executes(context -> summon(context.getSource(), type,
                                            LegionSpawnRequest.SpawnMode.COMMANDER,
                                            IntegerArgumentType.getInteger(
                                                    context, "count")))))
                    .then(Commands.m_82127_("squad")
                            .executes(context -> summon(context.getSource(), type,
                                    LegionSpawnRequest.SpawnMode.SQUAD, 1))
                            .then(Commands.m_82129_("count",
                                            IntegerArgumentType.integer(1, MAX_BULK_SUMMONS))
                                    .executes(context -> summon(context.getSource(), type,
                                            LegionSpawnRequest.SpawnMode.SQUAD,
                                            IntegerArgumentType.getInteger(
                                                    context, "count"))))));
        }

        // Both summon and clear hang under legion, so the full path is fantasyweapons legion
        // summon, then the type id, then commander or squad, then an optional count.
        dispatcher.register(Commands.m_82127_("fantasyweapons").requires(source ->
                        source.m_6761_(2))
                .then(Commands.m_82127_("legion")
                        .then(summon)
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clear(context.getSource()))))
        );
    }

    private static int summon(CommandSourceStack source, LegionType type,
                              LegionSpawnRequest.SpawnMode mode, int requestedCount)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        int spawnedGroups = 0;
        int spawnedMembers = 0;
        // Each iteration is an independent spawn attempt and failures are simply skipped. For
        // example, a count of 5 with 2 failures leaves spawnedGroups at 3, with members summed
        // over those 3 only.
        for (int i = 0; i < requestedCount; i++) {
            LegionSpawner.SpawnResult result = LegionSpawner.spawn(
                    LegionSpawnRequest.test(player, type, mode));
            if (result.succeeded()) {
                spawnedGroups++;
                spawnedMembers += result.memberCount();
            }
        }
        // When no attempt succeeded, an error is sent and 0 returned, with no success message.
        if (spawnedGroups == 0) {
            source.m_81352_(Component.m_237115_(
                    "command.fantasyweapons.legion.spawn_failed"));
            return 0;
        }
        Component commanderName = Component.m_237115_(
                "entity.fantasyweapons.legion_commander." + type.id());
        Component modeName = Component.m_237115_(
                "command.fantasyweapons.legion.mode."
                        + mode.name().toLowerCase());
        Component response;
        // With one request that succeeded, the single message is used. When all of several
        // requests succeed, summoned_multiple is used. Any shortfall uses summoned_partial, which
        // shows both the achieved and the requested group counts. A count of 3 with 3 successes
        // takes the second case; 3 with 2 successes takes the third.
        if (spawnedGroups == 1 && requestedCount == 1) {
            response = Component.m_237110_(
                    "command.fantasyweapons.legion.summoned",
                    commanderName, modeName, spawnedMembers);
        } else if (spawnedGroups == requestedCount) {
            response = Component.m_237110_(
                    "command.fantasyweapons.legion.summoned_multiple",
                    commanderName, modeName, spawnedGroups, spawnedMembers);
        } else {
            response = Component.m_237110_(
                    "command.fantasyweapons.legion.summoned_partial",
                    commanderName, modeName, spawnedGroups,
                    requestedCount, spawnedMembers);
        }
        source.m_288197_(() -> response, true);
        // The command result is the total member count, not the group count.
        return spawnedMembers;
    }

    private static int clear(CommandSourceStack source)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The number clearTestLegions reports is both shown in the message and returned as the
        // command result.
        int removed = LegionLifecycleHandler.clearTestLegions(player);
        source.m_288197_(() -> Component.m_237110_(
                "command.fantasyweapons.legion.cleared", removed), true);
        return removed;
    }
}
