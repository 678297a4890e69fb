/*
 * Raises a King's Guard group beside its owner. spawn checks that the owner is alive in a server
 * level, draws one random legion id that every member shares, works out each member's position,
 * and calls spawnMember for each slot. spawnMember tags, equips, places and adds a vanilla
 * skeleton. The result reports success when at least one member was added, and counts only the
 * members that were.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Raises King's Guard legions. Every member carries the keys the legion handlers read: the guard
 * flag, owner, legion id and type; the group's leader also carries IsGuardLeader, and a
 * commander the high-rank flag. LegionLifecycleHandler gives each its target rule on joining.
 */
public final class LegionSpawner {
    /** Flag on members of operator test groups, which {@code legion clear} removes. */
    public static final String TEST_KEY = "fantasyweapons:legion_test";
    /** Soldiers raised behind a squad leader. */
    private static final int SQUAD_SOLDIERS = 4;

    /**
     * A failed result carries no legion id, so the id means something only when succeeded is true.
     */
    public record SpawnResult(boolean succeeded, int memberCount, UUID legionId) {
        static final SpawnResult FAILED = new SpawnResult(false, 0, null);
    }

    private LegionSpawner() {}

    public static SpawnResult spawn(LegionSpawnRequest request) {
        ServerPlayer owner = request.owner();
        if (owner == null || !owner.m_6084_() || !(owner.m_9236_() instanceof ServerLevel level)) {
            return SpawnResult.FAILED;
        }
        UUID legionId = UUID.randomUUID();
        boolean commander = request.mode() == LegionSpawnRequest.SpawnMode.COMMANDER;
        // A commander group is one guard; a squad is a leader plus SQUAD_SOLDIERS, five in all.
        int members = commander ? 1 : 1 + SQUAD_SOLDIERS;
        // Members stand in a ring a few blocks in front of the owner, the leader in the middle.
        Vec3 forward = Vec3.m_82498_(0.0F, owner.m_146908_()).m_82541_();
        Vec3 center = owner.m_20182_().m_82549_(forward.m_82490_(3.0D));
        int spawned = 0;
        for (int i = 0; i < members; i++) {
            // Slot 0 stands at the centre, and the other slots split a full circle by members - 1.
            // For a squad of five, slots 1 to 4 sit a quarter turn apart at π/2, π, 3π/2 and 2π, 2
            // blocks out. The max avoids dividing by zero for a lone commander, whose loop only
            // places slot 0.
            double angle = Math.PI * 2.0D * i / Math.max(1, members - 1);
            Vec3 at = i == 0 ? center : center.m_82520_(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
            // Slot 0 is always the leader, and in commander mode it is also the high-rank guard.
            if (spawnMember(level, request, legionId, i == 0, commander && i == 0, at)) {
                spawned++;
            }
        }
        // Members that failed to add are left out of the count and do not fail the group.
        return spawned == 0 ? SpawnResult.FAILED : new SpawnResult(true, spawned, legionId);
    }

    private static boolean spawnMember(ServerLevel level, LegionSpawnRequest request, UUID legionId,
                                       boolean leader, boolean highRank, Vec3 at) {
        // A null create counts as one failed slot and does not stop the rest of the group.
        Skeleton guard = EntityType.f_20524_.m_20615_(level);
        if (guard == null) {
            return false;
        }
        ServerPlayer owner = request.owner();
        CompoundTag data = guard.getPersistentData();
        data.m_128379_("IsKingGuard", true);
        data.m_128379_("NoDrops", true);
        // Owner and legion id are stored as UUID tags, and LegionType stores the type's string id.
        data.m_128362_("OwnerUUID", owner.m_20148_());
        data.m_128362_("fantasyweapons:legion_id", legionId);
        data.m_128359_("LegionType", request.type().id());
        if (leader) {
            data.m_128379_("IsGuardLeader", true);
        }
        if (highRank) {
            data.m_128379_(LegionManager.HIGH_RANK_KEY, true);
            // Only commanders get a visible name, with a lang key chosen by legion type.
            guard.m_6593_(Component.m_237115_("entity.fantasyweapons.legion_commander." + request.type().id()));
        }
        if (request.test()) {
            data.m_128379_(TEST_KEY, true);
        }
        equip(guard, request.type(), highRank);
        // Persistence keeps the guard from despawning when it is far from players.
        guard.m_21530_();
        // Placed with the owner's yaw, so the whole group faces the way the owner looks.
        guard.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, request.owner().m_146908_(), 0.0F);
        // The guard is added last, so join handlers such as LegionLifecycleHandler see every tag
        // already set.
        return level.m_7967_(guard);
    }

    private static void equip(Skeleton guard, LegionType type, boolean highRank) {
        ItemStack weapon = switch (type) {
            // High-rank guards carry their legion's relic weapon. Huguan soldiers carry a bow and
            // the others a sword.
            case JINJUN -> highRank ? new ItemStack(MyMod.BLAZING_SUN.get()) : new ItemStack(Items.f_42383_);
            case YUESHEN -> highRank ? new ItemStack(MyMod.MOON_RITE.get()) : new ItemStack(Items.f_42383_);
            case HUGUAN -> highRank ? new ItemStack(MyMod.SPIRIT_FOX.get()) : new ItemStack(Items.f_42411_);
        };
        guard.m_8061_(EquipmentSlot.MAINHAND, weapon);
        guard.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        guard.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        // A drop chance of zero on every slot keeps the issued gear from dropping when the guard
        // dies.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            guard.m_21409_(slot, 0.0F);
        }
    }
}
