// Stand-in for Minecraft's ItemStack: just what this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.util.Objects;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.extensions.IForgeItemStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

/**
 * Pairs an item with a count and an optional NBT tag, copying the tag on load, copy and save, and
 * routes use, damage, naming and rarity through the item; most plainly named methods just call
 * their mapped twins.
 */
public final class ItemStack implements IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    public static final ItemStack EMPTY = f_41583_;

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(@Nullable ItemLike item, int count, @Nullable CompoundTag tag) {
        this(item, count);
        this.tag = tag == null ? null : tag.m_6426_();
    }

    public static ItemStack m_41712_(CompoundTag nbt) {
        Item item = BuiltInRegistries.registry(Registries.f_256913_).m_7745_(new ResourceLocation(nbt.m_128461_("id")));
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", 10)) {
            stack.tag = nbt.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public static ItemStack of(CompoundTag nbt) { return m_41712_(nbt); }

    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation key = BuiltInRegistries.registry(Registries.f_256913_).m_7981_(m_41720_());
        nbt.m_128359_("id", key == null ? "minecraft:air" : key.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) {
            nbt.m_128365_("tag", tag.m_6426_());
        }
        return nbt;
    }

    public CompoundTag save(CompoundTag nbt) { return m_41739_(nbt); }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() { return m_41619_(); }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public Item getItem() { return m_41720_(); }

    public int m_41613_() { return m_41619_() ? 0 : count; }
    public int getCount() { return m_41613_(); }
    public void m_41764_(int count) { this.count = count; }
    public void setCount(int count) { m_41764_(count); }
    public void m_41769_(int amount) { m_41764_(count + amount); }
    public void grow(int amount) { m_41769_(amount); }
    public void m_41774_(int amount) { m_41769_(-amount); }
    public void shrink(int amount) { m_41774_(amount); }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    public ItemStack copy() { return m_41777_(); }

    public boolean m_150930_(Item other) { return m_41720_() == other; }
    public boolean is(Item other) { return m_150930_(other); }

    public boolean m_204117_(TagKey<Item> key) {
        return TagLoader.contains(key, BuiltInRegistries.registry(Registries.f_256913_).m_7981_(m_41720_()));
    }

    public boolean is(TagKey<Item> key) { return m_204117_(key); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && Objects.equals(a.tag, b.tag);
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) { return m_150942_(a, b); }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a.m_41619_() && b.m_41619_() || a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public boolean hasTag() { return m_41782_(); }

    @Nullable
    public CompoundTag m_41783_() { return tag; }
    @Nullable
    public CompoundTag getTag() { return m_41783_(); }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public CompoundTag getOrCreateTag() { return m_41784_(); }

    public void m_41751_(@Nullable CompoundTag tag) { this.tag = tag; }
    public void setTag(@Nullable CompoundTag tag) { m_41751_(tag); }

    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        if (!m_41784_().m_128425_(key, 10)) {
            tag.m_128365_(key, new CompoundTag());
        }
        return tag.m_128469_(key);
    }

    public int m_41741_() { return m_41720_().m_41459_(); }
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }

    public int m_41776_() { return m_41720_().getMaxDamage(this); }
    public int m_41773_() { return m_41720_().getDamage(this); }
    public void m_41721_(int damage) { m_41720_().setDamage(this, damage); }

    public boolean m_41763_() {
        return !m_41619_() && m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    /**
     * Adds the full amount every time; unlike Minecraft, Unbreaking never cancels any of it and no
     * durability advancement trigger fires for server players.
     */
    public boolean m_220157_(int amount, net.minecraft.util.RandomSource random, @Nullable Player player) {
        if (!m_41763_()) {
            return false;
        }
        int damage = m_41773_() + amount;
        m_41721_(damage);
        return damage >= m_41776_();
    }

    /**
     * Unlike Minecraft, a player who breaks the item is not awarded the item-broken statistic.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_ || entity instanceof Player player && player.m_150110_().f_35937_ || !m_41763_()) {
            return;
        }
        amount = m_41720_().damageItem(this, amount, entity, onBroken);
        if (m_220157_(amount, entity.m_217043_(), entity instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null)) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    /** The stack's own "AttributeModifiers" list where it has one (an empty list grants nothing), else the item's. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // Unlike Minecraft with Forge, modifiers whose UUID halves are zero are kept, and no
        // attribute-modifier event is fired, so other mods cannot change the result.
        if (tag == null || !tag.m_128425_("AttributeModifiers", 9)) {
            return m_41720_().getAttributeModifiers(slot, this);
        }
        Multimap<Attribute, AttributeModifier> modifiers = com.google.common.collect.HashMultimap.create();
        ListTag list = tag.m_128437_("AttributeModifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Attribute attribute = net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_(entry.m_128461_("AttributeName")));
            if (attribute != null && (!entry.m_128441_("Slot") || entry.m_128461_("Slot").equals(slot.m_20751_()))) {
                modifiers.put(attribute, AttributeModifier.m_22212_(entry));
            }
        }
        return modifiers;
    }

    public Component m_41786_() { return m_41720_().m_7626_(this); }

    public Component getHoverName() { return m_41786_(); }

    public Rarity m_41791_() { return m_41720_().m_41460_(this); }
    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", 9) && !m_41785_().isEmpty(); }

    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    /**
     * Writes the level as an int, where Minecraft stores enchantment levels as shorts.
     */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_("Enchantments", 9)) {
            root.m_128365_("Enchantments", new ListTag());
        }
        ListTag list = root.m_128437_("Enchantments", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(BuiltInRegistries.registry(Registries.f_256762_).m_7981_(enchantment)));
        entry.m_128405_("lvl", level);
        list.add(entry);
        root.m_128365_("Enchantments", list);
    }

    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
    public int m_41779_() { return m_41720_().m_8105_(this); }
    public boolean m_41614_() { return m_41720_().m_41472_(); }

    public boolean m_41781_() { return m_41720_() instanceof CrossbowItem; }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return net.minecraft.world.item.enchantment.EnchantmentHelper.getTagEnchantmentLevel(enchantment, this);
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public InteractionResult m_41661_(UseOnContext context) { return m_41720_().m_6225_(context); }

    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }

    public void m_41674_(Level level, LivingEntity entity, int timeLeft) { m_41720_().m_5551_(this, level, entity, timeLeft); }

    public void m_41731_(Level level, LivingEntity entity, int remainingUseTicks) { m_41720_().m_5929_(level, entity, this, remainingUseTicks); }

    /**
     * Unlike Minecraft, there is no pickup pop-time countdown here.
     */
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (!m_41619_()) {
            m_41720_().m_6883_(this, level, entity, slot, selected);
        }
    }

    /**
     * Unlike Minecraft, a successful hit never awards the player the item-used statistic.
     */
    public void m_41640_(LivingEntity target, Player attacker) { m_41720_().m_7579_(this, target, attacker); }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
