/*
 * Server-to-client request to open the Army Standard screen. It carries whether the bearer holds a
 * weapon, the authorized type, the learned summon mode, a voice command string and the remaining
 * cooldown in ticks, which the client unpacks into ClientPacketHandler.openArmyStandardScreen.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Opens the Army Standard screen with what the bearer may raise and the time left to wait. */
public record OpenArmyStandardScreenPacket(boolean hasWeapon, String authorizedType,
                                           ArmyStandardSummonMode learnedMode, String voiceCommand,
                                           int cooldownTicks) {
    public OpenArmyStandardScreenPacket(FriendlyByteBuf buf) {
        // Both strings are capped at 64 characters on each side; a longer string makes encoding or
        // decoding throw rather than truncate.
        this(buf.readBoolean(), buf.m_130136_(64), buf.m_130066_(ArmyStandardSummonMode.class),
                buf.m_130136_(64), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(hasWeapon);
        buf.m_130072_(authorizedType, 64);
        buf.m_130068_(learnedMode);
        buf.m_130072_(voiceCommand, 64);
        // The cooldown is a var-int, so 100 ticks fits in one byte and 200 takes two.
        buf.m_130130_(cooldownTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openArmyStandardScreen(hasWeapon, authorizedType,
                        learnedMode, voiceCommand, cooldownTicks)));
        context.setPacketHandled(true);
    }
}
