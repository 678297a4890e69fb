// Stand-in for Minecraft's EntitySelector: a player name, @s or @p.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) { this.selector = selector; }

    public ServerPlayer m_121168_(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = null;
        if (selector.equals("@s")) {
            found = source.m_230896_();
        } else if (selector.equals("@p")) {
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                double d = p.m_20182_().m_82557_(source.m_81371_());
                if (d < best) {
                    best = d;
                    found = p;
                }
            }
        } else {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_())
                if (p.m_36316_().getName().equalsIgnoreCase(selector)) found = p;
        }
        if (found == null) throw new CommandSyntaxException(Component.m_237115_("argument.entity.notfound.player"));
        return found;
    }
}
