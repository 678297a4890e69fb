// Stand-in for Minecraft's LocalPlayer: just what this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The player of this client: the server player's UUID, name and id. Each client tick it takes the server player's
 * state as the game's packets would bring it (position, rotation, motion, attributes, health, effects, inventory, item
 * use, abilities, food, experience, pose flags), then ticks as an entity of the client level, reads its movement input
 * (posting MovementInputUpdateEvent; its impulses become the player's sideways and forward input), sends a change of its
 * sneak key to the server and moves its view bob.
 */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public Input f_108618_ = new Input();
    public float f_108585_;
    public float f_108586_;
    public float f_108587_;
    public float f_108588_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer source) {
        super(level, source.m_36316_());
        this.f_108619_ = minecraft;
        m_20234_(source.m_19879_());
        syncFromServer(source);
        m_146867_();
    }

    /** One client tick of the local player. */
    public void tickStandIn() {
        m_146867_();
        ServerPlayer source = serverPlayerStandIn();
        if (source != null) {
            syncFromServer(source);
        }
        f_19797_++;
        m_8119_();
        // The 0.3 sneak factor is fixed; the game raises it with Swift Sneak.
        f_108618_.tick(f_108619_.f_91066_, m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        if (source != null && f_108618_.f_108573_ != wasShiftKeyDown) {
            // The player-command packet (press or release the shift key): the server player's shift key follows.
            wasShiftKeyDown = f_108618_.f_108573_;
            source.m_20260_(wasShiftKeyDown);
        }
        f_108587_ = f_108585_;
        f_108588_ = f_108586_;
        f_108586_ += (m_146909_() - f_108586_) * 0.5F;
        f_108585_ += (m_146908_() - f_108585_) * 0.5F;
    }

    /** Moves this player into another client level. */
    public void changeLevelStandIn(ClientLevel level) {
        m_284127_(level);
    }

    private void syncFromServer(ServerPlayer source) {
        m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        m_146922_(source.m_146908_());
        m_146926_(source.m_146909_());
        f_20885_ = source.f_20885_;
        f_20883_ = source.f_20883_;
        m_20256_(source.m_20184_());
        m_6853_(source.m_20096_());
        m_20260_(source.m_6144_());
        m_6858_(source.m_20142_());
        for (AttributeInstance from : source.m_21204_().standInInstances()) {
            AttributeInstance to = m_21204_().m_22146_(from.m_22099_());
            if (to == null) {
                continue;
            }
            to.m_22100_(from.m_22115_());
            for (AttributeModifier modifier : to.m_22122_()) {
                if (from.m_22111_(modifier.m_22209_()) != modifier) {
                    to.m_22130_(modifier);
                }
            }
            for (AttributeModifier modifier : from.m_22122_()) {
                if (to.m_22111_(modifier.m_22209_()) == null) {
                    to.m_22118_(modifier);
                }
            }
        }
        m_21153_(source.m_21223_());
        m_21221_().clear();
        for (MobEffectInstance effect : source.m_21220_()) {
            m_21221_().put(effect.m_19544_(), new MobEffectInstance(effect));
        }
        Inventory from = source.m_150109_();
        Inventory to = m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
        f_20935_ = source.m_6117_() ? m_21120_(source.m_7655_()) : net.minecraft.world.item.ItemStack.f_41583_;
        f_20936_ = source.m_21212_();
        usedHand = source.m_7655_();
        m_150110_().f_35934_ = source.m_150110_().f_35934_;
        m_150110_().f_35935_ = source.m_150110_().f_35935_;
        m_150110_().f_35936_ = source.m_150110_().f_35936_;
        m_150110_().f_35937_ = source.m_150110_().f_35937_;
        m_36324_().m_38705_(source.m_36324_().m_38702_());
        f_36078_ = source.f_36078_;
        f_36079_ = source.f_36079_;
        f_36080_ = source.f_36080_;
    }

    @Override
    public InteractionHand m_7655_() {
        return usedHand;
    }

    /** The client does not heal itself; health comes from the server. */
    @Override
    public void m_5634_(float amount) {
    }

    /**
     * Unlike the game, the entity's synced shift flag counts too, not only the key.
     */
    @Override
    public boolean m_6144_() {
        return f_108618_.f_108573_ || super.m_6144_();
    }

    /** An action-bar message goes to the HUD's overlay; any message is kept and printed as the player's. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        if (actionBar) {
            f_108619_.f_91065_.m_93063_(message, false);
        }
    }

    /** Closes the open container on both sides, as the game's close packet does, and the screen. */
    @Override
    public void m_6915_() {
        ServerPlayer source = serverPlayerStandIn();
        if (source != null && source.f_36096_ != source.f_36095_) {
            source.m_6915_();
        }
        f_36096_ = f_36095_;
        f_108619_.m_91152_(null);
    }
}
