/*
 * Stores a record id, owner id, owner name and displayed integrity on the sanctuary core block
 * entity and carries them through its tag. mirror sets all four at once and then calls m_6596_.
 * m_183515_ writes the values under the four keys. m_142466_ reads them back and treats absent
 * keys as null ids or full integrity. Integrity is held in 0..CORE_MAX_INTEGRITY on both the
 * mirror and the load path.
 */
package com.example.mymod.doria.block;

import com.example.mymod.doria.DoriaContent;
import com.example.mymod.doria.DoriaRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class DoriaSanctuaryCoreBlockEntity extends BlockEntity {
    private static final String RECORD_ID_KEY = "record_id";
    private static final String OWNER_ID_KEY = "owner_id";
    private static final String OWNER_NAME_KEY = "owner_name";
    private static final String INTEGRITY_KEY = "integrity";

    private UUID recordId;
    private UUID ownerId;
    private String ownerName = "";
    /**
     * Starting at CORE_MAX_INTEGRITY means a new entity shows full integrity until mirror or a
     * load sets it.
     */
    private int displayedIntegrity = DoriaRules.CORE_MAX_INTEGRITY;

    public DoriaSanctuaryCoreBlockEntity(BlockPos blockPos, BlockState blockState) {
        super(DoriaContent.SANCTUARY_CORE_BLOCK_ENTITY.get(), blockPos, blockState);
    }

    /**
     * Ids are stored as given and may be null. A null name becomes "". Integrity is clamped, so -5
     * becomes 0 and any value above CORE_MAX_INTEGRITY becomes CORE_MAX_INTEGRITY.
     */
    public void mirror(UUID recordId, UUID ownerId, String ownerName, int displayedIntegrity) {
        this.recordId = recordId;
        this.ownerId = ownerId;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.displayedIntegrity = Math.max(0, Math.min(DoriaRules.CORE_MAX_INTEGRITY, displayedIntegrity));
        m_6596_();
    }

    public UUID recordId() {
        return recordId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String ownerName() {
        return ownerName;
    }

    public int displayedIntegrity() {
        return displayedIntegrity;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Null ids are left out of the tag instead of being written, so their absence is what
        // marks them as null on load.
        if (recordId != null) {
            tag.m_128362_(RECORD_ID_KEY, recordId);
        }
        if (ownerId != null) {
            tag.m_128362_(OWNER_ID_KEY, ownerId);
        }
        // The name is written unconditionally; it is never null because both the field default and
        // mirror replace null with "".
        tag.m_128359_(OWNER_NAME_KEY, ownerName);
        tag.m_128405_(INTEGRITY_KEY, displayedIntegrity);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Each id key is checked before it is read, so a key skipped at save time restores null.
        recordId = tag.m_128403_(RECORD_ID_KEY) ? tag.m_128342_(RECORD_ID_KEY) : null;
        ownerId = tag.m_128403_(OWNER_ID_KEY) ? tag.m_128342_(OWNER_ID_KEY) : null;
        ownerName = tag.m_128461_(OWNER_NAME_KEY);
        // A missing integrity key falls back to full integrity, and the clamp is applied again so
        // out-of-range stored values are pulled back into range.
        displayedIntegrity = Math.max(0, Math.min(DoriaRules.CORE_MAX_INTEGRITY,
                tag.m_128441_(INTEGRITY_KEY) ? tag.m_128451_(INTEGRITY_KEY) : DoriaRules.CORE_MAX_INTEGRITY));
    }
}
