/*
 * Immutable identity carried by a blessed item: owner, source relic, blessed item and a revision
 * of at least 1. Acceptance is plain record equality, so an identity differing only in revision is
 * rejected.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.UUID;

public record DoriaBlessingIdentity(UUID ownerId, UUID sourceRelicId,
                                    UUID blessedItemId, long revision) {
    public DoriaBlessingIdentity {
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(sourceRelicId, "sourceRelicId");
        Objects.requireNonNull(blessedItemId, "blessedItemId");
        if (revision < 1L) {
            throw new IllegalArgumentException("revision must be positive");
        }
    }

    public boolean accepts(DoriaBlessingIdentity presented) {
        return equals(presented);
    }
}
