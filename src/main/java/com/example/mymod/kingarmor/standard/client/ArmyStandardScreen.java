/*
 * Shows the Army Standard choices from values fixed when the screen is built, and sends the
 * player's pick to the server as an ArmyStandardActionPacket. Setup lays out one summon button per
 * ArmyStandardSummonMode and then a dismiss button. Drawing puts the title and status lines above
 * the buttons. Each button sends one packet and then closes the screen.
 */
package com.example.mymod.kingarmor.standard.client;

import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Army Standard: one button per mode the bearer has learned, active only with a relic weapon
 * and no cooldown left, and a button to dismiss the legion he raised.
 */
public class ArmyStandardScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;

    private final boolean hasWeapon;
    private final String authorizedType;
    private final ArmyStandardSummonMode learnedMode;
    private final String voiceCommand;
    private final int cooldownTicks;

    /**
     * All five values are final, so the cooldown text and button states stay as they were at
     * opening and do not count down while the screen is open.
     */
    public ArmyStandardScreen(boolean hasWeapon, String authorizedType, ArmyStandardSummonMode learnedMode,
                              String voiceCommand, int cooldownTicks) {
        super(Component.m_237115_("gui.fantasyweapons.army_standard.title"));
        this.hasWeapon = hasWeapon;
        this.authorizedType = authorizedType;
        this.learnedMode = learnedMode;
        this.voiceCommand = voiceCommand;
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    protected void m_7856_() {
        // The buttons start just below the middle, which leaves the band from height / 2 - 60 free
        // for the text lines that render draws.
        int x = f_96543_ / 2 - BUTTON_WIDTH / 2;
        int y = f_96544_ / 2 - 10;
        boolean ready = hasWeapon && cooldownTicks <= 0;
        for (ArmyStandardSummonMode mode : ArmyStandardSummonMode.values()) {
            Button button = m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.fantasyweapons.army_standard.summon."
                            + mode.name().toLowerCase()), ignored -> send(ArmyStandardActionPacket.Action.SUMMON, mode))
                    .m_252987_(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
            // A squad needs the mode to be learned; the lone commander is always known.
            button.f_93623_ = ready && mode.ordinal() <= learnedMode.ordinal();
            y += BUTTON_HEIGHT + 4;
        }
        // Dismiss is never disabled, not even without a weapon or during cooldown. It carries
        // learnedMode only to fill the packet, because the server's dismiss call takes the player
        // alone.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.fantasyweapons.army_standard.dismiss"),
                        ignored -> send(ArmyStandardActionPacket.Action.DISMISS, learnedMode))
                .m_252987_(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
    }

    private void send(ArmyStandardActionPacket.Action action, ArmyStandardSummonMode mode) {
        ModMessages.sendToServer(new ArmyStandardActionPacket(action, mode));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int y = f_96544_ / 2 - 60;
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, 0xFFFFFF);
        // Without a relic weapon, the status line says so instead of naming the legion.
        Component status = !hasWeapon
                ? Component.m_237115_("gui.fantasyweapons.army_standard.no_weapon")
                : Component.m_237110_("gui.fantasyweapons.army_standard.legion",
                        Component.m_237115_("entity.fantasyweapons.legion_commander." + authorizedType));
        graphics.m_280653_(f_96547_, status, f_96543_ / 2, y + 14, 0xE59A37);
        if (!voiceCommand.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("message.fantasyweapons." + voiceCommand),
                    f_96543_ / 2, y + 28, 0xB8C8EE);
        }
        if (cooldownTicks > 0) {
            // Ticks round up to whole seconds: 21 ticks give (21 + 19) / 20 = 2, and 20 ticks give
            // 39 / 20 = 1, so a running cooldown never shows as zero.
            graphics.m_280653_(f_96547_, Component.m_237110_("gui.fantasyweapons.army_standard.cooldown",
                    (cooldownTicks + 19) / 20), f_96543_ / 2, y + 42, 0xFF7060);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
