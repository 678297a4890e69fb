/*
 * deal pushes a frame (target, source, requested amount) onto a per-thread stack around the hurt
 * call. preserveTrueDamageFloor runs last among LivingHurtEvent handlers. For true-damage types it
 * looks for an active frame with the same target and source, then raises the amount to the
 * requested amount minus absorptions recorded in RawDamageAbsorption. Hits of these types that did
 * not enter through deal keep whatever reduction they received.
 */
package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;
import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 真实伤害的服务端入口：减伤后的伤害会被还原到不低于原始值的地板。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrueDamageService {

    private record DamageFrame(LivingEntity target, DamageSource source, float amount) {}

    /**
     * A stack rather than a single slot lets a hurt call trigger another deal on the same thread
     * without losing the outer frame.
     */
    private static final ThreadLocal<Deque<DamageFrame>> ACTIVE_DAMAGE =
            ThreadLocal.withInitial(ArrayDeque::new);

    private TrueDamageService() {}

    /**
     * 调用目标实体的服务端伤害入口，并在调用期间登记原始伤害，供地板计算使用。
     */
    public static boolean deal(LivingEntity target, DamageSource source, float amount) {
        // Client-side targets and non-positive amounts are rejected before any frame is pushed.
        if (target.m_9236_().f_46443_ || amount <= 0f) {
            return false;
        }
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }
        Deque<DamageFrame> frames = ACTIVE_DAMAGE.get();
        frames.push(new DamageFrame(target, source, amount));
        try {
            return target.m_6469_(source, amount);
        } finally {
            // Popping in finally keeps the stack balanced even when hurt throws.
            frames.pop();
            if (frames.isEmpty()) {
                ACTIVE_DAMAGE.remove();
            }
        }
    }

    public static boolean isTrueDamage(DamageSource source) {
        return source.m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)
                || source.m_276093_(ModDamageSources.YING_JIE_TRUE)
                || source.m_276093_(ModDamageSources.GOLDEN_RUSH_HYMN)
                || source.m_276093_(ModDamageSources.VICTORY_TRUE)
                || source.m_276093_(ModDamageSources.TIANSHU_TRUE);
    }

    /**
     * 最低优先级运行：仅对经 deal 进入的真实伤害，把被减免的伤害恢复到原始值减去
     * 已通过 {@link RawDamageAbsorption#record} 登记的吸收量。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preserveTrueDamageFloor(LivingHurtEvent event) {
        // Canceled events and amounts already at or below 0 are left alone, so a handler that
        // zeroes the hit is not undone.
        if (!isTrueDamage(event.getSource()) || event.isCanceled() || event.getAmount() <= 0f) {
            return;
        }
        // Frames match on object identity, so a different DamageSource instance of the same type
        // finds no frame.
        DamageFrame frame = findActiveFrame(event.getEntity(), event.getSource());
        if (frame != null) {
            // Example: deal asked for 20, earlier handlers cut it to 8, and 5 was recorded as
            // absorbed. The floor is 15 and the amount becomes 15. A remaining 18 would be kept.
            float floor = RawDamageAbsorption.trueDamageFloor(event, frame.amount());
            if (event.getAmount() < floor) {
                event.setAmount(floor);
            }
        }
    }

    private static DamageFrame findActiveFrame(LivingEntity target, DamageSource source) {
        // ArrayDeque iterates from the most recent push, so the innermost matching frame is found
        // first.
        for (DamageFrame frame : ACTIVE_DAMAGE.get()) {
            if (frame.target() == target && frame.source() == source) {
                return frame;
            }
        }
        return null;
    }
}
