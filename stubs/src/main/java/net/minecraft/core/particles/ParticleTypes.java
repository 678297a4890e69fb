// Stand-in for Minecraft's ParticleTypes: just what this mod calls.
package net.minecraft.core.particles;

/**
 * Each type here is a bare object that is never put in a registry and has no id or codec, unlike
 * Minecraft, where every entry is registered under its name; these types can be told apart only by
 * identity.
 */
public class ParticleTypes {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false); // FLAME
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false); // END_ROD
    public static final SimpleParticleType f_123797_ = new SimpleParticleType(false); // CRIT
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false); // CLOUD
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false); // CAMPFIRE_COSY_SMOKE
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false); // FLASH
    public static final SimpleParticleType f_175834_ = new SimpleParticleType(false); // SMALL_FLAME
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false); // BLOCK
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false); // LAVA
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false); // POOF
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false); // EXPLOSION
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false); // EXPLOSION_EMITTER
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false); // SMOKE
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false); // LARGE_SMOKE
    public static final SimpleParticleType f_175827_ = new SimpleParticleType(false); // GLOW
    public static final SimpleParticleType f_123766_ = new SimpleParticleType(false); // SWEEP_ATTACK
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(false); // SOUL_FIRE_FLAME
    public static final SimpleParticleType f_276452_ = new SimpleParticleType(false); // CHERRY_LEAVES
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false); // ELECTRIC_SPARK
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false); // REVERSE_PORTAL
    public static final SimpleParticleType f_123771_ = new SimpleParticleType(false); // WITCH
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false); // ENCHANT
    public static final SimpleParticleType f_123808_ = new SimpleParticleType(false); // ENCHANTED_HIT
    public static final SimpleParticleType f_123750_ = new SimpleParticleType(false); // HEART
    public static final SimpleParticleType f_235898_ = new SimpleParticleType(false); // SCULK_SOUL
    public static final SimpleParticleType f_175829_ = new SimpleParticleType(false); // WAX_OFF
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(false); // ASH
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(false); // PORTAL
    public static final SimpleParticleType f_123751_ = new SimpleParticleType(false); // INSTANT_EFFECT
    public static final SimpleParticleType f_123746_ = new SimpleParticleType(false); // SOUL
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(false); // WAX_ON
    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false); // SNOWFLAKE
    public static final SimpleParticleType f_123790_ = new SimpleParticleType(false); // WHITE_ASH
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(false); // TOTEM_OF_UNDYING
    public static final SimpleParticleType f_123765_ = new SimpleParticleType(false); // SQUID_INK
    public static final SimpleParticleType f_123758_ = new SimpleParticleType(false); // NOTE
}
