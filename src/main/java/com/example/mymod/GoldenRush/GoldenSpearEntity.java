/*
 * Thrown spear that records a living target as a signpost on the GOLDEN_RUSH stack it came from,
 * or refunds part of that stack's cooldown when it misses. The stack is looked up again by
 * sourceStackId through GoldenRushItem.findOwnedStack, and the resolved flag keeps the mark and
 * the miss refund mutually exclusive, so each spear settles once. Entity hits, block hits and the
 * 60-tick lifetime all end through resolveMiss before m_146870_, except a mark whose source stack
 * has vanished. sourceStackId and resolved are saved and loaded with the entity.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class GoldenSpearEntity extends ThrowableItemProjectile {
    private static final String SOURCE_STACK_KEY = "SourceGoldenRush";
    private static final String RESOLVED_KEY = "Resolved";
    private static final DustParticleOptions GOLD_EMBER =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.2F), 0.7F);
    private static final DustParticleOptions PALE_EMBER =
            new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.7F), 0.5F);

    /**
     * Null for spears built by the type-only constructor without saved data; such spears never
     * mark or refund.
     */
    @Nullable
    private UUID sourceStackId;
    /**
     * Set once the outcome is settled, by a mark, by a vanished source stack, or by resolveMiss
     * itself.
     */
    private boolean resolved;

    public GoldenSpearEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public GoldenSpearEntity(Level level, LivingEntity owner, UUID sourceStackId) {
        super(ModEntityTypes.GOLDEN_SPEAR.get(), owner, level);
        this.sourceStackId = sourceStackId;
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On even tick counts while f_46443_ is true, one ember spawns behind the spear: it sits
        // 0.4 to 1.3 velocity lengths back, each axis is jittered by up to 0.1 either way, and one
        // m_188503_(3) roll in three picks the pale colour.
        if (m_9236_().f_46443_ && (f_19797_ & 1) == 0) {
            double trail = 0.4D + f_19796_.m_188500_() * 0.9D;
            Vec3 velocity = m_20184_();
            m_9236_().m_7106_(f_19796_.m_188503_(3) == 0 ? PALE_EMBER : GOLD_EMBER,
                    m_20185_() - velocity.f_82479_ * trail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    m_20186_() - velocity.f_82480_ * trail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    m_20189_() - velocity.f_82481_ * trail + (f_19796_.m_188500_() - 0.5D) * 0.2D,
                    -velocity.f_82479_ * 0.01D, 0.012D - velocity.f_82480_ * 0.01D, -velocity.f_82481_ * 0.01D);
        }
        // Reaching 60 ticks without a hit counts as a miss.
        if (f_19797_ >= 60) {
            resolveMiss();
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Server-side hits on non-living entities skip straight to resolveMiss and removal.
        if (!m_9236_().f_46443_ && result.m_82443_() instanceof LivingEntity target) {
            if (m_19749_() instanceof ServerPlayer player) {
                if (sourceStackId != null && GoldenRushCombat.isValidSignpostTarget(player, target)) {
                    ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, sourceStackId);
                    // If the source stack can no longer be found the spear ends here as resolved,
                    // with no visual and no refund.
                    if (sourceStack.m_41619_()) {
                        resolved = true;
                        m_146870_();
                        return;
                    }
                    CompoundTag tag = sourceStack.m_41784_();
                    tag.m_128362_("mymod:signpost_target", target.m_20148_());
                    tag.m_128362_("mymod:signpost_owner", player.m_20148_());
                    // The signpost expires 200 game ticks after the mark.
                    tag.m_128356_("mymod:signpost_timer", player.m_9236_().m_46467_() + 200L);
                    // A marked target frees the weapon from its cooldown
                    player.m_36335_().m_41527_(MyMod.GOLDEN_RUSH.get());
                    sourceStack.m_41784_().m_128473_("mymod:last_cd_duration");
                    player.f_36095_.m_38946_();
                    resolved = true;
                    m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11871_,
                            SoundSource.PLAYERS, 1.0F, 0.5F);
                }
            }
            // The visual falls back to the spear itself when it has no owner; strength 1.0 with
            // variant 1 marks a successful signpost, 0.55 with variant 0 a plain hit.
            Entity actor = m_19749_() == null ? this : m_19749_();
            GoldenRushVisualBroadcaster.send((ServerLevel) m_9236_(), actor,
                    (byte) 7,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D),
                    m_20184_(), resolved ? 1.0F : 0.55F, resolved ? 1 : 0, target.m_19879_());
        }
        // After a successful mark resolved is already true, so this refunds only hits that marked
        // nothing.
        resolveMiss();
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The source id is written only when present and a missing key loads as null, so that
        // distinction survives a save and load.
        if (sourceStackId != null) {
            tag.m_128362_(SOURCE_STACK_KEY, sourceStackId);
        }
        tag.m_128379_(RESOLVED_KEY, resolved);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sourceStackId = tag.m_128403_(SOURCE_STACK_KEY) ? tag.m_128342_(SOURCE_STACK_KEY) : null;
        resolved = tag.m_128471_(RESOLVED_KEY);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Block impacts send a type 7 visual at the hit location with strength 0.65 and variant 0,
        // then count as a miss.
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) {
            Entity actor = m_19749_() == null ? this : m_19749_();
            GoldenRushVisualBroadcaster.send(serverLevel, actor, (byte) 7,
                    result.m_82450_(), m_20184_(), 0.65F, 0);
        }
        resolveMiss();
        super.m_8060_(result);
        m_146870_();
    }

    /**
     * resolved is set before the owner and attunement checks, so a spear whose owner lacks
     * attunement level 1, or whose stack is gone, still spends its one chance; the refund of
     * MISS_REFUND_TICKS goes to the stack found by sourceStackId.
     */
    private void resolveMiss() {
        if (resolved || m_9236_().f_46443_ || sourceStackId == null) {
            return;
        }
        resolved = true;
        if (!(m_19749_() instanceof ServerPlayer player)
                || !GoldenRushItem.hasAttunement(player, 1)) {
            return;
        }
        ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, sourceStackId);
        if (sourceStack.m_41619_()) {
            return;
        }
        GoldenRushItem.reduceCooldown(player, sourceStack, GoldenRushBalance.MISS_REFUND_TICKS, true);
    }
}
