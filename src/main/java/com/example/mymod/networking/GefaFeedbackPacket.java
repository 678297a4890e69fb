package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the parrying player which Gefa reward fired (0 Lun Zhuan, 1 Wu Shuang, 2 Liang Jie, 3 Meng
 * Zhao) and how much damage was turned aside; shown on the action bar.
 */
public class GefaFeedbackPacket {
    private final float damage;
    private final int reward;

    public GefaFeedbackPacket(float damage, int reward) {
        this.damage = damage;
        this.reward = reward;
    }

    /**
     * A float, then the reward as a varint, in the order toBytes writes them.
     */
    public GefaFeedbackPacket(FriendlyByteBuf buf) {
        this.damage = buf.readFloat();
        this.reward = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(damage);
        buf.m_130130_(reward);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // With no local player, nothing is shown.
            if (Minecraft.m_91087_().f_91074_ != null) {
                // The reward number is the key suffix. Damage is shown to one decimal, e.g. 12.46
                // shows as "12.5". True puts it on the action bar, not in chat.
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237110_(
                        "message.fantasyweapons.gefa.reward." + reward, String.format("%.1f", damage)), true);
            }
        }));
        context.setPacketHandled(true);
        return true;
    }
}
