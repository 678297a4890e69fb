// Stand-in for Minecraft's Player: just what this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;

public abstract class Player extends LivingEntity {
    /** Forge: the persistent-data key whose contents survive death and respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer f_36094_ = new PlayerEnderChestContainer();
    public final InventoryMenu f_36095_;
    /** Official name of the same menu, as victory/VictoryCombatHandler reads it. */
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu f_36096_;
    protected FoodData f_36097_ = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    protected int f_36088_;

    /** What the player was told (system chat and action bar), kept for tests and printed as the game shows it. */
    public final List<Component> standInMessages = Collections.synchronizedList(new ArrayList<>());

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.inventoryMenu = f_36095_;
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        AttributeSupplier.Builder builder = LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.1D).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
        if (ForgeMod.BLOCK_REACH.isPresent()) builder.m_22266_(ForgeMod.BLOCK_REACH.get());
        if (ForgeMod.ENTITY_REACH.isPresent()) builder.m_22266_(ForgeMod.ENTITY_REACH.get());
        return builder;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public PlayerEnderChestContainer m_36327_() { return f_36094_; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return f_36097_; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    /**
     * The game leaves this and the next abstract for each kind of player; here both are fixed at
     * false.
     */
    public boolean m_7500_() { return false; }
    @Override public boolean m_5833_() { return false; }
    public boolean m_36337_() { return false; }
    @Override public boolean m_142389_() { return true; }
    @Override public boolean m_142391_() { return false; }
    @Override protected int m_8088_() { return 4; }

    @Override public Component m_7755_() { return gameProfile == null ? super.m_7755_() : Component.m_237113_(gameProfile.getName()); }
    @Override public Component m_5446_() { return m_7755_(); }
    @Override public String m_6302_() { return gameProfile == null ? super.m_6302_() : gameProfile.getName(); }
    @Override public boolean m_6052_() { return true; }
    @Override public SoundSource m_5720_() { return SoundSource.PLAYERS; }
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public double m_6049_() { return -0.35D; }

    @Override
    public boolean m_6069_() { return super.m_6069_(); }

    // ---- messages

    @Override
    public void m_213846_(Component message) {
        standInMessages.add(message);
        System.out.println("[" + gameProfile.getName() + "] " + message.getString());
    }

    public void m_5661_(Component message, boolean actionBar) {
        standInMessages.add(message);
        System.out.println("[" + gameProfile.getName() + (actionBar ? " actionbar" : "") + "] " + message.getString());
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /**
     * This and the next do nothing here, where the game plays the sound.
     */
    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) { }

    @Override
    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { }

    public void m_36246_(Stat<?> stat) { }
    public void m_6885_() { }
    public void m_6915_() { this.f_36096_ = f_36095_; }

    // ---- equipment via the inventory

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.standInSelected(), stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public Iterable<ItemStack> m_6168_() { return inventory.f_35975_; }

    /** Forge's toss: the item entity is made, ItemTossEvent may cancel it, else it enters the level. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        ItemEntity item = m_7197_(stack, false, traceItem);
        if (item == null) return null;
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!m_9236_().m_5776_()) m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }

    /** A drop on death: kept for LivingDropsEvent. */
    ItemEntity standInDeathDrop(ItemStack stack) {
        ItemEntity item = m_7197_(stack, true, false);
        return item == null ? null : standInSpawnDrop(item);
    }

    @Nullable
    public ItemEntity m_7197_(ItemStack stack, boolean throwRandomly, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (traceItem) item.m_32052_(m_20148_());
        // Unlike the game, no small random spread is added to an aimed toss.
        if (!throwRandomly) {
            float f = 0.3F;
            float sinX = Mth.m_14031_(m_146909_() * ((float) Math.PI / 180F));
            float cosX = Mth.m_14089_(m_146909_() * ((float) Math.PI / 180F));
            float sinY = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
            float cosY = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
            item.m_20334_(-sinY * cosX * f, -sinX * f + 0.1F, cosY * cosX * f);
        }
        if (throwRandomly) {
            float speed = f_19796_.m_188501_() * 0.5F;
            float angle = f_19796_.m_188501_() * ((float) Math.PI * 2F);
            item.m_20334_(-Mth.m_14031_(angle) * speed, 0.2F, Mth.m_14089_(angle) * speed);
        }
        return item;
    }

    // ---- combat

    @Override
    public boolean m_6673_(DamageSource source) {
        // Unlike the game, the gamerules that turn off drowning, fall, fire and freeze damage are
        // not checked.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(standInTag("bypasses_invulnerability"));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (m_21224_()) return false;
        // Unlike the game, damage from sources that scale with difficulty is not rescaled by it
        // first.
        return amount != 0.0F && super.m_6469_(source, amount);
    }

    /**
     * Always true here; the game refuses when both players are on one team that forbids friendly
     * fire.
     */
    public boolean m_7099_(Player other) { return true; }

    public float m_36403_(float partialTick) {
        float delay = (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D);
        return Mth.m_14036_(((float) f_36088_ + partialTick) / delay, 0.0F, 1.0F);
    }

    public void m_36334_() { this.f_36088_ = 0; }

    /** A melee hit as the game deals it: AttackEntityEvent, attack damage scaled by the swing's charge, crits, knockback. */
    public void m_5706_(Entity target) {
        if (!ForgeHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.m_6097_() || target.m_7313_(this)) return;
        // Unlike the game, there are no enchantment bonuses, sweeping hits, fire or Forge
        // CriticalHitEvent, and a critical hit skips several of the game's conditions.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float charge = m_36403_(0.5F);
        damage *= 0.2F + charge * charge * 0.8F;
        m_36334_();
        if (damage <= 0.0F) return;
        boolean strong = charge > 0.9F;
        int knockback = m_20142_() && strong ? 1 : 0;
        if (strong && f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20159_() && target instanceof LivingEntity) {
            damage *= 1.5F;
        }
        boolean hurt = target.m_6469_(m_269291_().m_269075_(this), damage);
        if (!hurt) return;
        if (knockback > 0 && target instanceof LivingEntity living) {
            living.m_147240_(knockback * 0.5F, Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)),
                    -Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F)));
            m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            m_6858_(false);
        }
        m_21335_(target);
        ItemStack weapon = m_21205_();
        if (!weapon.m_41619_() && target instanceof LivingEntity living) {
            weapon.m_41640_(living, this);
            if (weapon.m_41619_()) m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        m_36399_(0.1F);
    }

    /** A right click on an entity: Forge's EntityInteract, then the entity's interact, then the held item's on a living one. */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        if (m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult cancelled = ForgeHooks.onInteractEntity(this, entity, hand);
        if (cancelled != null) return cancelled;
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && entity instanceof LivingEntity living) {
            result = stack.m_41720_().m_6880_(abilities.f_35937_ ? stack.m_41777_() : stack, this, living, hand);
            if (result.m_19077_()) {
                if (stack.m_41619_() && !abilities.f_35937_) m_21008_(hand, ItemStack.f_41583_);
                return result;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    public void m_36384_(boolean sprinting) {
        // The game adds 0.05 per level of the user's efficiency enchantment to this chance.
        float chance = 0.25F + (sprinting ? 0.75F : 0.0F);
        if (f_19796_.m_188501_() < chance) {
            cooldowns.m_41524_(m_21211_().m_41720_(), 100);
            m_5810_();
        }
    }

    /** Armour wears as the game wears it: a quarter of the damage (at least 1) to each piece worn. */
    @Override
    protected void m_6472_(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        // Unlike the game, fire damage also wears fire-resistant armour here.
        int wear = Math.max(1, (int) (amount / 4.0F));
        for (int i = 0; i < inventory.f_35975_.size(); i++) {
            ItemStack stack = inventory.f_35975_.get(i);
            if (stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem) {
                EquipmentSlot slot = EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, i);
                stack.m_41622_(wear, this, p -> p.m_21166_(slot));
                if (stack.m_41619_()) inventory.f_35975_.set(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected void m_7909_(float amount) {
        // Unlike the game, the item in use is not checked to be a shield, and its breaking posts
        // no PlayerDestroyItemEvent and plays no sound.
        if (amount >= 3.0F && !m_21211_().m_41619_()) {
            InteractionHand hand = m_7655_();
            m_21211_().m_41622_(1 + Mth.m_14143_(amount), this, p -> p.m_21190_(hand));
            if (m_21211_().m_41619_()) {
                m_21008_(hand, ItemStack.f_41583_);
                m_5810_();
            }
        }
    }

    /** Flying: no gravity, and the vertical motion dies away. */
    @Override
    public void m_7023_(Vec3 input) {
        double y = m_20184_().f_82480_;
        super.m_7023_(input);
        if (abilities.f_35935_ && !m_20159_()) {
            m_20334_(m_20184_().f_82479_, y * 0.6D, m_20184_().f_82481_);
            this.f_19789_ = 0.0F;
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Forge posts PlayerFlyableFallEvent on this path; this stub posts nothing.
        if (abilities.f_35936_) return false;
        return super.m_142535_(fallDistance, multiplier, source);
    }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().m_5776_()) f_36097_.m_38703_(exhaustion);
    }

    public void m_6756_(int points) {
        // Unlike the game, Forge's PlayerXpEvent.XpChange is not posted first, and levels change
        // by direct writes, so no LevelChange event or level-up sound follows.
        this.f_36080_ += (float) points / (float) m_36323_();
        this.f_36079_ = Mth.m_14045_(f_36079_ + points, 0, Integer.MAX_VALUE);
        while (f_36080_ < 0.0F) {
            float f = f_36080_ * (float) m_36323_();
            if (f_36078_ > 0) {
                this.f_36078_--;
                this.f_36080_ = 1.0F + f / (float) m_36323_();
            } else {
                this.f_36078_ = 0;
                this.f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            this.f_36080_ = (f_36080_ - 1.0F) * (float) m_36323_();
            this.f_36078_++;
            this.f_36080_ /= (float) m_36323_();
        }
    }

    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!f_20890_) return;
        // The game also pushes the body a little away from the last hit; here it only rises.
        m_20334_(0.0D, 0.1D, 0.0D);
    }

    @Override
    protected void m_5907_() {
        // Unlike the game, items with the vanishing curse are dropped rather than destroyed first.
        if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) inventory.m_36071_();
    }

    /**
     * The game gives nothing when keepInventory is on; this stub ignores that rule.
     */
    @Override
    public int m_213860_() { return Math.min(f_36078_ * 7, 100); }

    @Override
    public void m_7311_(int ticks) { super.m_7311_(abilities.f_35934_ ? Math.min(ticks, 1) : ticks); }

    @Override
    public float m_6103_() { return super.m_6103_(); }

    @Override
    public void m_7911_(float amount) { super.m_7911_(amount); }

    public void m_36321_() { standInSetFallFlying(false); }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case SLEEPING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dims) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public ItemStack m_6298_(ItemStack weapon) {
        // Unlike the game, the stacks in the hands are not tried first, and Forge's
        // LivingGetProjectileEvent is not posted.
        if (!(weapon.m_41720_() instanceof net.minecraft.world.item.ProjectileWeaponItem bow)) return ItemStack.f_41583_;
        java.util.function.Predicate<ItemStack> ammo = bow.m_6442_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (ammo.test(stack)) return stack;
        }
        return abilities.f_35937_ ? new ItemStack(net.minecraft.world.item.Items.f_42412_) : ItemStack.f_41583_;
    }

    // ---- ticking: Forge's PlayerTickEvent around the tick

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        this.f_19794_ = m_5833_();
        super.m_8119_();
        standInUpdatePose();
        ++this.f_36088_;
        cooldowns.m_41518_();
        if (!m_9236_().m_5776_()) f_36097_.m_38710_(this);
        inventory.standInSelected();
        inventory.m_36068_();
        if (!m_9236_().m_5776_() && m_21223_() > 0.0F && !m_5833_()) {
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> !e.m_213877_())) e.m_6123_(this);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /**
     * The pose the shift key gives, each tick: crouching while it is down, unless flying or riding; standing once it is
     * let go. A dying, swimming, sleeping or gliding player keeps its pose.
     */
    private void standInUpdatePose() {
        if (m_21224_() || m_6069_() || m_5803_() || m_21255_()) return;
        // Unlike the game, the pose is not tested against nearby blocks, so standing is chosen
        // even where it does not fit.
        Pose pose = m_6144_() && !abilities.f_35935_ && !m_20159_() ? Pose.CROUCHING : Pose.STANDING;
        if (m_20089_() != pose) m_20124_(pose);
    }

    @Override
    public void m_142687_(RemovalReason reason) { super.m_142687_(reason); }

    // ---- save and load

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Unlike the game, ender chest contents, score and several other fields are neither saved
        // here nor loaded below.
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        f_36097_.m_38719_(tag);
        abilities.m_35945_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        f_36097_.m_38715_(tag);
        abilities.m_35950_(tag);
    }

    /** Official name, as victory/VictoryCombatHandler calls it. */
    public Inventory getInventory() { return m_150109_(); }
}
