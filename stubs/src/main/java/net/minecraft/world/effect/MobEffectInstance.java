// Stand-in for Minecraft's MobEffectInstance: just what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /** Takes the stronger or longer of the two, as the game does; true when anything changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // Unlike the game, a weaker or shorter effect that gets replaced is not kept as a hidden
        // effect to resume later, because this stub keeps no hidden effect.
        if (effect != other.effect) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }
    public boolean m_267633_(int ticks) { return !m_267577_() && duration <= ticks; }
    public String m_19576_() { return effect.m_19481_(); }

    /** One tick: applies the effect when due and counts down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        // onUpdate is never run here. The game runs it when a hidden effect takes over, and this
        // stub has no hidden effects.
        if (m_267577_() || duration > 0) {
            if (effect.m_6584_(m_267577_() ? entity.f_19797_ : duration, amplifier)) m_19550_(entity);
            if (!m_267577_()) --duration;
        }
        return m_267577_() || duration > 0;
    }

    public void m_19550_(LivingEntity entity) {
        if (m_267577_() || duration > 0) effect.m_6742_(entity, amplifier);
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        // Only the forge:id string is written here. The game also saves a numeric Id byte, any
        // hidden effect and factor data.
        ResourceLocation id = effect.standInId();
        if (id != null) tag.m_128359_("forge:id", id.toString());
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        // Only forge:id is read, so a tag that carries just the game's numeric Id loads as null
        // here.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        MobEffect effect = id == null ? null : MobEffect.standInById(id);
        if (effect == null) return null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(tag.m_128445_("Amplifier"), 0),
                tag.m_128471_("Ambient"), visible, tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        return Integer.compare(other.amplifier, amplifier) != 0 ? Integer.compare(other.amplifier, amplifier) : Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MobEffectInstance i && duration == i.duration && amplifier == i.amplifier
                && ambient == i.ambient && effect.equals(i.effect);
    }

    @Override
    public int hashCode() { return 31 * (31 * effect.hashCode() + duration) + amplifier; }

    @Override
    public String toString() { return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + duration; }

    // Official names, as victory/VictoryCombatHandler calls them.
    public int getAmplifier() { return m_19564_(); }
    public int getDuration() { return m_19557_(); }
    public boolean isAmbient() { return m_19571_(); }
    public boolean isVisible() { return m_19572_(); }
    public boolean showIcon() { return m_19575_(); }
}
