/*
 * An immutable ordered list of causal nodes, each pairing a role with a region membership. The
 * chain reports whether the memberships differ and which sanctuary ids appear.
 */
package com.example.mymod.doria;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record DoriaCausalChain(List<DoriaCausalNode> nodes) {
    public DoriaCausalChain {
        Objects.requireNonNull(nodes, "nodes");
        // The copy isolates the chain from later changes to the caller's list and throws on any
        // null node.
        nodes = List.copyOf(nodes);
    }

    public static DoriaCausalChain of(DoriaCausalNode... nodes) {
        return new DoriaCausalChain(List.of(nodes));
    }

    /**
     * A chain of zero or one node never crosses. Otherwise any node whose membership is not equal
     * to the first node's counts, such as an owner inside a sanctuary and a target outside it.
     */
    public boolean crossesBoundary() {
        if (nodes.size() < 2) {
            return false;
        }
        DoriaRegionMembership first = nodes.get(0).membership();
        return nodes.stream().skip(1)
                .map(DoriaCausalNode::membership)
                .anyMatch(membership -> !first.equals(membership));
    }

    public Set<UUID> involvedSanctuaries() {
        // A linked set keeps ids in first-seen order and drops duplicates. Nodes without a
        // sanctuary id add nothing.
        Set<UUID> ids = new LinkedHashSet<>();
        for (DoriaCausalNode node : nodes) {
            node.membership().sanctuaryId().ifPresent(ids::add);
        }
        return Collections.unmodifiableSet(ids);
    }
}
