/*
 * Golden Rush is a sword whose stack tag holds radiance, a per-stack instance UUID and an optional
 * signpost made of three keys: target, timer and owner. On right-click, if the user owns the
 * stack's signpost, handlePursuit runs on the server: it teleports the player beside the target,
 * strikes it and then clears the signpost. Otherwise the item throws a GoldenSpearEntity carrying
 * the stack's instance UUID. Each server tick, the inventory update refreshes capacity, expires
 * stale signposts and sends radiance to the holder only when it changed. Cooldowns go through
 * startCooldown, which stores the duration so reduceCooldown can rescale what remains.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.GoldenRush.client.GoldenRushPoses;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncRadiancePacket;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class GoldenRushItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:golden_rush";
    /**
     * The three signpost keys are removed together by clearSignpost. The target and owner are read
     * as UUIDs, and the timer as a long game time.
     */
    public static final String SIGNPOST_TARGET_KEY = "mymod:signpost_target";
    public static final String SIGNPOST_TIMER_KEY = "mymod:signpost_timer";
    public static final String SIGNPOST_OWNER_KEY = "mymod:signpost_owner";
    /**
     * Identifies one stack among several Golden Rush stacks in an inventory. It is created lazily
     * by ensureInstanceId and matched by findOwnedStack and the sync packet.
     */
    public static final String INSTANCE_ID_KEY = "mymod:golden_rush_id";
    /**
     * Tick count used after a spear throw and after a signpost expires or has a foreign owner.
     * reduceCooldown also falls back to it when no duration is recorded.
     */
    public static final int RIGHT_CLICK_COOLDOWN = 200;
    /**
     * Key under which PlayerSyncTracker remembers the last snapshot sent to each player, so
     * unchanged radiance is not resent.
     */
    private static final String RADIANCE_SYNC_CHANNEL = "golden_rush_radiance";

    public GoldenRushItem(Properties properties) {
        // Passes the tier, an attack damage modifier of 3 and an attack speed modifier of -2.0 to
        // SwordItem.
        super(GoldenRushTier.INSTANCE, 3, -2.0f, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(GoldenRushPoses.EXTENSIONS);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Stamps the Unique marker and a zero radiance entry the first time the stack is ticked,
        // so later reads find both keys present.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "golden_rush");
        }
        if (!stack.m_41784_().m_128441_("mymod:radiance")) {
            stack.m_41784_().m_128405_("mymod:radiance", 0);
        }
        // All state changes happen only when level.f_46443_ is false, the same branch in which the
        // level is later cast to ServerLevel.
        if (entity instanceof Player player && !level.f_46443_) {
            // The result is kept so that the menu update at the end runs only on ticks where
            // capacity actually changed.
            boolean capacityChanged = RadianceHelper.refreshCapacity(stack, player);
            handleSignpostTimer(stack, level, player);
            // Only the selected stack is synced. RadianceSnapshot is a record, so the tracker's
            // comparison is by value, and an identical id, radiance and capacity skip the packet.
            if (selected) {
                int currentRadiance = RadianceHelper.getRadiance(stack);
                int currentCapacity = RadianceHelper.getMaxRadiance(stack);
                UUID instanceId = GoldenRushItem.ensureInstanceId(stack);
                RadianceSnapshot snapshot = new RadianceSnapshot(instanceId, currentRadiance, currentCapacity);
                if (player instanceof ServerPlayer serverPlayer
                        && PlayerSyncTracker.changed(player.m_20148_(), RADIANCE_SYNC_CHANNEL, snapshot)) {
                    ModMessages.sendToPlayer(
                            new SyncRadiancePacket(instanceId, currentRadiance, currentCapacity),
                            serverPlayer
                    );
                }
            }
            if (capacityChanged) {
                player.f_36095_.m_38946_();
            }
        }
    }

    /**
     * Expires the signpost when its time passes or when a different player holds the stack, then
     * starts the default cooldown.
     */
    private void handleSignpostTimer(ItemStack stack, Level level, Player player) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(SIGNPOST_TIMER_KEY)) {
            return;
        }
        long expiresAt = tag.m_128454_(SIGNPOST_TIMER_KEY);
        // Small values are a relative duration; convert them to an absolute game time.
        if (expiresAt <= 200L) {
            expiresAt = level.m_46467_() + Math.max(0L, expiresAt);
            tag.m_128356_(SIGNPOST_TIMER_KEY, expiresAt);
        }
        // With no owner key this is false, so such a signpost ends only by time.
        boolean wrongOwner = tag.m_128403_(SIGNPOST_OWNER_KEY)
                && !player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        if (wrongOwner || level.m_46467_() >= expiresAt) {
            clearSignpost(tag);
            startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
        }
    }

    private static void clearSignpost(CompoundTag tag) {
        tag.m_128473_(SIGNPOST_TARGET_KEY);
        tag.m_128473_(SIGNPOST_TIMER_KEY);
        tag.m_128473_(SIGNPOST_OWNER_KEY);
    }

    /**
     * Generates a random UUID once and stores it in the tag, so every later call returns the same
     * id for this stack.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        }
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    /**
     * Scans every inventory slot for a Golden Rush stack whose tag has a matching instance id. If
     * none matches, it returns ItemStack.f_41583_ instead of null.
     */
    public static ItemStack findOwnedStack(Player player, UUID instanceId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_150930_(MyMod.GOLDEN_RUSH.get()) && candidate.m_41782_()
                    && candidate.m_41783_().m_128403_(INSTANCE_ID_KEY)
                    && instanceId.equals(candidate.m_41783_().m_128342_(INSTANCE_ID_KEY))) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int radiance = RadianceHelper.getRadiance(stack);
        int capacity = RadianceHelper.getMaxRadiance(stack);
        tooltip.add(Component.m_237110_(
                "tooltip.fantasyweapons.golden_rush.radiance",
                radiance,
                capacity
        ).m_130940_(ChatFormatting.GOLD));
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.golden_rush");
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Tag-only changes, such as radiance or timer writes every tick, leave the item the same,
        // so they do not replay the re-equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = stack.m_41784_();
        // Requires the target key, the owner key and an owner equal to this player. A target with
        // no owner key counts as foreign.
        boolean ownsSignpost = tag.m_128441_(SIGNPOST_TARGET_KEY)
                && tag.m_128403_(SIGNPOST_OWNER_KEY)
                && player.m_20148_().equals(tag.m_128342_(SIGNPOST_OWNER_KEY));
        if (tag.m_128441_(SIGNPOST_TARGET_KEY) && !ownsSignpost) {
            clearSignpost(tag);
        }
        if (ownsSignpost) {
            if (!level.f_46443_) {
                // The cast relies on being inside the server-side branch, which handlePursuit also
                // needs for its ServerLevel work.
                handlePursuit(level, (ServerPlayer) player, stack);
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!level.f_46443_) {
            UUID instanceId = GoldenRushItem.ensureInstanceId(stack);
            // The spear receives this stack's instance id, which is created here if the stack has
            // none yet.
            GoldenSpearEntity spear = new GoldenSpearEntity(level, player, instanceId);
            spear.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, 3.0f, 0.0f);
            level.m_7967_(spear);
            GoldenRushVisualBroadcaster.send(
                    (ServerLevel) level, player, (byte) 6,
                    player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45D)),
                    player.m_20154_(), 1.0F, 0
            );
            // The throw always starts the full 200-tick cooldown. Its recorded duration lets
            // reduceCooldown shorten it later.
            startCooldown(stack, player, RIGHT_CLICK_COOLDOWN);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0f, 1.5f);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Records the duration in the tag because reduceCooldown gets back only a remaining fraction,
     * and needs the full length to turn that fraction into ticks.
     */
    static void startCooldown(ItemStack stack, Player player, int ticks) {
        player.m_36335_().m_41524_(stack.m_41720_(), ticks);
        stack.m_41784_().m_128405_("mymod:last_cd_duration", ticks);
    }

    /**
     * Does nothing for an empty stack, another item or an item without a running cooldown.
     * Example: a recorded 200 with fraction 0.5 gives 100 remaining. A reduction of 30 restarts
     * the cooldown at 70 and records 70 as the new length, so the next fraction stays consistent.
     * A reduction of 100 or more ends it and deletes the key.
     */
    static void reduceCooldown(ServerPlayer player, ItemStack stack, int reductionTicks, boolean playSound) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof GoldenRushItem)) {
            return;
        }
        Item item = stack.m_41720_();
        ItemCooldowns cooldowns = player.m_36335_();
        if (!cooldowns.m_41519_(item)) {
            return;
        }
        // Math.max(1, …) keeps a stored 0 from turning every remaining fraction into zero ticks.
        int lastDuration = stack.m_41784_().m_128441_("mymod:last_cd_duration")
                ? Math.max(1, stack.m_41784_().m_128451_("mymod:last_cd_duration"))
                : RIGHT_CLICK_COOLDOWN;
        int remaining = Math.round(cooldowns.m_41521_(item, 0.0f) * lastDuration);
        int reduced = Math.max(0, remaining - Math.max(0, reductionTicks));
        // The current entry is dropped first, so a reduction to zero leaves no cooldown at all
        // rather than the old one.
        cooldowns.m_41527_(item);
        if (reduced > 0) {
            cooldowns.m_41524_(item, reduced);
            stack.m_41784_().m_128405_("mymod:last_cd_duration", reduced);
        } else {
            stack.m_41784_().m_128473_("mymod:last_cd_duration");
        }
        if (playSound) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3f, 2.0f);
        }
    }

    public static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, attunement);
    }

    /**
     * Refreshes capacity on every Golden Rush stack in the inventory, lets the dash handler
     * refresh its own state, then updates the menu once if any capacity changed.
     */
    public static void refreshAttunement(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                changed |= RadianceHelper.refreshCapacity(candidate, player);
            }
        }
        GoldenRushDashHandler.refreshAttunement(player);
        if (changed) {
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Runs whether or not the target is reachable. It records the cast first, and at the end
     * always clears the signpost and starts a cooldown from pursuitCooldown. With attunement 4
     * that cooldown, the range and the damage branch all change.
     */
    private void handlePursuit(Level level, ServerPlayer player, ItemStack stack) {
        TrainingGroundManager.recordCast(player, "golden_rush.pursuit");
        CompoundTag tag = stack.m_41784_();
        UUID targetUUID = tag.m_128342_(SIGNPOST_TARGET_KEY);
        ServerLevel serverLevel = (ServerLevel) level;
        // Resolves the UUID in this level only, so a target that is not found here is null and
        // goes straight to the cleanup.
        Entity target = serverLevel.m_8791_(targetUUID);
        boolean fourth = hasAttunement(player, 4);
        boolean pursuitKilled = false;
        if (target instanceof LivingEntity livingTarget
                && GoldenRushCombat.isValidSignpostTarget(player, livingTarget)
                && player.m_20270_(target) <= GoldenRushBalance.pursuitRange(fourth)) {
            // Measured before the teleport because the advancement check below needs the original
            // gap. Example: 60 blocks with a kill grants it.
            double distance = player.m_20270_(target);
            target.m_20182_();
            // Both points sit at 0.52 of each entity's height, so the effect runs roughly
            // body-centre to body-centre.
            Vec3 pursuitOrigin = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.52, 0.0);
            Vec3 pursuitTarget = livingTarget.m_20182_().m_82520_(0.0, livingTarget.m_20206_() * 0.52, 0.0);
            Vec3 pursuitDirection = pursuitTarget.m_82546_(pursuitOrigin);
            GoldenRushVisualBroadcaster.send(
                    serverLevel, player, (byte) 8,
                    pursuitOrigin, pursuitDirection, (float) pursuitDirection.m_82553_(),
                    0, livingTarget.m_19879_()
            );
            Vec3 teleportPos = findPursuitPosition(serverLevel, player, livingTarget);
            player.m_6021_(teleportPos.f_82479_, teleportPos.f_82480_, teleportPos.f_82481_);
            player.m_20256_(Vec3.f_82478_);
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, livingTarget.m_146892_());
            boolean damaged = false;
            // Owned legion members and targets the sanctuary rules refuse are still teleported to
            // and pulled around, but take no damage and give no radiance.
            if (!GoldenRushCombat.isOwnedLegionMember(player, livingTarget)
                    && DoriaSanctuaryRules.checkEntities(player, player, livingTarget).allowed()) {
                // Every hit inside this block is attributed to the golden_rush.pursuit training
                // context, and the scope is closed once the hits finish.
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "golden_rush.pursuit")) {
                    // With the fourth attunement, two 20-point hits use two different damage
                    // sources, and damaged is true if either one lands. Otherwise a single
                    // piercing hit is dealt.
                    if (fourth) {
                        damaged = UnifiedDamageService.deal(
                                player, livingTarget, player.m_269291_().m_269075_(player),
                                20.0F, "golden_rush.pursuit", true
                        );
                        damaged |= UnifiedDamageService.deal(
                                player, livingTarget, player.m_269291_().m_269104_(player, player),
                                20.0F, "golden_rush.pursuit", true
                        );
                    } else {
                        damaged = livingTarget.m_6469_(GoldenRushCombat.piercingDamage(player), 20.0F);
                    }
                }
            }
            // A kill, meaning a hit landed and the target is no longer alive, shortens or changes
            // the cooldown passed to pursuitCooldown.
            pursuitKilled = damaged && !livingTarget.m_6084_();
            if (damaged && distance > 50.0 && !livingTarget.m_6084_()) {
                AdvancementHelper.awardAdvancement(player, "fallacy_of_space");
            }
            // Nearby valid entities within 3 blocks of the target's box are knocked back with
            // strength 0.5 along their horizontal offset to the target. The target itself is
            // excluded.
            AABB area = target.m_20191_().m_82400_(3.0);
            level.m_6443_(LivingEntity.class, area,
                            e -> e != target && GoldenRushCombat.isValidTarget(player, e))
                    .stream()
                    .filter(e -> DoriaSanctuaryRules.checkEntityFromPosition(
                            player, serverLevel, target.m_20182_(), e).allowed())
                    .forEach(e -> e.m_147240_(0.5, target.m_20185_() - e.m_20185_(), target.m_20189_() - e.m_20189_()));
            if (damaged) {
                RadianceHelper.addRadiance(stack, player, 30);
            }
            // Effect 9 marks the landing, at intensity 1.0 and flag 1 on a hit or 0.55 and 0 on a
            // miss.
            GoldenRushVisualBroadcaster.send(
                    serverLevel, player, (byte) 9,
                    pursuitTarget, pursuitDirection, damaged ? 1.0F : 0.55F,
                    damaged ? 1 : 0, livingTarget.m_19879_()
            );
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0f, 1.2f);
        } else if (target != null) {
            // A target that exists but failed the validity or range check gets effect 10 and no
            // teleport.
            GoldenRushVisualBroadcaster.send(
                    serverLevel, player, (byte) 10,
                    target.m_20182_(), player.m_20154_(), 0.0F, 0, target.m_19879_()
            );
        }
        clearSignpost(tag);
        startCooldown(stack, player, GoldenRushBalance.pursuitCooldown(fourth, pursuitKilled));
    }

    /**
     * Uses the target's horizontal facing, or the direction from the target to the player when
     * that facing is almost vertical (squared length under 1e-4). It tries 8 directions in 45°
     * steps, 1.5 blocks out, at heights 0, +1, -1 and +2, and returns the first spot where the
     * player's moved box is free. Example: ring 2 tests 90° from the facing.
     */
    private Vec3 findPursuitPosition(ServerLevel level, ServerPlayer player, LivingEntity target) {
        Vec3 facing = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (facing.m_82556_() < 1.0e-4D) {
            facing = player.m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        facing = facing.m_82541_();
        // Try eight directions around the target at a few heights for a free spot.
        for (int ring = 0; ring < 8; ring++) {
            Vec3 offset = facing.m_82524_((float) (ring * Math.PI / 4.0D)).m_82490_(1.5D);
            for (int y : new int[]{0, 1, -1, 2}) {
                Vec3 candidate = target.m_20182_().m_82549_(offset).m_82520_(0.0D, y, 0.0D);
                AABB movedBox = player.m_20191_().m_82383_(candidate.m_82546_(player.m_20182_()));
                if (level.m_45756_(player, movedBox)) {
                    return candidate;
                }
            }
        }
        // If every spot is blocked, it falls back to 1.5 blocks straight ahead of the target
        // without checking for collisions.
        return target.m_20182_().m_82549_(facing.m_82490_(1.5D));
    }

    /**
     * A record is used so the sync tracker can compare snapshots by value.
     */
    private record RadianceSnapshot(UUID stackId, int radiance, int capacity) {
    }
}
