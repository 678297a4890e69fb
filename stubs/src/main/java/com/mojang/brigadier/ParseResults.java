// Stand-in for Brigadier's ParseResults: just what this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    private final S source;
    private final CommandNode<S> node;
    private final Map<String, Object> arguments;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(S source, CommandNode<S> node, Map<String, Object> arguments, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public S getSource() { return source; }
    /** The last node the input reached, or null when not even the first word matched. */
    public CommandNode<S> getNode() { return node; }
    public Map<String, Object> getArguments() { return arguments; }
    public StringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
