/*
 * A two-button prompt in which each button sends one PlayerChoseLegacyPacket, carrying true for
 * accept and false for refuse, and then dismisses the screen. Button positions are worked out from
 * the screen size when the widgets are set up.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks the player to take up or refuse a legacy, and sends the answer to the server.
 */
public class LegacyChoiceScreen extends Screen {
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;

    public LegacyChoiceScreen() {
        super(Component.m_237115_("gui.fantasyweapons.legacy_choice.title"));
    }

    @Override
    protected void m_7856_() {
        // The button row sits at half the screen height. With a width of 400, accept spans x 75 to
        // 195 and refuse spans 205 to 325, leaving a 10-pixel gap at the centre.
        int y = f_96544_ / 2;
        m_142416_(Button.m_253074_(Component.m_237115_("gui.fantasyweapons.legacy_choice.accept"), ignored -> choose(true))
                .m_252987_(f_96543_ / 2 - BUTTON_WIDTH - 5, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.fantasyweapons.legacy_choice.refuse"), ignored -> choose(false))
                .m_252987_(f_96543_ / 2 + 5, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
    }

    private void choose(boolean accepted) {
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(accepted));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first so that the title, placed 30 pixels above the buttons, and
        // the widgets drawn by the superclass appear over it.
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 30, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
