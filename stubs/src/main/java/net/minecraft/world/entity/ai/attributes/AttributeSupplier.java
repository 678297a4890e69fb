// Stand-in for Minecraft's AttributeSupplier: just what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> defaults;

    public AttributeSupplier(Map<Attribute, Double> defaults) { this.defaults = Map.copyOf(defaults); }

    public Map<Attribute, Double> standInDefaults() { return defaults; }
    public boolean m_22258_(Attribute attribute) { return defaults.containsKey(attribute); }

    public double m_22245_(Attribute attribute) {
        Double value = defaults.get(attribute);
        // The game's message names the attribute by its registry key, not by its description id.
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return value;
    }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier from) { values.putAll(from.defaults); }

        public Builder m_22266_(Attribute attribute) { return m_22268_(attribute, attribute.m_22082_()); }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        /** Official names, as some mod files call them. */
        public Builder add(Attribute attribute, double value) { return m_22268_(attribute, value); }
        public Builder add(Attribute attribute) { return m_22266_(attribute); }
        public AttributeSupplier build() { return m_22265_(); }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
