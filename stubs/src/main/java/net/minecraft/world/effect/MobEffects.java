// Stand-in for Minecraft's MobEffects: just what this mod calls.
package net.minecraft.world.effect;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class MobEffects {
    private static final Map<ResourceLocation, MobEffect> VANILLA = new HashMap<>();

    public static final MobEffect f_19596_ = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 3402751)
            .m_19472_(Attributes.f_22279_, uuid("speed"), 0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 9154528)
            .m_19472_(Attributes.f_22279_, uuid("slowness"), -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19599_ = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 4866583)
            .m_19472_(Attributes.f_22283_, uuid("mining_fatigue"), -0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 16762624)
            .m_19472_(Attributes.f_22281_, uuid("strength"), 3.0D, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19603_ = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 16646020));
    public static final MobEffect f_19604_ = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 5578058));
    public static final MobEffect f_19605_ = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 13458603) {
        @Override public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        }
        @Override public boolean m_6584_(int duration, int amplifier) { return every(50, duration, amplifier); }
    });
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 9520880));
    public static final MobEffect f_19607_ = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 16750848));
    public static final MobEffect f_19609_ = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 16185078));
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 2039587));
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 12779366));
    public static final MobEffect f_19612_ = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 5797459) {
        @Override public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity instanceof Player player) player.m_36399_(0.005F * (amplifier + 1));
        }
        @Override public boolean m_6584_(int duration, int amplifier) { return true; }
    });
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 4738376)
            .m_19472_(Attributes.f_22281_, uuid("weakness"), -4.0D, AttributeModifier.Operation.ADDITION));
    public static final MobEffect f_19614_ = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 8889187) {
        @Override public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        }
        @Override public boolean m_6584_(int duration, int amplifier) { return every(25, duration, amplifier); }
    });
    public static final MobEffect f_19615_ = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 7561558) {
        @Override public void m_6742_(LivingEntity entity, int amplifier) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        }
        @Override public boolean m_6584_(int duration, int amplifier) { return every(40, duration, amplifier); }
    });
    public static final MobEffect f_19617_ = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 2445989) {
        @Override public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
            entity.m_7911_(entity.m_6103_() - (float) (4 * (amplifier + 1)));
            super.m_6386_(entity, attributes, amplifier);
        }
        @Override public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
            entity.m_7911_(entity.m_6103_() + (float) (4 * (amplifier + 1)));
            super.m_6385_(entity, attributes, amplifier);
        }
    });
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 9740385));
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 13565951));
    public static final MobEffect f_19590_ = register("unluck", new MobEffect(MobEffectCategory.HARMFUL, 12624973)
            .m_19472_(Attributes.f_22286_, uuid("unluck"), -1.0D, AttributeModifier.Operation.ADDITION));
    /**
     * The game gives darkness a factor-data factory for its fade, and none is set here.
     */
    public static final MobEffect f_216964_ = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 2696993));

    /** Official name, as victory/VictoryCombatHandler calls it. */
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;

    private static boolean every(int base, int duration, int amplifier) {
        int k = base >> amplifier;
        return k <= 0 || duration % k == 0;
    }

    private static String uuid(String name) {
        // Modifier UUIDs here are hashes of the effect name, not the fixed UUIDs the game
        // hard-codes for each effect, so they will not match modifiers the game saved.
        return UUID.nameUUIDFromBytes(("minecraft:effect." + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static MobEffect register(String name, MobEffect effect) {
        ResourceLocation id = new ResourceLocation(name);
        effect.standInVanillaId = id;
        VANILLA.put(id, effect);
        return effect;
    }

    static MobEffect standInVanilla(ResourceLocation id) { return VANILLA.get(id); }
}
