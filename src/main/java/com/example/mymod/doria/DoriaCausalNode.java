/*
 * Pairs one causal role with the region membership it belongs to; neither may be null.
 */
package com.example.mymod.doria;

import java.util.Objects;

public record DoriaCausalNode(DoriaCausalRole role, DoriaRegionMembership membership) {
    public DoriaCausalNode {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(membership, "membership");
    }
}
