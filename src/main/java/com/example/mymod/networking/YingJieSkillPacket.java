package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJie;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server Ying Jie release: skill 0 is the Luo volley (with the local movement input for
 * its recoil dash), skill 1 the Bing Jie field. The item re-checks everything before acting.
 */
public class YingJieSkillPacket {
    private final byte skill;
    private final Vec3 moveDirection;

    public YingJieSkillPacket(byte skill, Vec3 moveDirection) {
        this.skill = skill;
        this.moveDirection = moveDirection;
    }

    public YingJieSkillPacket(FriendlyByteBuf buf) {
        this.skill = buf.readByte();
        // Only x and z travel, as floats. y is always 0, so the dash input is horizontal.
        this.moveDirection = new Vec3(buf.readFloat(), 0.0D, buf.readFloat());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(skill);
        // Narrowed to float to match the two readFloat calls in the decoding constructor.
        buf.writeFloat((float) moveDirection.f_82479_);
        buf.writeFloat((float) moveDirection.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The release came from the stack being used, which is the main hand unless only the
            // offhand holds Ying Jie.
            ItemStack stack = player.m_21205_().m_41720_() instanceof YingJie ? player.m_21205_() : player.m_21206_();
            // If neither hand holds Ying Jie, the release is dropped.
            if (!(stack.m_41720_() instanceof YingJie yingJie)) return;
            // Input values are clamped, so a peer cannot push the dash past unit input.
            Vec3 move = new Vec3(Math.max(-1.0D, Math.min(1.0D, moveDirection.f_82479_)), 0.0D,
                    Math.max(-1.0D, Math.min(1.0D, moveDirection.f_82481_)));
            // Example clamp: an input of (1.7, -3.0) becomes (1.0, -1.0). Skill values other than
            // 0 and 1 do nothing.
            if (skill == 0) {
                yingJie.serverExecuteLuoZhaoXing(player.m_9236_(), player, stack, move);
            } else if (skill == 1) {
                yingJie.serverExecuteBingJie(player.m_9236_(), player, stack);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
