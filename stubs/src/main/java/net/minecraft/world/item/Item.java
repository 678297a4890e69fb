// Stand-in for Minecraft's Item: just what this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/**
 * Base item holding stack size, durability, rarity and an edible flag taken from Properties, with
 * the durability-bar, rarity and use defaults that stacks call through.
 */
public class Item implements ItemLike {
    public static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    public static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    public static final int MAX_BAR_WIDTH = 13;
    static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    boolean edible;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item m_5456_() { return this; }

    public static Item m_41439_(net.minecraft.world.level.block.Block block) {
        return BY_BLOCK.getOrDefault(block, Items.f_41852_);
    }

    /**
     * Starts eating whenever the item is edible; unlike Minecraft, it never checks whether the
     * player can eat, so a player with a full hunger bar still eats.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { }

    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseTicks) { }

    /**
     * Only shrinks the stack by one outside creative; unlike Minecraft, where eating restores
     * hunger and saturation, no food effect is applied here.
     */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (m_41472_()) {
            boolean creative = entity instanceof Player player && player.m_150110_().f_35937_;
            if (!creative) {
                stack.m_41774_(1);
            }
        }
        return stack;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { }

    public boolean m_41465_() { return maxDamage > 0; }

    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }

    public int m_142158_(ItemStack stack) {
        return Math.round(MAX_BAR_WIDTH - stack.m_41773_() * (float) MAX_BAR_WIDTH / stack.m_41776_());
    }

    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        float h6 = f * 2.0F;
        int r = Math.round((h6 < 1.0F ? 1.0F : 2.0F - h6) * 255.0F);
        int g = Math.round(Math.min(h6, 1.0F) * 255.0F);
        return r << 16 | g << 8;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    public ItemStack m_7968_() { return new ItemStack(this); }

    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.registry(Registries.f_256913_).m_7981_(this);
            if (key == null) {
                return "item.unregistered";
            }
            descriptionId = "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }

    /**
     * Every edible item takes 32 ticks here, while Minecraft gives fast foods 16.
     */
    public int m_8105_(ItemStack stack) { return m_41472_() ? 32 : 0; }

    public boolean m_8120_(ItemStack stack) { return maxStackSize == 1 && m_41465_(); }

    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public int m_41459_() { return maxStackSize; }
    public boolean m_41472_() { return edible; }

    // Forge's IForgeItem
    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public int getDamage(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_("Damage") : 0;
    }

    public void setDamage(ItemStack stack, int damage) {
        stack.m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) { return amount; }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return m_7167_(slot); }

    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_150942_(oldStack, newStack);
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) { }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.registry(Registries.f_256913_).m_7981_(this);
        return key == null ? super.toString() : key.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties m_41487_(int maxStackSize) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41499_(int defaultDamage) {
            return maxDamage == 0 ? m_41503_(defaultDamage) : this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }
    }
}
