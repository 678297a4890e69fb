// Stand-in for Minecraft's EnchantmentHelper: just what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

public class EnchantmentHelper {
    public static int getTagEnchantmentLevel(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.registry(Registries.f_256762_).m_7981_(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation entryId = ResourceLocation.m_135820_(entry.m_128461_("id"));
            if (entryId != null && entryId.equals(id)) {
                return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
            }
        }
        return 0;
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return getTagEnchantmentLevel(enchantment, stack);
    }

    public static float m_44833_(ItemStack stack, MobType type) {
        float bonus = 0.0F;
        int sharpness = m_44843_(Enchantments.f_44977_, stack);
        if (sharpness > 0) {
            bonus += 1.0F + Math.max(0, sharpness - 1) * 0.5F;
        }
        int smite = m_44843_(Enchantments.SMITE, stack);
        if (smite > 0 && type == MobType.f_21641_) {
            bonus += smite * 2.5F;
        }
        int bane = m_44843_(Enchantments.BANE_OF_ARTHROPODS, stack);
        if (bane > 0 && type == MobType.f_21642_) {
            bonus += bane * 2.5F;
        }
        // Impaling adds nothing here; Minecraft adds 2.5 per level against water mobs.
        return bonus;
    }

    public static int m_44914_(LivingEntity entity) {
        return m_44843_(Enchantments.FIRE_ASPECT, entity.m_21205_());
    }

    public static int m_44894_(LivingEntity entity) {
        return m_44843_(Enchantments.KNOCKBACK, entity.m_21205_());
    }

    public static void m_44823_(LivingEntity target, Entity attacker) {
        if (target == null) {
            return;
        }
        // One roll at the highest Thorns level, no armor wear; Minecraft rolls per enchanted piece
        // and wears one by 2.
        int thorns = 0;
        for (ItemStack armor : target.m_6168_()) {
            thorns = Math.max(thorns, m_44843_(Enchantments.THORNS, armor));
        }
        if (thorns > 0 && attacker != null && target.m_217043_().m_188501_() < 0.15F * thorns) {
            int damage = thorns > 10 ? thorns - 10 : 1 + target.m_217043_().m_188503_(4);
            attacker.m_6469_(target.m_269291_().m_269333_(target), damage);
        }
    }

    /**
     * Empty, unlike Minecraft's after-attack effects such as Bane of Arthropods slowness.
     */
    public static void m_44896_(LivingEntity attacker, Entity target) { }
}
