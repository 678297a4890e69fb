// Stand-in for Brigadier's CommandDispatcher: just what this mod calls. Registers, parses and executes; suggests nothing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Gives the node left in the tree after addChild, which may be an earlier node of that
        // name; Brigadier returns the freshly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, source, new LinkedHashMap<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = reader.readUnquotedString();
                    if (!word.equals(literal.getLiteral())) continue;
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    args.put(argument.getName(), argument.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            StringReader rest = new StringReader(reader.getString());
            rest.setCursor(reader.getCursor());
            ParseResults<S> result;
            if (rest.canRead() && !child.getChildren().isEmpty()) {
                rest.skip();
                result = parseNodes(child, rest, source, args);
            } else {
                result = new ParseResults<>(source, child, args, rest, Map.of());
            }
            if (best == null || better(result, best)) best = result;
        }
        reader.setCursor(start);
        if (best != null) return best;
        StringReader at = new StringReader(reader.getString());
        at.setCursor(start);
        return new ParseResults<>(source, node == root ? null : node, arguments, at, errors);
    }

    /**
     * Brigadier ranks fully read input first, then candidates without errors; this one instead
     * falls back to a reached command, then the furthest cursor.
     */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead(), bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        if (aDone && (a.getNode().getCommand() != null) != (b.getNode().getCommand() != null)) return a.getNode().getCommand() != null;
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.error(parse.getNode() == null ? "Unknown command" : "Incorrect argument for command", reader);
        }
        CommandNode<S> node = parse.getNode();
        if (node == null || node.getCommand() == null) throw CommandSyntaxException.error("Unknown command", reader);
        // Only the reached node's command runs, without Brigadier's redirect, fork or
        // result-consumer handling.
        return node.getCommand().run(new CommandContext<>(parse.getSource(), reader.getString(), parse.getArguments()));
    }
}
