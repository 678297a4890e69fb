// Stand-in for Minecraft's Path: just what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77403_() { return reached; }
    public int m_77398_() { return nodes.size(); }
    public BlockPos m_77406_() { return target; }
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }
    public void m_77393_(int index) { this.nextNodeIndex = index; }
}
