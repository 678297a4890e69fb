/*
 * Thin client screen that hosts the Ember throne lobby: drawing, clicks and scrolling are handed
 * to an EmberLobbyUi, and this class serves as its host for sending room actions to the server and
 * reporting who the local player is. Snapshots that arrive before the UI exists are held and
 * passed to it when it is built.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.client.lobby.EmberLobbyHost;
import com.example.mymod.kingarmor.boss.client.lobby.EmberLobbyUi;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/* Ember throne lobby screen; drawing and input are delegated to EmberLobbyUi. */
public final class EmberThroneLobbyScreen extends Screen implements EmberLobbyHost {

    /**
     * Read only when the UI is built; once the UI exists, later snapshots go straight to it.
     */
    private EmberThroneLobbySnapshotPacket pending;
    private EmberLobbyUi ui;

    public EmberThroneLobbyScreen(EmberThroneLobbySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.title"));
        this.pending = snapshot;
    }

    public void applySnapshot(EmberThroneLobbySnapshotPacket snapshot) {
        if (this.ui == null) {
            this.pending = snapshot;
        } else {
            this.ui.applySnapshot(snapshot);
        }
    }

    @Override
    protected void m_7856_() {
        // The null guard keeps the existing UI and its state if this runs again, so the UI is
        // never rebuilt from an out-of-date pending snapshot.
        if (this.ui == null) this.ui = new EmberLobbyUi(this.f_96541_, this, this.pending);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.ui != null) this.ui.render(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return (this.ui != null && this.ui.mouseClicked(mouseX, mouseY, button))
                || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // Scrolling never reaches the base screen: without a UI it reports false, and otherwise it
        // returns the UI's own answer.
        return this.ui != null && this.ui.mouseScrolled(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Closing the screen tells the server to close the room before the base close logic runs.
        send(EmberThroneRoomAction.CLOSE, null);
        super.m_7379_();
    }

    @Override
    public void send(EmberThroneRoomAction action, @Nullable UUID subject) {
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, subject));
    }

    @Override
    public UUID viewerId() {
        // With no client or no local player, the id falls back to new UUID(0, 0) and the name
        // falls back to an empty string.
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_20148_() : new UUID(0L, 0L);
    }

    @Override
    public String viewerName() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_36316_().getName() : "";
    }
}
