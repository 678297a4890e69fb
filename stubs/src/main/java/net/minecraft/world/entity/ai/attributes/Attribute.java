// Stand-in for Minecraft's Attribute: just what this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double m_22082_() { return defaultValue; }
    public boolean m_22086_() { return syncable; }

    public Attribute m_22084_(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double m_6740_(double value) { return value; }
    public String m_22087_() { return descriptionId; }

    /** Official name, as some mod files call it. */
    public String getDescriptionId() { return m_22087_(); }
}
