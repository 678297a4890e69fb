// Stand-in for Minecraft's ItemEntity: just what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

/** A dropped stack: falls, ages (ItemExpireEvent at its lifespan), and goes into a touching player's inventory. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
        m_32045_(stack);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }
    public void m_32061_() { this.pickupDelay = 0; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_32052_(@Nullable UUID thrower) { this.thrower = thrower; }

    @Nullable
    public Entity m_19749_() { return thrower == null ? null : m_9236_().entityByUuidStandIn(thrower); }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        // No merging with nearby stacks of the same item here, unlike Minecraft.
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) --this.pickupDelay;
        standInApplyMotion(0.04D, 0.98D);
        if (!m_9236_().m_5776_() && age != -32768 && ++this.age >= lifespan) {
            // The event always gets 6000 here; Forge passes the stack's own entity lifespan, and
            // it also takes the starting lifespan from the stack.
            ItemExpireEvent event = new ItemExpireEvent(this, 6000);
            if (MinecraftForge.EVENT_BUS.post(event)) lifespan += event.getExtraLife();
            else m_146870_();
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || pickupDelay > 0) return;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        int count = item.m_41613_();
        // No target-player check here, so anyone may pick it up, and no pickup stat is awarded,
        // unlike Minecraft.
        if (event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW || count <= 0 || player.m_150109_().m_36054_(item)) {
            if (item.m_41619_()) {
                m_146870_();
                item.m_41764_(count);
            }
        }
    }

    @Override public boolean m_6097_() { return false; }

    @Override
    @Nullable
    public Entity m_5489_(ServerLevel destination) { return super.m_5489_(destination); }

    @Override protected void m_8097_() { }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age");
        this.pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) this.thrower = tag.m_128342_("Thrower");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
