/*
 * Generic server-to-client effect trigger. The server builds it from an effect type, position,
 * direction and appearance profile, and toBytes sends them. On the receiving side, handle queues a
 * task on the main thread that passes the decoded values to WorldEffectRenderer.playEffect, and
 * only when running on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.WorldEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 泛用效果封包
 * 用于从服务端向客户端同步各种特效的播放指令
 */
public class WorldEffectPacket {
    // 定义实际的效果类型
    public enum EffectType {
        /**
         * Sole constant so far. It is written with m_130068_ and read with m_130066_, so both
         * sides must share the same constant list.
         */
        LUO_ZHAO_XING_IMPACT
    }

    private final EffectType effectType;
    private final Vec3 position;
    private final Vec3 direction;
    /**
     * Passed through unchanged; unlike the other visual packets, it is not sanitized here.
     */
    private final int appearanceProfile;

    /**
     * 构造函数 (服务端使用)
     * @param effectType 效果类型
     * @param position 效果位置
     * @param direction 效果方向
     * @param appearanceProfile 外观配置
     */
    public WorldEffectPacket(EffectType effectType, Vec3 position, Vec3 direction, int appearanceProfile) {
        this.effectType = effectType;
        this.position = position;
        this.direction = direction;
        this.appearanceProfile = appearanceProfile;
    }

    /**
     * 解码函数 (客户端使用)
     * @param buf 数据缓冲区
     */
    public WorldEffectPacket(FriendlyByteBuf buf) {
        this.effectType = buf.m_130066_(EffectType.class);
        this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // Direction is rebuilt from floats to match toBytes, while position keeps full double
        // precision.
        this.direction = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
        this.appearanceProfile = buf.m_130242_();
    }

    /**
     * 编码函数 (服务端使用)
     * @param buf 数据缓冲区
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(effectType);
        buf.writeDouble(position.f_82479_);
        buf.writeDouble(position.f_82480_);
        buf.writeDouble(position.f_82481_);
        // Narrowing to float loses precision, e.g. 0.1 arrives as roughly 0.10000000149.
        buf.writeFloat((float) direction.f_82479_);
        buf.writeFloat((float) direction.f_82480_);
        buf.writeFloat((float) direction.f_82481_);
        buf.m_130130_(appearanceProfile);
    }

    /**
     * 处理函数 (客户端使用)
     * @param ctx 网络事件上下文
     * @return 处理结果
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // 确保此代码在客户端执行
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // 将处理任务委托给客户端渲染器
                WorldEffectRenderer.playEffect(this.effectType, this.position, this.direction, this.appearanceProfile);
            });
        });
        context.setPacketHandled(true);
        // Returns true once the packet is marked handled; the effect itself runs later, in the
        // queued task.
        return true;
    }
}
