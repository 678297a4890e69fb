// Stand-in for Minecraft's AttributeInstance: just what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }

    public void m_22100_(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifiers.values()); }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public boolean m_22109_(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); }

    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        setDirty();
    }

    public void m_22125_(AttributeModifier modifier) {
        m_22118_(modifier);
        permanent.add(modifier);
    }

    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); }

    public void m_22120_(UUID id) {
        AttributeModifier removed = modifiers.remove(id);
        if (removed != null) {
            permanent.remove(removed);
            setDirty();
        }
    }

    /**
     * Also removes a modifier that is not permanent, then returns false; Minecraft leaves such a
     * modifier in place.
     */
    public boolean m_22127_(UUID id) {
        AttributeModifier removed = modifiers.remove(id);
        if (removed != null && permanent.remove(removed)) {
            setDirty();
            return true;
        }
        if (removed != null) setDirty();
        return false;
    }

    public void m_22132_() {
        modifiers.clear();
        permanent.clear();
        setDirty();
    }

    /** Modifiers that survive saving (the permanent ones). */
    public Set<AttributeModifier> standInPermanentModifiers() { return permanent; }

    public double m_22135_() {
        if (dirty) {
            cachedValue = calculate();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculate() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + m.m_22218_();
        return attribute.m_6740_(value);
    }

    private void setDirty() {
        dirty = true;
        if (onDirty != null) onDirty.accept(this);
    }

    // Official names, as victory/VictoryCombatHandler calls them.
    public void addTransientModifier(AttributeModifier modifier) { m_22118_(modifier); }
    public void removeModifier(UUID id) { m_22120_(id); }
    public AttributeModifier getModifier(UUID id) { return m_22111_(id); }
}
