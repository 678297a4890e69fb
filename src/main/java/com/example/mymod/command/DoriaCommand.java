/*
 * Registers a /doria command tree with a status branch and an audit branch. Status reports one
 * player's consecration record, their player-data summary and their pending-return count. Audit
 * prints the saved data's version and counts, then one line for every record. Both branches fetch
 * DoriaConsecrationSavedData from the source's server on each call.
 */
package com.example.mymod.command;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.DoriaConsecrationSavedData;
import com.example.mymod.doria.DoriaSanctuaryIndex;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DoriaCommand {
    private DoriaCommand() {
    }

    /**
     * Status has two executors. Without an argument it reports on the player the source itself
     * yields. With the player argument it reports on the selected player. Audit takes no
     * arguments.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("doria")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(
                                context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> status(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("audit").executes(context -> audit(
                        context.getSource()))));
    }

    private static int status(CommandSourceStack source, ServerPlayer player) {
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(source.m_81377_());
        // A player with no record prints none for record, mode and source, and 0 for revision,
        // instead of failing.
        DoriaConsecrationRecord record = data.findByOwner(player.m_20148_()).orElse(null);
        // If the player's data does not resolve, summary stays null and prints as unavailable.
        // Pending is still read from the saved data.
        PlayerData summary = PlayerDataAccess.get(player).resolve().orElse(null);
        source.m_288197_(() -> Component.m_237113_(
                "[Doria] " + player.m_36316_().getName()
                        + " record=" + (record == null ? "none" : record.recordId())
                        + " mode=" + (record == null ? "none" : record.mode())
                        + " source=" + (record == null ? "none" : record.sourceRelicId())
                        + " revision=" + (record == null ? 0L : record.revision())
                        + " summary=" + (summary == null
                        ? "unavailable" : summary.getDoriaActiveRecordId())
                        + " pending=" + data.pendingReturnCount(player.m_20148_())),
                false);
        // Status returns 1 whether or not a record exists.
        return 1;
    }

    private static int audit(CommandSourceStack source) {
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
                "[Doria] dataVersion=" + data.loadedVersion()
                        + " current=1"
                        + " records=" + data.records().size()
                        + " indexedSanctuaries=" + DoriaSanctuaryIndex.get(source.m_81377_())
                        .indexedRecordCount()
                        + " pending=" + data.pendingReturnCount()
                        + " repairedOnLoad=" + data.repairedEntries()),
                false);
        // Records are sorted by the string form of their id, so repeated audits list them in the
        // same order, and each one goes out as its own feedback line.
        data.records().stream()
                .sorted(Comparator.comparing(record -> record.recordId().toString()))
                .forEach(record -> source.m_288197_(() -> Component.m_237113_(
                        "[Doria] " + record.recordId()
                                + " owner=" + record.ownerName()
                                + "/" + record.ownerId()
                                + " mode=" + record.mode()
                                + " source=" + record.sourceRelicId()
                                + " revision=" + record.revision()),
                        false));
        // The command result is the record count, so an empty store yields 0.
        return data.records().size();
    }
}
