/*
 * Tells the client to play one of several effects. A packet holds an effect type, two positions, a
 * direction and a size; toBytes and the buffer constructor carry them in one fixed order. handle
 * switches on the type on the main thread and calls the matching client renderer. Not every type
 * reads every field: the convenience constructors and factories fill unused slots with
 * Vec3.f_82478_, and some types pack integers into pos2, size or direction.
 */
package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端特效播放数据包
 * 方向：服务器 -> 客户端，用于触发客户端侧视觉特效。此包为轻量的指令型容器，携带类型与参数。
 * 说明：包内仅保存基本数据（位置、方向、强度等），实际渲染由客户端侧的特效渲染器完成。
 */

public class PlayEffectPacket {
	
	//效果类型枚举（每种类型对应不同的视觉效果）
	public enum EffectType {
		/**
		 * Sender and receiver must share this constant list, because the type is written as an
		 * enum and read back against EffectType.class.
		 */
		SUPERLIGHT_TELEPORT_IMPACT,
		CHAIN_LIGHTNING,
		SONIC_BOOM,
		JUDGMENTFALL_IMPACT,
		MOON_RITE_SLASH,
		MOON_RITE_CHARGE,
		SPIRIT_FOX_STRIKE
	}
	
	private final EffectType type;
	private final net.minecraft.world.phys.Vec3 pos1;
	private final net.minecraft.world.phys.Vec3 pos2;
	private final float size;
	private final net.minecraft.world.phys.Vec3 direction;
	
	//完整构造函数
	public PlayEffectPacket(EffectType type, net.minecraft.world.phys.Vec3 pos1, net.minecraft.world.phys.Vec3 pos2, 
	                       net.minecraft.world.phys.Vec3 direction, float size) {
		this.type = type;
		this.pos1 = pos1;
		this.pos2 = pos2;
		this.size = size;
		this.direction = direction;
	}
	
	//便捷构造函数
	public PlayEffectPacket(EffectType type, net.minecraft.world.phys.Vec3 pos) {
		// Single-position form: pos2 and direction both take Vec3.f_82478_, and size is 1.0f,
		// which suits types whose handler reads only pos1.
		this(type, pos, net.minecraft.world.phys.Vec3.f_82478_, net.minecraft.world.phys.Vec3.f_82478_, 1.0f);
	}
	
	//便捷构造函数
	public PlayEffectPacket(EffectType type, net.minecraft.world.phys.Vec3 startPos, net.minecraft.world.phys.Vec3 endPos) {
		// Two-point form, as used by CHAIN_LIGHTNING, whose handler reads pos1 and pos2.
		this(type, startPos, endPos, net.minecraft.world.phys.Vec3.f_82478_, 1.0f);
	}
	
	//为音爆效果创建包
	public static PlayEffectPacket createSonicBoom(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 direction, float size) {
		// Fills the three fields the SONIC_BOOM case reads: pos1, direction and size.
		return new PlayEffectPacket(EffectType.SONIC_BOOM, pos, net.minecraft.world.phys.Vec3.f_82478_, direction, size);
	}
	
	//为末世审判冲击特效创建包
	public static PlayEffectPacket createJudgmentfallImpact(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 direction) {
		return new PlayEffectPacket(EffectType.JUDGMENTFALL_IMPACT, pos, net.minecraft.world.phys.Vec3.f_82478_, direction, 1.0f);
	}

	//斩击序号与阶级存放在 pos2 的 x、y 分量中
	public static PlayEffectPacket createMoonRiteSlash(net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 direction, int slashIndex, int tier) {
		// The ints travel as doubles; for example, slashIndex 2 and tier 3 are sent as (2.0, 3.0,
		// 0) and turned back into ints on the client.
		return new PlayEffectPacket(EffectType.MOON_RITE_SLASH, pos, new net.minecraft.world.phys.Vec3(slashIndex, tier, 0), direction, 1.0f);
	}

	//从网络包构造实例（反序列化）
	public PlayEffectPacket(FriendlyByteBuf buf) {
		this.type = buf.m_130066_(EffectType.class);
		this.pos1 = new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
		this.pos2 = new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
		this.direction = new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
		this.size = buf.readFloat();
	}
	
	//序列化为字节（用于网络发送）
	public void toBytes(FriendlyByteBuf buf) {
		buf.m_130068_(type);
		buf.writeDouble(pos1.f_82479_); buf.writeDouble(pos1.f_82480_); buf.writeDouble(pos1.f_82481_);
		buf.writeDouble(pos2.f_82479_); buf.writeDouble(pos2.f_82480_); buf.writeDouble(pos2.f_82481_);
		buf.writeDouble(direction.f_82479_); buf.writeDouble(direction.f_82480_); buf.writeDouble(direction.f_82481_);
		buf.writeFloat(size);
	}
	
	//客户端回调：在客户端实际执行视觉特效
	public boolean handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context ctx = supplier.get();
		ctx.enqueueWork(() -> {
			//根据类型分发到对应的客户端渲染器
			switch (type) {
			case SUPERLIGHT_TELEPORT_IMPACT:
				//调用客户端效果管理器
				com.example.mymod.client.ClientEffectManager.playTeleportImpact(pos1);
				break;
			case CHAIN_LIGHTNING:
				//调用客户端效果管理器
				com.example.mymod.client.ClientEffectManager.playChainLightning(pos1, pos2);
				break;
			case SONIC_BOOM:
				//调用客户端效果管理器来生成音爆波
				com.example.mymod.client.ClientEffectManager.createSonicBoom(pos1, direction, size);
				break;
			case JUDGMENTFALL_IMPACT:
				//调用客户端效果管理器来生成末世审判冲击特效
				com.example.mymod.client.ClientEffectManager.createJudgmentfallImpact(pos1, direction);
				break;
			case MOON_RITE_SLASH:
				// Turns pos2's x and y back into the slash index and tier that createMoonRiteSlash
				// stored there.
				com.example.mymod.kingarmor.relic.client.MoonRiteVisualRenderer.addSlash(pos1, direction, Mth.m_14107_(pos2.f_82479_), Mth.m_14107_(pos2.f_82480_));
				break;

			case MOON_RITE_CHARGE:
				// The level is size cast to int and then passed to the same Mth call with 1 and 3,
				// so both renderers receive the same value.
				com.example.mymod.kingarmor.relic.client.RelicAccentRenderer.add(pos1, direction, Mth.m_14045_((int) size, 1, 3), false);
				com.example.mymod.kingarmor.boss.client.MoonRitePoses.charge(pos1, Mth.m_14045_((int) size, 1, 3));
				break;
			case SPIRIT_FOX_STRIKE:
				// The int is carried in direction's x and cast back here; pos2 serves as a second
				// position.
				com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushRenderer.add(pos1, pos2, (int) direction.f_82479_);
				break;
			}
		});
		// Marked handled at once; the switch runs later, on the main thread.
		ctx.setPacketHandled(true);
		return true;
	}
}
