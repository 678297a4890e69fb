/*
 * Server-to-client snapshot of a training dummy session: which view to show, whether the dummy is
 * free and who holds it, phase and countdown, the active TrainingConfig, elapsed time, damage
 * totals and a list of per-source Entry rows. handle queues
 * ClientPacketHandler.updateTrainingDummy with the whole record. The static writeConfig and
 * readConfig pair is also used by TrainingDummyActionPacket, so any change to the config layout
 * changes both packets.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummySnapshotPacket(int view, int entityId, boolean available, String occupiedBy,
        int phase, int countdownTicks, TrainingConfig config, int elapsedTicks, float totalDamage,
        float virtualHealth, float highestHit, float lastHit, List<Entry> entries) {
    /**
     * Values for view; the record stores view as a plain int, so nothing limits it to these four.
     */
    public static final int SETTINGS = 0;
    public static final int LIVE = 1;
    public static final int RESULT = 2;
    public static final int CLOSED = 3;

    public TrainingDummySnapshotPacket(FriendlyByteBuf buffer) {
        // Reads in exactly the order toBytes writes; occupiedBy is read with the same limit of 64
        // it is written with, and the config sits between countdownTicks and elapsedTicks.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(64),
                buffer.m_130242_(), buffer.m_130242_(), readConfig(buffer), buffer.m_130242_(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_236845_(Entry::new));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(view);
        buffer.m_130130_(entityId);
        buffer.writeBoolean(available);
        // A null occupant is sent as the empty string, so the client always decodes a String here,
        // never null.
        buffer.m_130072_(occupiedBy == null ? "" : occupiedBy, 64);
        buffer.m_130130_(phase);
        buffer.m_130130_(countdownTicks);
        writeConfig(buffer, config);
        buffer.m_130130_(elapsedTicks);
        buffer.writeFloat(totalDamage);
        buffer.writeFloat(virtualHealth);
        buffer.writeFloat(highestHit);
        buffer.writeFloat(lastHit);
        // entries goes out as a list through Entry.write and comes back through the private Entry
        // buffer constructor, with each row's fields in the same order.
        buffer.m_236828_(entries, (target, entry) -> entry.write(target));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateTrainingDummy(this));
        context.setPacketHandled(true);
    }

    public static void writeConfig(FriendlyByteBuf buffer, TrainingConfig value) {
        // A null config is replaced by TrainingConfig.DEFAULT, so a full config is always written.
        TrainingConfig config = value == null ? TrainingConfig.DEFAULT : value;
        // This order must match the positional arguments in readConfig: duration, three floats,
        // the two levels, the two enums, then nine booleans from undead to showDamageNumbers.
        buffer.m_130130_(config.durationSeconds());
        buffer.writeFloat(config.referenceHealth());
        buffer.writeFloat(config.armor());
        buffer.writeFloat(config.toughness());
        buffer.m_130130_(config.resistanceLevel());
        buffer.m_130130_(config.protectionLevel());
        buffer.m_130068_(config.mode());
        buffer.m_130068_(config.targetType());
        buffer.writeBoolean(config.undead());
        buffer.writeBoolean(config.flying());
        buffer.writeBoolean(config.aquatic());
        buffer.writeBoolean(config.lightBlessingCurse());
        buffer.writeBoolean(config.logosAdventSix());
        buffer.writeBoolean(config.simulatedAttacks());
        buffer.writeBoolean(config.retainWeaponDebuffs());
        buffer.writeBoolean(config.showLiveDps());
        buffer.writeBoolean(config.showDamageNumbers());
    }

    public static TrainingConfig readConfig(FriendlyByteBuf buffer) {
        // Values go straight into the TrainingConfig constructor by position, so they must arrive
        // in the order writeConfig sends them; the result passes through sanitized() before it is
        // returned.
        return new TrainingConfig(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130066_(TrainingConfig.Mode.class), buffer.m_130066_(TrainingConfig.TargetType.class),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean()).sanitized();
    }

    /**
     * One row of per-source results; sourceId uses a length limit of 128 both when written and
     * when read.
     */
    public record Entry(String sourceId, Component name, int casts, int hits, float damage, float highestHit) {
        private Entry(FriendlyByteBuf buffer) {
            this(buffer.m_130136_(128), buffer.m_130238_(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.readFloat(), buffer.readFloat());
        }

        /**
         * Writes the six fields in the same order the private buffer constructor reads them.
         */
        private void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(sourceId, 128);
            buffer.m_130083_(name);
            buffer.m_130130_(casts);
            buffer.m_130130_(hits);
            buffer.writeFloat(damage);
            buffer.writeFloat(highestHit);
        }
    }
}
