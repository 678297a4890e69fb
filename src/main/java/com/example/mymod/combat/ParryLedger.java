/*
 * Stores, per entity UUID, the server game time of a perfect parry, so that one later consume call
 * in that same game tick can claim it.
 */
package com.example.mymod.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * 完美弹反账本：记录实体在哪个游戏刻弹反，只在同一刻内可被消费一次。
 * 仅服务端状态，不做持久化。
 */
public final class ParryLedger {
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private ParryLedger() {}

    /** 记录：defender 在当前 tick 完美弹反一次。 */
    public static void record(LivingEntity defender) {
        if (defender.m_9236_().f_46443_) return;
        LAST.put(defender.m_20148_(), defender.m_9236_().m_46467_());
    }

    /** 消费：移除记录，并返回 defender 是否于当前 tick 弹反过。 */
    public static boolean consume(LivingEntity defender) {
        // Removing before comparing makes each record single-use and discards stale ones. Example:
        // recorded at tick 100, consume at 101 removes it and returns false.
        Long at = LAST.remove(defender.m_20148_());
        return at != null && at == defender.m_9236_().m_46467_();
    }
}
