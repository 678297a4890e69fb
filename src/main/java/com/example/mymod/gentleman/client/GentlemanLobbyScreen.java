package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.gentleman.client.lobby.GentlemanLobbyHost;
import com.example.mymod.gentleman.client.lobby.GentlemanLobbyUi;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The gentleman lobby screen; drawing and input are handled by {@link GentlemanLobbyUi}. */
public final class GentlemanLobbyScreen extends Screen implements GentlemanLobbyHost {

    /**
     * Holds the latest snapshot until init() builds the UI; once ui exists it is no longer read.
     */
    private GentlemanLobbyPacket pending;
    private GentlemanLobbyUi ui;

    public GentlemanLobbyScreen(GentlemanLobbyPacket data) {
        super(Component.m_237115_("gui.fantasyweapons.gentleman.title"));
        this.pending = data;
    }

    /** Updates the open lobby screen, or opens a new one if the packet asks for it. */
    public static void receive(GentlemanLobbyPacket data) {
        Minecraft mc = Minecraft.m_91087_();
        // An open screen takes every update, even one that does not ask to open, so state stays
        // current.
        if (mc.f_91080_ instanceof GentlemanLobbyScreen open) {
            open.apply(data);
        } else if (data.open()) {
            mc.m_91152_(new GentlemanLobbyScreen(data));
        }
        // Otherwise the update is dropped: no lobby screen is open and it does not ask to open one.
    }

    private void apply(GentlemanLobbyPacket data) {
        if (ui == null) {
            // init() has not run yet, so hand the newer snapshot to it instead.
            pending = data;
        } else {
            ui.applySnapshot(data);
        }
    }

    @Override
    protected void m_7856_() {
        // init() runs again on every resize; building the UI only once keeps its state across
        // resizes.
        if (ui == null) {
            ui = new GentlemanLobbyUi(this.f_96541_, this, pending);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (ui != null) {
            ui.render(g, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The UI gets the click first; the base screen's widgets only see it if the UI did not use
        // it.
        return (ui != null && ui.mouseClicked(mouseX, mouseY, button)) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolls go to the UI alone; none fall through to the base screen.
        return ui != null && ui.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the screen is open.
        return false;
    }

    @Override
    public void m_7861_() {
        // However the screen is closed, tell the server.
        send(GentlemanActionPacket.Action.CLOSE, null);
        // The close action is sent before the base removal runs, and on every path that closes the
        // screen.
        super.m_7861_();
    }

    @Override
    public void send(GentlemanActionPacket.Action action, @Nullable UUID subject) {
        ModMessages.sendToServer(new GentlemanActionPacket(action, subject));
    }

    @Override
    public UUID viewerId() {
        // Falls back to the all-zero UUID while no client or player is present.
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_20148_() : new UUID(0L, 0L);
    }

    @Override
    public void close() {
        // Goes through the normal close path so the server is told through m_7861_.
        this.m_7379_();
    }
}
