/* Stand-in for brigadier (not its code): literal-only command trees, as ivrenderfix uses them. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One word of a command: who may use it, what it runs when the input ends here, and the words that
 * may follow.
 */
public class LiteralCommandNode<S> {
    private final String literal;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private Command<S> command;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * A second node of the same name merges into the first, as two registrations of one root do.
     */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        existing.requirement = node.requirement;
        for (LiteralCommandNode<S> child : node.children.values()) {
            existing.addChild(child);
        }
    }
}
