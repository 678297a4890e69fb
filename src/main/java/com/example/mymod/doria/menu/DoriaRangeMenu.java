/*
 * Holds, without any slots, the state of one Doria ritual interaction in one of four contexts. The
 * server builds it through the public constructors, and the shorter ones fill in defaults. The
 * client rebuilds it from the opening buffer through readOpening, the Opening record and the full
 * constructor. Screens read the accessors and push changes through the setters and
 * applySanctuaryState. When the menu closes, DoriaRitualManager is told, unless markCommitted was
 * called first.
 */
package com.example.mymod.doria.menu;

import com.example.mymod.MenuTypeInit;
import com.example.mymod.doria.DoriaRitualManager;
import com.example.mymod.doria.DoriaSanctuarySize;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless Doria menu carrying the ritual state for the placement, recall,
 * sanctuary and resonance contexts.
 */
public final class DoriaRangeMenu extends AbstractContainerMenu {
    private final Context context;
    private final BlockPos corePos;
    /**
     * This is mutable, unlike most fields here. applySanctuaryState replaces it, and it is always
     * clamped to zero or more.
     */
    private int displayedIntegrity;
    private final UUID recordId;
    private final UUID menuSessionId;
    private final boolean ownerView;
    private final String ownerName;
    private String sanctuaryName;
    private String inscription;
    private final long createdAt;
    private boolean boundaryPreview;
    private final CoreStatus coreStatus;
    private final int remoteRecallBlockedTicks;
    private boolean trackingActive;
    private DoriaSanctuarySize selectedSize = DoriaSanctuarySize.MEDIUM;
    /**
     * Set only by markCommitted. Once it is true, m_6877_ no longer notifies DoriaRitualManager.
     */
    private boolean committed;

