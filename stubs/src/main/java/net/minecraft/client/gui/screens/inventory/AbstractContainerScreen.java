// Stand-in for Minecraft's AbstractContainerScreen: just what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;

/**
 * A screen over a menu: the panel is centred, the slot under the mouse is found on each render, and a click on a
 * slot that no widget took is the menu's own click (run for the player on the server, as single-player does).
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97729_ = 6;
    protected int f_97731_;
    protected final T f_97732_;
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (f_96543_ - f_97726_) / 2;
        this.f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.f_97734_ = findSlot(mouseX, mouseY);
        // Inside this translated pose Minecraft also draws the slots, their items, the hover
        // highlight and the carried stack; this stub draws none of them and only calls the labels
        // hook.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            double x = mouseX - f_97735_;
            double y = mouseY - f_97736_;
            // Minecraft's hover test also skips slots that are not active; this stub does not
            // check that.
            if (x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // Only a PICKUP click on a slot is made here, whereas Minecraft also turns shift-clicks
        // into quick moves, handles drags and clones, and treats clicks outside the panel as
        // throws.
        Slot slot = findSlot(mouseX, mouseY);
        if (slot != null) {
            slotClicked(f_97732_.f_38839_.indexOf(slot), button, ClickType.PICKUP);
            return true;
        }
        return false;
    }

    /** A slot click runs on the server's open menu for the server player (as the click packet does), then the slots are read back. */
    private void slotClicked(int slotId, int button, ClickType type) {
        ServerPlayer owner = serverPlayer();
        if (owner != null && owner.f_36096_.f_38840_ == f_97732_.f_38840_) {
            owner.f_36096_.m_150399_(slotId, button, type, owner);
            syncMenu(owner.f_36096_);
        } else {
            f_97732_.m_150399_(slotId, button, type, f_96541_.f_91074_);
        }
    }

    private ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player player = f_96541_.f_91074_;
        return server == null || player == null ? null : server.m_6846_().m_11259_(player.m_20148_());
    }

    /** Copies the server menu's slots and carried stack into this screen's menu. */
    private void syncMenu(AbstractContainerMenu source) {
        for (int i = 0; i < Math.min(source.f_38839_.size(), f_97732_.f_38839_.size()); i++) {
            f_97732_.f_38839_.get(i).m_5852_(source.f_38839_.get(i).m_7993_().m_41777_());
        }
        f_97732_.m_142503_(source.m_142621_().m_41777_());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Minecraft also handles hotbar-number and drop keys here; this stub handles only the
        // inventory key.
        if (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode) && keyCode != GLFW.GLFW_KEY_UNKNOWN) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public void m_86600_() {
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_6084_()) {
            ServerPlayer owner = serverPlayer();
            if (owner != null && owner.f_36096_.f_38840_ == f_97732_.f_38840_) {
                syncMenu(owner.f_36096_);
            }
            m_181908_();
        } else if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
    }

    protected void m_181908_() {
    }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
