/*
 * Immutable value that says whether something is outside every sanctuary or inside one, identified
 * by its UUID.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record DoriaRegionMembership(Optional<UUID> sanctuaryId) {
    /**
     * One shared instance serves every outside() call.
     */
    private static final DoriaRegionMembership OUTSIDE = new DoriaRegionMembership(Optional.empty());

    /**
     * Rejects a null Optional; outside is always an empty Optional, never null.
     */
    public DoriaRegionMembership {
        Objects.requireNonNull(sanctuaryId, "sanctuaryId");
    }

    public static DoriaRegionMembership outside() {
        return OUTSIDE;
    }

    public static DoriaRegionMembership inside(UUID sanctuaryId) {
        return new DoriaRegionMembership(Optional.of(Objects.requireNonNull(sanctuaryId, "sanctuaryId")));
    }

    public boolean isInside() {
        return sanctuaryId.isPresent();
    }
}
