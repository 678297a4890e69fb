// Stand-in for Minecraft's AttributeMap: just what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Map.Entry<Attribute, Double> e : supplier.standInDefaults().entrySet()) {
            // Every supplied attribute gets an instance here with a callback that does nothing,
            // where Minecraft creates instances on first lookup and tracks changed ones.
            AttributeInstance instance = new AttributeInstance(e.getKey(), i -> { });
            instance.m_22100_(e.getValue());
            instances.put(e.getKey(), instance);
        }
    }

    public AttributeInstance m_22146_(Attribute attribute) { return instances.get(attribute); }
    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); }
    public Collection<AttributeInstance> standInInstances() { return instances.values(); }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return instance.m_22135_();
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return instance.m_22115_();
    }

    /** Saves base values and permanent modifiers, keyed by description id. */
    public ListTag m_22180_() {
        // Names are description ids, not registry names as Minecraft saves them.
        ListTag list = new ListTag();
        for (AttributeInstance instance : instances.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Name", instance.m_22099_().m_22087_());
            tag.m_128347_("Base", instance.m_22115_());
            ListTag mods = new ListTag();
            for (AttributeModifier m : instance.standInPermanentModifiers()) mods.add(m.m_22219_());
            tag.m_128365_("Modifiers", mods);
            list.add(tag);
        }
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            for (AttributeInstance instance : instances.values()) {
                if (!instance.m_22099_().m_22087_().equals(tag.m_128461_("Name"))) continue;
                instance.m_22100_(tag.m_128459_("Base"));
                ListTag mods = tag.m_128437_("Modifiers", 10);
                for (int j = 0; j < mods.size(); j++) {
                    AttributeModifier m = AttributeModifier.m_22212_(mods.m_128728_(j));
                    if (m != null) {
                        instance.m_22120_(m.m_22209_());
                        instance.m_22125_(m);
                    }
                }
            }
        }
    }
}
