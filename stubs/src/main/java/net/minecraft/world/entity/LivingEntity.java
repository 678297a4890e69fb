// Stand-in for Minecraft's LivingEntity: just what this mod calls.
package net.minecraft.world.entity;

import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected float f_20898_;
    protected boolean f_20890_;
    public int f_20919_;
    public int f_20916_;
    public int f_20917_;
    public int f_20913_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    protected boolean f_20899_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    @Nullable protected Player f_20888_;
    protected int f_20889_;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private float speed;
    private boolean fallFlying;
    protected int f_20891_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // With no registered supplier, this stub builds one from the class's own builder;
        // Minecraft has no such fallback.
        if (supplier == null) {
            supplier = (this instanceof Player ? Player.m_36340_() : this instanceof Monster ? Monster.m_33035_()
                    : this instanceof Mob ? Mob.m_21552_() : m_21183_()).m_22265_();
        }
        this.attributes = new AttributeMap(supplier);
        this.health = (float) attributes.m_22181_(Attributes.f_22276_);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
        m_274367_(0.6F);
    }

    public static AttributeSupplier.Builder m_21183_() {
        AttributeSupplier.Builder builder = AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
        if (ForgeMod.ENTITY_GRAVITY.isPresent()) builder.m_22266_(ForgeMod.ENTITY_GRAVITY.get());
        return builder;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    // ---- attributes and health

    public AttributeMap m_21204_() { return attributes; }
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); }
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0.0F, m_21233_()); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float m_6103_() { return absorptionAmount; }
    public void m_7911_(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public int m_21230_() { return Mth.m_14107_(m_21133_(Attributes.f_22284_)); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    public void m_5634_(float amount) {
        amount = ForgeHooks.onLivingHeal(this, amount);
        if (amount <= 0.0F) return;
        float current = m_21223_();
        if (current > 0.0F) m_21153_(current + amount);
    }

    public MobType m_6336_() { return MobType.f_21640_; }
    public float m_6134_() { return 1.0F; }
    @Override public RandomSource m_217043_() { return f_19796_; }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }

    // ---- the hurt path, in Forge's order

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        standInSyncFields();
        try {
            return standInHurt(source, amount);
        } finally {
            standInSyncFields();
        }
    }

    private boolean standInHurt(DamageSource source, float amount) {
        if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().m_5776_()) return false;
        if (m_21224_()) return false;
        if (source.m_269533_(standInTag("is_fire")) && m_21023_(MobEffects.f_19607_)) return false;
        this.f_20891_ = 0;
        boolean blocked = false;
        if (amount > 0.0F && m_21275_(source)) {
            ShieldBlockEvent event = ForgeHooks.onShieldBlock(this, source, amount);
            if (!event.isCanceled()) {
                if (event.shieldTakesDamage()) m_7909_(amount);
                amount -= event.getBlockedDamage();
                if (!source.m_269533_(standInTag("is_projectile")) && source.m_7640_() instanceof LivingEntity attacker) {
                    m_6728_(attacker);
                }
                blocked = amount <= 0.0F;
            }
        }
        f_267362_.m_267771_(1.5F);
        boolean fresh = true;
        if (f_19802_ > 10 && !source.m_269533_(standInTag("bypasses_cooldown"))) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            this.f_20898_ = amount;
            fresh = false;
        } else {
            this.f_20898_ = amount;
            this.f_19802_ = 20;
            m_6475_(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.m_269533_(standInTag("no_anger"))) m_6703_(living);
            if (attacker instanceof Player player) {
                this.f_20889_ = 100;
                this.f_20888_ = player;
            }
        }
        if (fresh) {
            if (!blocked) m_5834_();
            Entity direct = source.m_7640_();
            if (direct != null && !source.m_269533_(standInTag("no_knockback"))) {
                double dx = direct.m_20185_() - m_20185_();
                double dz = direct.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4D) {
                    dx = (Math.random() - Math.random()) * 0.01D;
                    dz = (Math.random() - Math.random()) * 0.01D;
                }
                m_147240_(0.4D, dx, dz);
            }
        }
        // This stub dies with no Totem of Undying check, while Minecraft checks for a totem before
        // calling die.
        if (m_21224_()) m_6667_(source);
        boolean hurt = !blocked || amount > 0.0F;
        if (hurt) {
            this.lastDamageSource = source;
            this.lastDamageStamp = m_9236_().m_46467_();
        }
        return hurt;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        amount = ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0.0F) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        afterAbsorption = ForgeHooks.onLivingDamage(this, source, afterAbsorption);
        // No combat-tracker entry is recorded here; Minecraft records one before setting the new
        // health.
        if (afterAbsorption != 0.0F) {
            if (this instanceof Player player) player.m_36399_(source.m_19377_());
            m_21153_(m_21223_() - afterAbsorption);
            m_7911_(m_6103_() - afterAbsorption);
        }
    }

    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(standInTag("bypasses_armor"))) return amount;
        m_6472_(source, amount);
        float armor = (float) m_21230_();
        float toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float effective = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - effective / 25.0F);
    }

    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(standInTag("bypasses_effects"))) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(standInTag("bypasses_resistance"))) {
            int k = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (float) (25 - k) / 25.0F, 0.0F);
        }
        // Protection enchantments are not applied here; Minecraft's version also lowers the damage
        // by the worn armor's protection enchantment total.
        return amount;
    }

    protected void m_6472_(DamageSource source, float amount) {
    }

    protected void m_7909_(float amount) {
    }

    protected void m_6728_(LivingEntity attacker) { attacker.m_6731_(this); }

    /**
     * This pushes the attacker away from the blocker; Minecraft's version applies the 0.5
     * knockback to the blocker instead.
     */
    protected void m_6731_(LivingEntity blocker) { m_147240_(0.5D, blocker.m_20185_() - m_20185_(), blocker.m_20189_() - m_20189_()); }

    public boolean m_21275_(DamageSource source) {
        Entity direct = source.m_7640_();
        // This stub needs a direct entity and does not exclude piercing arrows; Minecraft also
        // blocks sources that have no direct entity, but never blocks an arrow with piercing.
        if (!m_21254_() || direct == null || source.m_269533_(standInTag("bypasses_shield"))) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 view = m_20252_(1.0F);
        Vec3 toSource = from.m_82546_(m_20182_()).m_82541_();
        toSource = new Vec3(toSource.f_82479_, 0.0D, toSource.f_82481_);
        return toSource.m_82526_(view) > 0.0D;
    }

    public boolean m_21254_() {
        if (m_6117_() && !f_20935_.m_41619_()) {
            return f_20935_.m_41780_() == UseAnim.BLOCK && f_20935_.m_41779_() - f_20936_ >= 5;
        }
        return false;
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0D - m_21133_(Attributes.f_22278_));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength > 0.0D) {
            this.f_19812_ = true;
            Vec3 motion = m_20184_();
            Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
            m_20334_(motion.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                    motion.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        float[] result = ForgeHooks.onLivingFall(this, fallDistance, multiplier);
        if (result == null) return false;
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduction = jump == null ? 0.0F : (float) (jump.m_19564_() + 1);
        int damage = Mth.m_14167_((result[0] - 3.0F - reduction) * result[1]);
        if (damage > 0) {
            m_6469_(source, (float) damage);
            return true;
        }
        return false;
    }

    public void m_6667_(DamageSource source) {
        if (ForgeHooks.onLivingDeath(this, source)) return;
        if (m_213877_() || f_20890_) return;
        // The kill credit gets no score here; Minecraft awards it the kill score and may place a
        // wither rose.
        LivingEntity credit = m_21232_();
        this.f_20890_ = true;
        if (m_9236_() instanceof ServerLevel) {
            Entity killer = source.m_7639_();
            if (killer == null || killer.m_5837_((ServerLevel) m_9236_(), this)) m_6668_(source);
        }
        m_20124_(Pose.DYING);
    }

    protected void m_6668_(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        this.standInDrops = drops;
        boolean recentlyHit = f_20889_ > 0;
        // Looting is always 0 here, the doMobLoot game rule is not checked and no loot table is
        // rolled; Minecraft does all three before the custom drops.
        if (m_6125_()) m_7472_(source, 0, recentlyHit);
        m_5907_();
        m_21226_();
        this.standInDrops = null;
        if (!ForgeHooks.onLivingDrops(this, source, drops, 0, recentlyHit)) drops.forEach(e -> m_9236_().m_7967_(e));
    }

    @Nullable private List<ItemEntity> standInDrops;

    /** Drops an item at the entity's feet (caught for LivingDropsEvent while dying). */
    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || m_9236_().m_5776_()) return null;
        // No pickup delay is set on the new item, unlike Minecraft, which gives it the default
        // delay.
        return standInSpawnDrop(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
    }

    /** Puts a dropped item in the level, or in the death-drop list while dying (Forge's captureDrops). */
    protected ItemEntity standInSpawnDrop(ItemEntity item) {
        if (standInDrops != null) standInDrops.add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void m_5907_() {
    }

    protected void m_21226_() {
        // This stub drops xp only for a remembered player and ignores the doMobLoot rule;
        // Minecraft also checks that rule and lets some entities always drop xp.
        if (m_9236_() instanceof ServerLevel level && m_6149_() && f_20888_ != null) {
            int xp = ForgeHooks.getExperienceDrop(this, f_20888_, m_213860_());
            if (xp > 0) ExperienceOrb.m_147082_(level, m_20182_(), xp);
        }
    }

    public int m_213860_() { return 0; }
    public boolean m_6149_() { return !m_6162_(); }
    protected boolean m_6125_() { return !m_6162_(); }
    public boolean m_6162_() { return false; }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    @Override
    protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }

    protected void m_6153_() {
        ++this.f_20919_;
        if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_() && !(this instanceof Player)) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }

    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }

    public void m_21335_(Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = f_19797_;
    }

    @Nullable public DamageSource m_21225_() {
        if (m_9236_().m_46467_() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    @Nullable
    public LivingEntity m_21232_() {
        // This stub skips the combat tracker's killer, which Minecraft returns first when there is
        // one.
        if (f_20888_ != null) return f_20888_;
        return lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        // Difficulty is ignored here; Minecraft refuses player targets on Peaceful.
        return !(target instanceof Player player && (player.m_5833_() || player.m_7500_())) && target.m_6084_();
    }

    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_().worldStandIn() != m_9236_().worldStandIn()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_()
                == HitResult.Type.MISS;
    }

    // ---- effects

    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        if (m_6336_() == MobType.f_21641_) {
            MobEffect effect = instance.m_19544_();
            return effect != MobEffects.f_19605_ && effect != MobEffects.f_19614_;
        }
        return true;
    }

    public final boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            m_142540_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public void m_147215_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return;
        MobEffectInstance old = activeEffects.put(instance.m_19544_(), instance);
        if (old == null) m_142540_(instance, source);
        else m_141973_(instance, true, source);
    }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    @Nullable
    public MobEffectInstance m_6234_(@Nullable MobEffect effect) { return activeEffects.remove(effect); }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = m_6234_(effect);
        if (removed == null) return false;
        m_7285_(removed);
        return true;
    }

    public boolean m_21219_() {
        if (m_9236_().m_5776_()) return false;
        boolean any = false;
        for (MobEffect effect : List.copyOf(activeEffects.keySet())) {
            if (m_21195_(effect)) any = true;
        }
        return any;
    }

    protected void m_142540_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
        standInUpdateInvisibility();
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply && !m_9236_().m_5776_()) {
            MobEffect effect = instance.m_19544_();
            effect.m_6386_(this, m_21204_(), instance.m_19564_());
            effect.m_6385_(this, m_21204_(), instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6386_(this, m_21204_(), instance.m_19564_());
        standInUpdateInvisibility();
    }

    private void standInUpdateInvisibility() { m_6842_(activeEffects.containsKey(MobEffects.f_19609_)); }

    protected void m_21217_() {
        Iterator<MobEffect> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            if (!instance.m_19552_(this, () -> m_141973_(instance, true, null))) {
                if (!m_9236_().m_5776_()) {
                    MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
                    if (activeEffects.get(effect) == instance) {
                        activeEffects.remove(effect);
                        m_7285_(instance);
                    }
                }
            }
        }
    }

    // ---- equipment and hands

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, Objects.requireNonNull(stack)); }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    @Override
    public Iterable<ItemStack> m_6167_() { return List.of(m_21205_(), m_21206_()); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean m_21055_(net.minecraft.world.item.Item item) {
        return m_21205_().m_150930_(item) || m_21206_().m_150930_(item);
    }

    /**
     * Both are empty here; Minecraft's versions send the item-break event to nearby clients.
     */
    public void m_21190_(InteractionHand hand) { }
    public void m_21166_(EquipmentSlot slot) { }

    /** Compares each slot with last tick's; posts LivingEquipmentChangeEvent and moves the item attribute modifiers. */
    private void m_21319_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.get(slot);
            ItemStack now = m_6844_(slot);
            if (sameStack(before, now)) continue;
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
            if (!before.m_41619_()) {
                Multimap<Attribute, AttributeModifier> old = before.m_41638_(slot);
                old.forEach((attribute, modifier) -> {
                    AttributeInstance instance = m_21051_(attribute);
                    if (instance != null) instance.m_22130_(modifier);
                });
            }
            if (!now.m_41619_()) {
                now.m_41638_(slot).forEach((attribute, modifier) -> {
                    AttributeInstance instance = m_21051_(attribute);
                    if (instance != null) {
                        instance.m_22120_(modifier.m_22209_());
                        instance.m_22118_(modifier);
                    }
                });
            }
            lastEquipment.put(slot, now.m_41619_() ? ItemStack.f_41583_ : now.m_41777_());
        }
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() == b.m_41619_();
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    // ---- using items

    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    public ItemStack m_21211_() { return f_20935_; }
    public int m_21212_() { return f_20936_; }
    public int m_21252_() { return m_6117_() ? f_20935_.m_41779_() - f_20936_ : 0; }
    public InteractionHand m_7655_() { return standInUseHand; }

    private InteractionHand standInUseHand = InteractionHand.MAIN_HAND;

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        int duration = ForgeEventFactory.onItemUseStart(this, stack, stack.m_41779_());
        if (duration <= 0) return;
        this.f_20935_ = stack;
        this.f_20936_ = duration;
        this.standInUseHand = hand;
    }

    protected void m_21329_() {
        if (!m_6117_()) return;
        ItemStack inHand = m_21120_(m_7655_());
        if (inHand.m_41619_() || inHand.m_41720_() != f_20935_.m_41720_()) {
            m_5810_();
            return;
        }
        this.f_20935_ = inHand;
        this.f_20936_ = ForgeEventFactory.onItemUseTick(this, f_20935_, f_20936_);
        if (f_20936_ > 0) f_20935_.m_41731_(m_9236_(), this, f_20936_);
        if (--this.f_20936_ <= 0 && !m_9236_().m_5776_() && !f_20935_.m_41781_()) m_8095_();
    }

    protected void m_8095_() {
        if (m_9236_().m_5776_() && !m_6117_()) return;
        InteractionHand hand = m_7655_();
        if (!f_20935_.equals(m_21120_(hand))) {
            m_21253_();
            return;
        }
        if (!f_20935_.m_41619_() && m_6117_()) {
            ItemStack copy = f_20935_.m_41777_();
            ItemStack result = ForgeEventFactory.onItemUseFinish(this, copy, m_21212_(), f_20935_.m_41671_(m_9236_(), this));
            if (result != f_20935_) m_21008_(hand, result);
            m_5810_();
        }
    }

    public void m_21253_() {
        if (!f_20935_.m_41619_()) {
            if (!ForgeEventFactory.onUseItemStop(this, f_20935_, m_21212_())) {
                f_20935_.m_41674_(m_9236_(), this, m_21212_());
            }
        }
        m_5810_();
    }

    public void m_5810_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }

    public void m_21011_(InteractionHand hand, boolean broadcast) {
        // The broadcast flag is ignored and no animation packet is sent; the 3-tick limit is
        // fixed, where Minecraft uses half a swing duration that Haste shortens and Mining Fatigue
        // lengthens.
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            this.f_20913_ = -1;
            this.f_20911_ = true;
            this.f_20912_ = hand;
        }
    }

    protected void m_6135_() {
        Vec3 motion = m_20184_();
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        // This stub uses 0.42 straight; Minecraft scales it by the jump factor of the block
        // underneath, so honey lowers the jump.
        m_20334_(motion.f_82479_, 0.42D + (jump == null ? 0.0D : 0.1D * (jump.m_19564_() + 1)), motion.f_82481_);
        if (m_20142_()) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            m_20256_(m_20184_().m_82520_(-Mth.m_14031_(yaw) * 0.2F, 0.0D, Mth.m_14089_(yaw) * 0.2F));
        }
        this.f_19812_ = true;
        ForgeHooks.onLivingJump(this);
    }

    /** How well the looker sees this entity (sneaking and invisibility lower it), after LivingVisibilityEvent. */
    public double m_20968_(@Nullable Entity looker) {
        double visibility = 1.0D;
        if (m_6047_()) visibility *= 0.8D;
        // This stub has no mob-head check; Minecraft halves visibility when the looker is a
        // skeleton, zombie, piglin or creeper and this entity wears that mob's head.
        if (m_20145_()) visibility *= 0.7D * Math.max(0.1F, standInArmorCover());
        LivingEvent.LivingVisibilityEvent event = new LivingEvent.LivingVisibilityEvent(this, looker, visibility);
        MinecraftForge.EVENT_BUS.post(event);
        return Math.max(0.0D, event.getVisibilityModifier());
    }

    private float standInArmorCover() {
        int worn = 0;
        for (ItemStack stack : m_6168_()) if (!stack.m_41619_()) worn++;
        return worn / 4.0F;
    }

    /**
     * In this stub, this and m_6147_ are fixed at false; Minecraft checks for a stored bed
     * position and for a climbable block at the feet.
     */
    public boolean m_5803_() { return false; }
    public boolean m_21255_() { return fallFlying; }
    public void standInSetFallFlying(boolean flying) { this.fallFlying = flying; }
    public boolean m_6147_() { return false; }

    // ---- ticking

    @Override
    public void m_8119_() {
        if (ForgeHooks.onLivingTick(this)) return;
        super.m_8119_();
        m_21329_();
        if (!m_9236_().m_5776_()) m_21319_();
        if (!m_213877_()) m_8107_();
        this.f_20886_ = f_20885_;
        this.f_20884_ = f_20883_;
        m_5632_(f_20883_, 0.0F);
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        // No suffocation, drowning or world-border damage happens here, unlike Minecraft's base
        // tick.
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
        if (m_21224_()) m_6153_();
        if (f_20916_ > 0) --this.f_20916_;
        if (f_19802_ > 0) --this.f_19802_;
        if (f_20889_ > 0) --this.f_20889_;
        else this.f_20888_ = null;
        if (lastHurtMob != null && !lastHurtMob.m_6084_()) this.lastHurtMob = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) m_6703_(null);
        m_21217_();
        if (f_20911_ && ++this.f_20913_ >= 6) {
            this.f_20913_ = 0;
            this.f_20911_ = false;
        }
    }

    public void m_8107_() {
        if (m_6107_()) {
            this.f_20899_ = false;
            this.f_20900_ = 0.0F;
            this.f_20902_ = 0.0F;
        } else if (m_6109_()) {
            m_6140_();
        }
        this.f_20900_ *= 0.98F;
        this.f_20902_ *= 0.98F;
        // This stub never acts on the jump flag and never pushes nearby entities; Minecraft's
        // aiStep does both.
        if (m_21515_()) m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    protected boolean m_6107_() { return m_21224_(); }

    /** Whether this side moves the entity (the client moves players). */
    protected boolean m_21515_() { return !(this instanceof Player) && !m_20159_(); }

    public boolean m_6109_() { return !m_9236_().m_5776_(); }

    protected void m_6140_() {
    }

    public void m_7023_(Vec3 input) {
        AttributeInstance gravityAttr = ForgeMod.ENTITY_GRAVITY.isPresent() ? m_21051_(ForgeMod.ENTITY_GRAVITY.get()) : null;
        double gravity = gravityAttr != null ? gravityAttr.m_22135_() : 0.08D;
        // This stub always takes block slipperiness as 0.6 and has no water, lava, elytra or Slow
        // Falling handling; Minecraft reads the block below and runs a separate path for each of
        // these.
        float friction = m_20096_() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = m_20096_() ? m_6113_() : 0.02F;
        double len = input.m_82556_();
        if (len > 1.0E-7D) {
            Vec3 dir = (len > 1.0D ? input.m_82541_() : input).m_82490_(moveSpeed);
            float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
            float cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
            m_20256_(m_20184_().m_82520_(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_, dir.f_82481_ * cos + dir.f_82479_ * sin));
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        double y = motion.f_82480_;
        MobEffectInstance levitation = m_21124_(MobEffects.f_19620_);
        if (levitation != null) y += (0.05D * (levitation.m_19564_() + 1) - y) * 0.2D;
        else if (!m_20068_()) y -= gravity;
        m_20334_(motion.f_82479_ * friction, y * 0.98D, motion.f_82481_ * friction);
        double moved = Math.sqrt((m_20185_() - f_19854_) * (m_20185_() - f_19854_) + (m_20189_() - f_19856_) * (m_20189_() - f_19856_));
        f_267362_.m_267566_((float) moved * 4.0F, 0.4F);
    }

    protected float m_5632_(float bodyRot, float walked) {
        this.f_20883_ += Mth.m_14177_(bodyRot - f_20883_) * 0.3F;
        return walked;
    }

    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float rot) { this.f_20885_ = rot; }
    @Override public void m_5618_(float rot) { this.f_20883_ = rot; }
    @Override public float m_5675_(float partialTick) { return partialTick == 1.0F ? f_20885_ : Mth.m_14179_(partialTick, f_20886_, f_20885_); }

    @Override
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        super.m_7618_(anchor, target);
        this.f_20886_ = f_20885_;
        this.f_20883_ = f_20885_;
        this.f_20884_ = f_20883_;
    }

    @Override
    public float m_274421_() {
        return Math.max(0.0F, super.m_274421_());
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_() && !m_6147_(); }

    protected void m_7324_(Entity other) { other.m_7334_(this); }

    @Override
    public void m_8127_() {
        super.m_8127_();
    }

    @Override
    public void m_142687_(RemovalReason reason) { super.m_142687_(reason); }

    @Override
    public boolean m_6052_() { return m_20151_(); }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dims) { return pose == Pose.SLEEPING ? 0.2F : dims.f_20378_ * 0.85F; }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return pose == Pose.SLEEPING ? EntityDimensions.m_20398_(0.2F, 0.2F) : super.m_6972_(pose).m_20388_(m_6134_()); }

    public ItemStack m_6298_(ItemStack weapon) { return ItemStack.f_41583_; }

    // ---- save and load

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) list.add(instance.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
        // Minecraft keeps no Equipment list here; its Mob and Player subclasses save hand and
        // armor items under their own keys.
        ListTag items = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            CompoundTag item = m_6844_(slot).m_41739_(new CompoundTag());
            item.m_128359_("Slot", slot.m_20751_());
            items.add(item);
        }
        tag.m_128365_("Equipment", items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (instance != null) activeEffects.put(instance.m_19544_(), instance);
            }
        }
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.f_20919_ = tag.m_128451_("DeathTime");
        if (tag.m_128425_("Equipment", 9)) {
            ListTag items = tag.m_128437_("Equipment", 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag item = items.m_128728_(i);
                m_8061_(EquipmentSlot.m_20747_(item.m_128461_("Slot")), ItemStack.m_41712_(item));
            }
        }
    }

    // ---- Official names, as victory/VictoryCombatHandler calls them

    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    public float getAbsorptionAmount() { return m_6103_(); }
    @Nullable public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public float getHealth() { return m_21223_(); }
    public float getMaxHealth() { return m_21233_(); }
    public ItemStack getUseItem() { return m_21211_(); }
    public InteractionHand getUsedItemHand() { return m_7655_(); }
    public void heal(float amount) { m_5634_(amount); }
    public boolean isUsingItem() { return m_6117_(); }
    public void stopUsingItem() { m_5810_(); }
    public void swing(InteractionHand hand, boolean broadcast) { m_21011_(hand, broadcast); }
    public boolean addEffect(MobEffectInstance instance) { return m_7292_(instance); }
    public boolean removeEffect(MobEffect effect) { return m_21195_(effect); }
    @Nullable public MobEffectInstance getEffect(MobEffect effect) { return m_21124_(effect); }
}
