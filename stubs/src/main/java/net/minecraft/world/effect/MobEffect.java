// Stand-in for Minecraft's MobEffect: just what this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    @Nullable private String descriptionId;
    @Nullable ResourceLocation standInVanillaId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** The effect's id: minecraft's own effects know theirs, the mod's come from the Forge registry. */
    @Nullable
    public ResourceLocation standInId() {
        return standInVanillaId != null ? standInVanillaId : ForgeRegistries.MOB_EFFECTS.getKey(this);
    }

    @Nullable
    public static MobEffect standInById(ResourceLocation id) {
        MobEffect vanilla = MobEffects.standInVanilla(id);
        return vanilla != null ? vanilla : ForgeRegistries.MOB_EFFECTS.getValue(id);
    }

    /**
     * Empty here; Minecraft's base class itself applies regeneration, poison, wither, hunger,
     * saturation, heal and harm.
     */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    public void m_19461_(@Nullable net.minecraft.world.entity.Entity source, @Nullable net.minecraft.world.entity.Entity indirect,
                         LivingEntity entity, int amplifier, double health) {
        // Always delegates; Minecraft scales instant heal and harm by the health argument, ignored
        // here.
        m_6742_(entity, amplifier);
    }

    /**
     * Always false; Minecraft ticks regeneration, poison and wither at amplifier-based intervals,
     * hunger every tick.
     */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    public boolean m_8093_() { return false; }

    public String m_19481_() {
        if (descriptionId == null) descriptionId = Util.m_137492_("effect", standInId());
        return descriptionId;
    }

    public Component m_19482_() { return Component.m_237115_(m_19481_()); }
    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance != null) instance.m_22130_(e.getValue());
        }
    }

    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance == null) continue;
            AttributeModifier m = e.getValue();
            instance.m_22130_(m);
            instance.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier,
                    m_7048_(amplifier, m), m.m_22217_()));
        }
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_() * (amplifier + 1); }
}
