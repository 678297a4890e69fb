/*
 * A client screen that hands all drawing, ticking and input to a Tome and serves as that Tome's
 * TomeHost. Through the host callbacks, the Tome reads client-side player state: concept levels,
 * charm settings, advancements, player data and inventory. Each player action goes to the server
 * as a packet through ModMessages, and no state is changed locally. A static copy of the last
 * discovery list lets reopen() rebuild the screen without a fresh packet.
 */
package com.example.mymod.codex.client;

import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.baoshi.mixin.CodexClientAdvancementsAccessor;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.tome.Tome;
import com.example.mymod.codex.client.tome.TomeHost;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.doria.client.DoriaClientState;
import com.example.mymod.guanlan.client.GuanlanClient;
import com.example.mymod.networking.ConceptDeconstructionActionPacket;
import com.example.mymod.networking.DoriaOpenResonancePacket;
import com.example.mymod.networking.DoriaStatePacket;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.LoneKingAuraTogglePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RevealCodexEntryPacket;
import com.example.mymod.networking.TitleActionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceActionPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.TitleScreenAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CodexScreen extends Screen implements TomeHost {
    /**
     * Shared by every instance: each constructor overwrites it, and reopen() reads it, so a
     * reopened screen shows the discoveries from the most recent constructor call.
     */
    private static List<CodexDiscovery> lastDiscoveries = List.of();

    private final Tome tome;

    public CodexScreen(int totalEntries, List<CodexDiscovery> discoveries) {
        super(Component.m_237115_("item.fantasyweapons.codex"));
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list do
        // not reach reopen(); it also rejects null elements.
        lastDiscoveries = List.copyOf(discoveries);
        Minecraft minecraft = Minecraft.m_91087_();
        // Set before init sets it, so the Tome's constructor can read the player's id and reopen
        // where it was left.
        f_96541_ = minecraft;
        // The Tome is built here from the expected entry ids, the discoveries, definitions loaded
        // from the resource manager, a category lookup and the mythic predicate. Every forwarding
        // method below relies on it being non-null.
        tome = Tome.open(this, minecraft, CodexEntries.expectedEntryIds(), discoveries,
                CodexDefinitionLoader.load(minecraft.m_91098_()),
                CodexEntries::categoryForEntry, CodexScreen::mythic);
    }

    public static CodexScreen reopen() {
        // The total passed here is 0 because the constructor builds the Tome without it;
        // skipOpening is called on the new Tome before the screen is returned.
        CodexScreen screen = new CodexScreen(0, lastDiscoveries);
        screen.tome.skipOpening();
        return screen;
    }

    /**
     * An id that fails to parse gives null and counts as not mythic; so does an id with no
     * registered item. Otherwise the item's stack is tested against the CodexEntries.MYTHIC tag.
     */
    private static boolean mythic(String entryId) {
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item != null && new ItemStack(item).m_204117_(CodexEntries.MYTHIC);
    }

    public void applyTitles(TitleCatalogPacket snapshot) {
        tome.applyTitles(snapshot);
    }

    public void applyAppearance(WeaponAppearanceSnapshotPacket snapshot) {
        tome.applyAppearance(snapshot);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tome.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        tome.tick();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The Tome gets the first chance at each click, and the base Screen handling runs only if
        // the Tome declines it.
        return tome.mouseClicked(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the horizontal drag reaches the Tome; dragY is used only by the fallback.
        return tome.mouseDragged(mouseX, mouseY, button, dragX)
                || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean legendMet(String advancementId) {
        // Returns false when there is no client or connection, when the id is not a known
        // advancement, or when no progress entry exists. The progress map is read through the
        // CodexClientAdvancementsAccessor cast.
        ClientPacketListener connection = f_96541_ == null ? null : f_96541_.m_91403_();
        if (connection == null) {
            return false;
        }
        ClientAdvancements advancements = connection.m_105145_();
        Advancement advancement = advancements.m_104396_().m_139337_(new ResourceLocation(advancementId));
        if (advancement == null) {
            return false;
        }
        AdvancementProgress progress = ((CodexClientAdvancementsAccessor) advancements)
                .fantasyweapons$progress().get(advancement);
        return progress != null && progress.m_8193_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return tome.mouseScrolled(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys the Tome consumes never reach the close check below, so the Tome can take over
        // escape or the inventory key.
        if (tome.keyPressed(keyCode)) {
            return true;
        }
        // 256 is the escape key; the inventory key also closes the codex
        if (keyCode == 256 || (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public @Nullable UUID playerId() {
        // Null when no client instance or player is present; the Tome's constructor can read this
        // because the constructor sets f_96541_ before building it.
        return f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
    }

    @Override
    public int conceptLevel(String entryId) {
        // The concept queries below fall back to 0 or false when no player exists, so the Tome
        // sees a locked, empty state rather than an error.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.level(f_96541_.f_91074_, entryId) : 0;
    }

    @Override
    public boolean conceptEnabled(String entryId, int attunement) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && ConceptDeconstructionService.enabled(f_96541_.f_91074_, entryId, attunement);
    }

    @Override
    public int conceptIngredients(ConceptDeconstructionDefinition definition) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.ingredientCount(f_96541_.f_91074_, definition) : 0;
    }

    @Override
    public boolean conceptPrerequisiteMissing(String entryId) {
        // Only the ying_jie entry has a prerequisite, taken from the client's ascension flag;
        // every other id reports none.
        return entryId.equals("fantasyweapons:ying_jie")
                && !ClientSideYingJieData.isAscended();
    }

    @Override
    public void conceptAction(String entryId,
            ConceptDeconstructionService.Action action,
            int attunement) {
        ModMessages.sendToServer(
                new ConceptDeconstructionActionPacket(entryId, action, attunement));
    }

    @Override
    public boolean guardianEffectSetting() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && GuardianCharmHandler.guardianEffectSetting(f_96541_.f_91074_);
    }

    @Override
    public boolean suppressionSetting() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && GuardianCharmHandler.suppressionSetting(f_96541_.f_91074_);
    }

    @Override
    public boolean guanlanCircular() {
        GuanlanStatePacket snapshot = GuanlanClient.snapshot();
        return snapshot != null && snapshot.circularCounter();
    }

    @Override
    public void revealEntry(String entryId) {
        ModMessages.sendToServer(new RevealCodexEntryPacket(entryId));
    }

    @Override
    public boolean loneKingAuraUnlocked() {
        // Without player data, the aura counts as locked, while shownness below defaults to true;
        // the two fallbacks differ on purpose in the code and should be kept as they are.
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_).resolve()
                .map(PlayerData::isLoneKingAuraUnlocked).orElse(false);
    }

    @Override
    public boolean loneKingAuraShown() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_).resolve()
                .map(PlayerData::isLoneKingAuraShown).orElse(true);
    }

    @Override
    public void toggleLoneKingAura() {
        ModMessages.sendToServer(new LoneKingAuraTogglePacket());
    }

    @Override
    public boolean doriaSanctuary() {
        return DoriaClientState.mode()
                == DoriaStatePacket.Mode.SANCTUARY;
    }

    @Override
    public void openDoriaResonance() {
        // The request is sent before m_91152_ is called with null; without a client instance only
        // the packet goes out.
        ModMessages.sendToServer(new DoriaOpenResonancePacket());
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public void titleAction(TitleScreenAction action, String titleId) {
        // A null title id is sent as the empty string, so the packet never carries null.
        ModMessages.sendToServer(new TitleActionPacket(action, titleId == null ? "" : titleId));
    }

    @Override
    public void appearanceAction(String entryId, WeaponAppearanceService.Action action,
            @Nullable UUID instanceId, int slot) {
        // Without an instance id, the shorter packet is built and the slot argument is dropped.
        ModMessages.sendToServer(instanceId == null
                ? new WeaponAppearanceActionPacket(entryId, action)
                : new WeaponAppearanceActionPacket(
                        entryId, action, instanceId, slot));
    }

    @Override
    public List<ItemStack> inventory() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return List.of();
        }
        // Returns a new list of the same ItemStack objects, so changing the list leaves the
        // inventory alone, but the stacks themselves are shared.
        return new ArrayList<>(f_96541_.f_91074_.m_150109_().f_35974_);
    }

    @Override
    public void close() {
        // Closes through the same m_7379_ call that the escape and inventory-key path uses.
        m_7379_();
    }

}
