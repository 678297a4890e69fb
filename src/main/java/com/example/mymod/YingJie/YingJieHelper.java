package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Dao body layers on the Ying Jie stack and the Yuhua (attunement 1 of an ascended wielder)
 * multipliers. Layers live in the stack tag {@code mymod:dao_body_layers}.
 */
public final class YingJieHelper {
    public static final String DAO_LAYERS_KEY = "mymod:dao_body_layers";
    private static final int BASE_CAPACITY = 5;
    /** The HUD draws a ring of 10 once ascended. */
    private static final int ASCENDED_CAPACITY = 10;

    private YingJieHelper() {
    }

    /** Read on both sides; a stack without the tag has 0 layers. */
    public static int getDaoBodyLayers(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing key reads as 0, and a negative stored count is also treated as 0.
        return tag == null ? 0 : Math.max(0, tag.m_128451_(DAO_LAYERS_KEY));
    }

    public static int getDaoCapacity(Player player) {
        // Only a ServerPlayer can be checked, so on the client every player gets the base capacity
        // of 5, even when ascended.
        return player instanceof ServerPlayer serverPlayer && YingJieAscension.isAscended(serverPlayer)
                ? ASCENDED_CAPACITY : BASE_CAPACITY;
    }

    /** Adds up to the capacity; layers already above it (capacity lost) are kept, not cut. */
    public static void addDaoBodyLayers(ItemStack stack, int amount, Player player) {
        int current = getDaoBodyLayers(stack);
        int capacity = getDaoCapacity(player);
        // Zero or negative amounts change nothing. A stack already at or over capacity is left as
        // it is: 7 layers with capacity 5 stays at 7.
        if (amount <= 0 || current >= capacity) {
            return;
        }
        // The result is clamped to capacity. For example, 3 layers plus 4 with capacity 5 gives 5.
        stack.m_41784_().m_128405_(DAO_LAYERS_KEY, Math.min(capacity, current + amount));
    }

    public static void consumeDaoBodyLayers(ItemStack stack, int amount) {
        // A negative amount counts as 0, and the count never drops below 0: 2 layers minus 5
        // leaves 0.
        stack.m_41784_().m_128405_(DAO_LAYERS_KEY, Math.max(0, getDaoBodyLayers(stack) - Math.max(0, amount)));
    }

    /** The global recovery rate: 1.0 is one layer per 144 ticks. */
    public static float getRecoveryRate(Player player) {
        return 1.0F;
    }

    public static float getYuhuaRecoveryMultiplier(Player player) {
        return hasYuhua(player) ? 1.5F : 1.0F;
    }

    public static float getYuhuaDamageMultiplier(Player player) {
        return hasYuhua(player) ? 1.25F : 1.0F;
    }

    /** A factor on damage taken, under 1 with Yuhua. */
    public static float getYuhuaDamageReductionMultiplier(Player player) {
        return hasYuhua(player) ? 0.8F : 1.0F;
    }

    public static boolean hasYingJieInInventory(Player player) {
        return !YingJieAscension.inventoryStack(player).m_41619_();
    }

    /**
     * This is false for any non-server player, so all three Yuhua multipliers are 1.0 on the
     * client.
     */
    private static boolean hasYuhua(Player player) {
        return player instanceof ServerPlayer serverPlayer && YingJieAscension.hasAttunement(serverPlayer, 1);
    }
}
