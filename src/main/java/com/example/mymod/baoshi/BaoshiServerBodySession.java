/*
 * Applies the lifecycle's body operations to one ServerPlayer. Health and food values pass
 * straight to the player, and clearing a form first ends any body rewind in TimeShieldHandler. The
 * original maximum is read from the player's f_22276_ attribute, and persist writes the state
 * through BaoshiBodyCodec into the player's persistent data.
 */
package com.example.mymod.baoshi;

import com.example.mymod.shield.TimeShieldHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Translates the substrate-neutral lifecycle into Minecraft server mutations. */
final class BaoshiServerBodySession implements BaoshiLifeCycle.Body {
    private final ServerPlayer player;

    BaoshiServerBodySession(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public void setHealth(float health) {
        player.m_21153_(health);
    }

    @Override
    public void setFood(int food, float saturation, float exhaustion) {
        player.m_36324_().m_38705_(food);
        player.m_36324_().m_38717_(saturation);
        player.m_36324_().m_150378_(exhaustion);
    }

    @Override
    public void clearFormEffects() {
        // End any running body rewind before clearing the form's effects.
        TimeShieldHandler.endBodyRewind(player);
        player.m_21219_();
        player.m_7911_(0f);
        player.m_20095_();
    }

    @Override
    public float originalMaximum() {
        return (float) player.m_21133_(Attributes.f_22276_);
    }

    @Override
    public void persist(BaoshiBodyState state) {
        CompoundTag root = player.getPersistentData();
        // The codec writes into the compound under the shared key. That compound is then put back,
        // so the key holds it even if it was newly created.
        var tag = root.m_128469_("fantasyweapons_baoshi_body");
        BaoshiBodyCodec.write(state, tag);
        root.m_128365_("fantasyweapons_baoshi_body", tag);
    }
}
