/*
 * Picks, from candidate copies, the value held by the canonical owner with the lowest stable
 * order. The result is empty when the list is empty or no candidate is owner-held.
 */
package com.example.mymod.doria;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DoriaCanonicalClaimResolver {
    private DoriaCanonicalClaimResolver() {
    }

    public static <T> Optional<T> chooseOwnerCopy(List<Candidate<T>> candidates) {
        return candidates.stream()
                .filter(Candidate::ownedByCanonicalOwner)
                .min((left, right) -> Integer.compare(
                        left.stableOrder(), right.stableOrder()))
                .map(Candidate::value);
    }

    /**
     * Construction rejects a null value and a negative stableOrder, so the comparison only ever
     * sees non-negative orders.
     */
    public record Candidate<T>(T value, boolean ownedByCanonicalOwner, int stableOrder) {
        public Candidate {
            Objects.requireNonNull(value, "value");
            if (stableOrder < 0) {
                throw new IllegalArgumentException("stableOrder must not be negative");
            }
        }
    }
}