    /**
     * Client-side entry point. Decoding goes through a static helper because it branches on the
     * context, and this(...) must be the constructor's first statement.
     */
    public DoriaRangeMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, readOpening(data));
    }

    private DoriaRangeMenu(int containerId, Inventory inventory, Opening opening) {
        this(containerId, inventory, opening.context, opening.corePos, opening.integrity,
                opening.recordId, opening.menuSessionId, opening.ownerView, opening.ownerName,
                opening.sanctuaryName, opening.inscription, opening.size, opening.createdAt,
                opening.boundaryPreview, opening.coreStatus, opening.remoteRecallBlockedTicks,
                opening.trackingActive);
    }

    public DoriaRangeMenu(int containerId, Inventory inventory, Context context, BlockPos corePos,
                          int displayedIntegrity) {
        this(containerId, inventory, context, corePos, displayedIntegrity, new UUID(0L, 0L));
    }

    /**
     * Fills the sanctuary fields with empty defaults: an all-zero record id, no owner view, empty
     * strings, MEDIUM size, zero creation time and the preview turned off.
     */
    public DoriaRangeMenu(int containerId, Inventory inventory, Context context, BlockPos corePos,
                          int displayedIntegrity, UUID menuSessionId) {
        this(containerId, inventory, context, corePos, displayedIntegrity,
                new UUID(0L, 0L), menuSessionId, false, "", "", "", DoriaSanctuarySize.MEDIUM, 0L, false);
    }

    public DoriaRangeMenu(int containerId, Inventory inventory, Context context, BlockPos corePos,
                          int displayedIntegrity, UUID recordId, UUID menuSessionId,
                          boolean ownerView, String ownerName, String sanctuaryName,
                          String inscription, DoriaSanctuarySize size, long createdAt,
                          boolean boundaryPreview) {
        // Sets the status to UNVERIFIED, the recall block to 0 ticks and tracking to off.
        // Opening's short constructor uses the same defaults.
        this(containerId, inventory, context, corePos, displayedIntegrity, recordId, menuSessionId,
                ownerView, ownerName, sanctuaryName, inscription, size, createdAt, boundaryPreview,
                CoreStatus.UNVERIFIED, 0, false);
    }

    public DoriaRangeMenu(int containerId, Inventory inventory, Context context, BlockPos corePos,
                          int displayedIntegrity, UUID recordId, UUID menuSessionId,
                          boolean ownerView, String ownerName, String sanctuaryName,
                          String inscription, DoriaSanctuarySize size, long createdAt,
                          boolean boundaryPreview, CoreStatus coreStatus,
                          int remoteRecallBlockedTicks, boolean trackingActive) {
        super(MenuTypeInit.DORIA_RANGE_MENU.get(), containerId);
        // Every input is normalised here. Negative integrity, creation time and tick counts become
        // 0. Null ids become the all-zero UUID and null strings become empty. A null size falls
        // back to MEDIUM and a null status to UNVERIFIED. The accessors therefore never return
        // null for these fields, but corePos must be non-null because it is dereferenced, and
        // context is stored as given.
        this.context = context;
        this.corePos = corePos.m_7949_();
        this.displayedIntegrity = Math.max(0, displayedIntegrity);
        this.recordId = recordId == null ? new UUID(0L, 0L) : recordId;
        this.menuSessionId = menuSessionId == null ? new UUID(0L, 0L) : menuSessionId;
        this.ownerView = ownerView;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.sanctuaryName = sanctuaryName == null ? "" : sanctuaryName;
        this.inscription = inscription == null ? "" : inscription;
        this.selectedSize = size == null ? DoriaSanctuarySize.MEDIUM : size;
        this.createdAt = Math.max(0L, createdAt);
        this.boundaryPreview = boundaryPreview;
        this.coreStatus = coreStatus == null ? CoreStatus.UNVERIFIED : coreStatus;
        this.remoteRecallBlockedTicks = Math.max(0, remoteRecallBlockedTicks);
        this.trackingActive = trackingActive;
    }

    /**
     * Validity is decided entirely by DoriaRitualManager, with no client-side shortcut like the
     * one in DoriaRelicMenu.
     */
    @Override
    public boolean m_6875_(Player player) {
        return DoriaRitualManager.isMenuValid(player, this);
    }

    /**
     * The menu has no slots, so a quick-move request always yields the empty stack.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // The close is passed to DoriaRitualManager only when the level's f_46443_ flag is false
        // and markCommitted has not been called.
        if (!player.m_9236_().f_46443_ && !committed) {
            DoriaRitualManager.onMenuClosed(player, this);
        }
    }

    public Context context() {
        return context;
    }

    public BlockPos corePos() {
        return corePos;
    }

    public int displayedIntegrity() {
        return displayedIntegrity;
    }

    public UUID recordId() {
        return recordId;
    }

    public UUID menuSessionId() {
        return menuSessionId;
    }

    public boolean ownerView() {
        return ownerView;
    }

    public String ownerName() {
        return ownerName;
    }

    public String sanctuaryName() {
        return sanctuaryName;
    }

    public String inscription() {
        return inscription;
    }

    public long createdAt() {
        return createdAt;
    }

    public boolean boundaryPreview() {
        return boundaryPreview;
    }

    public void setBoundaryPreview(boolean boundaryPreview) {
        this.boundaryPreview = boundaryPreview;
    }

    public CoreStatus coreStatus() {
        return coreStatus;
    }

    public int remoteRecallBlockedTicks() {
        return remoteRecallBlockedTicks;
    }

    public boolean trackingActive() {
        return trackingActive;
    }

    public void setTrackingActive(boolean trackingActive) {
        this.trackingActive = trackingActive;
    }

    public DoriaSanctuarySize selectedSize() {
        return selectedSize;
    }

    /**
     * A null size is ignored and the previous choice is kept.
     */
    public void setSelectedSize(DoriaSanctuarySize selectedSize) {
        if (selectedSize != null) {
            this.selectedSize = selectedSize;
        }
    }

    /**
     * Overwrites the editable sanctuary fields with the same normalisation as the constructor. The
     * one difference is that a null size keeps the current size instead of falling back to MEDIUM.
     */
    public void applySanctuaryState(int integrity, String name, String inscription,
                                    DoriaSanctuarySize size, boolean boundaryPreview) {
        this.displayedIntegrity = Math.max(0, integrity);
        this.sanctuaryName = name == null ? "" : name;
        this.inscription = inscription == null ? "" : inscription;
        if (size != null) {
            this.selectedSize = size;
        }
        this.boundaryPreview = boundaryPreview;
    }

    /**
     * Call this before the menu closes to stop m_6877_ from reporting the close.
     */
    public void markCommitted() {
        this.committed = true;
    }

    public enum Context {
        PLACEMENT,
        RECALL,
        SANCTUARY,
        RESONANCE
    }

    public enum CoreStatus {
        PRESENT,
        UNVERIFIED,
        MISSING
    }

    /**
     * Reads the opening buffer in a fixed order that the writer must match. Context, core
     * position, integrity and session id always come first. SANCTUARY and RESONANCE then carry, in
     * order, the record id, owner flag, owner name, sanctuary name, inscription, size, creation
     * time, preview flag, core status, recall block ticks and tracking flag. PLACEMENT carries
     * only a size, and RECALL carries nothing more.
     */
    private static Opening readOpening(FriendlyByteBuf data) {
        Context context = data.m_130066_(Context.class);
        BlockPos pos = data.m_130135_();
        int displayedIntegrity = data.m_130242_();
        // The session id comes before the record id in the buffer, even though Opening lists the
        // record id first. Java evaluates arguments left to right, so the reads below follow
        // Opening's parameter order.
        UUID openingSessionId = data.m_130259_();
        if (context == Context.SANCTUARY || context == Context.RESONANCE) {
            return new Opening(context, pos, displayedIntegrity,
                    data.m_130259_(), openingSessionId, data.readBoolean(),
                    data.m_130136_(64), data.m_130136_(64), data.m_130136_(96),
                    data.m_130066_(DoriaSanctuarySize.class), data.m_130258_(), data.readBoolean(),
                    data.m_130066_(CoreStatus.class), data.m_130242_(), data.readBoolean());
        }
        // Only the placement context carries a size; recall falls back to the default.
        DoriaSanctuarySize size = context == Context.PLACEMENT
                ? data.m_130066_(DoriaSanctuarySize.class)
                : DoriaSanctuarySize.MEDIUM;
        // Contexts without sanctuary data get empty defaults. Through Opening's short constructor
        // they also get an UNVERIFIED status.
        return new Opening(context, pos, displayedIntegrity, new UUID(0L, 0L), openingSessionId,
                false, "", "", "", size, 0L, false);
    }

    private record Opening(Context context, BlockPos corePos, int integrity, UUID recordId,
                           UUID menuSessionId, boolean ownerView, String ownerName,
                           String sanctuaryName, String inscription, DoriaSanctuarySize size,
                           long createdAt, boolean boundaryPreview, CoreStatus coreStatus,
                           int remoteRecallBlockedTicks, boolean trackingActive) {
        /**
         * Used for contexts without sanctuary data. It fills the three status fields with the same
         * defaults as the public constructor that omits them.
         */
        private Opening(Context context, BlockPos corePos, int integrity, UUID recordId,
                        UUID menuSessionId, boolean ownerView, String ownerName,
                        String sanctuaryName, String inscription, DoriaSanctuarySize size,
                        long createdAt, boolean boundaryPreview) {
            this(context, corePos, integrity, recordId, menuSessionId, ownerView, ownerName,
                    sanctuaryName, inscription, size, createdAt, boundaryPreview,
                    CoreStatus.UNVERIFIED, 0, false);
        }
    }
}
