// Stand-in for Minecraft's EnchantedBookItem: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/**
 * Keeps a book's enchantments in its StoredEnchantments list and raises the level of one that is
 * already there; unlike Minecraft, which writes levels as shorts, this stub writes ints.
 */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public boolean m_8120_(ItemStack stack) { return false; }

    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag stored = m_41163_(stack);
        ResourceLocation id = BuiltInRegistries.registry(Registries.f_256762_).m_7981_(instance.f_44947_);
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.m_128728_(i);
            if (new ResourceLocation(entry.m_128461_("id")).equals(id)) {
                if (entry.m_128451_("lvl") < instance.f_44948_) {
                    entry.m_128405_("lvl", instance.f_44948_);
                }
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128405_("lvl", instance.f_44948_);
        stored.add(entry);
        stack.m_41784_().m_128365_("StoredEnchantments", stored);
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.f_42690_);
        m_41153_(book, instance);
        return book;
    }
}
