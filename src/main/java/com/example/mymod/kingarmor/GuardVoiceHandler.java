/*
 * Plays guard sounds on the server. The generic voice has a slight random pitch, and the attack
 * voice is limited per guard by a next-allowed time stored in the guard's persistent data, so the
 * limit is kept per entity and not shared.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

/**
 * 禁卫声音处理器：播放禁卫的语音和音效
 */
public class GuardVoiceHandler {
    private static final String NEXT_ATTACK_VOICE_TICK = "fantasyweapons:guard_attack_voice_next";
    private static final long ATTACK_VOICE_COOLDOWN_MIN = 60L;
    /**
     * The next attack voice is allowed 60 ticks later plus a random amount drawn with this value
     * as its bound.
     */
    private static final long ATTACK_VOICE_COOLDOWN_RANGE = 81L;
    private static final Random random = new Random();

    /**
     * 播放禁卫语音
     * @param level 服务器世界
     * @param pos 实体位置
     * @param soundEvent 音效
     * @param volume 音量
     */
    public static void playGuardVoice(ServerLevel level, BlockPos pos, 
                                      RegistryObject<SoundEvent> soundEvent, float volume) {
        // Pitch varies randomly between 0.9 and 1.1.
        level.m_5594_(null, pos, soundEvent.get(), SoundSource.AMBIENT, 
                       volume, 0.9F + random.nextFloat() * 0.2F);
    }

    public static void playRandomAttackVoice(LivingEntity guard) {
        // Wraps the try method for callers that ignore whether the voice was played.
        tryPlayRandomAttackVoice(guard);
    }

    public static boolean tryPlayRandomAttackVoice(LivingEntity guard) {
        if (!(guard.m_9236_() instanceof ServerLevel level) || !guard.m_6084_()) {
            return false;
        }
        long now = level.m_46467_();
        // 冷却未结束时不播放攻击语音
        long nextVoice = guard.getPersistentData().m_128454_(NEXT_ATTACK_VOICE_TICK);
        if (now < nextVoice) {
            return false;
        }
        // The cooldown is written before playing, so calls in the same tick do not play twice.
        guard.getPersistentData().m_128356_(
                NEXT_ATTACK_VOICE_TICK,
                now + ATTACK_VOICE_COOLDOWN_MIN
                        + guard.m_217043_().m_188503_((int) ATTACK_VOICE_COOLDOWN_RANGE));

        level.m_5594_(null, guard.m_20183_(), MyMod.GUARD_ATTACK.get(), SoundSource.HOSTILE,
                4.0F,
                0.88F + guard.m_217043_().m_188501_() * 0.24F);
        return true;
    }

}
