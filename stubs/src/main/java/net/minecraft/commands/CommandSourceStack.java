/* Stand-in for Minecraft 26.1 (not its code): only what ivrenderfix and the stand-in host use. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissions = new PermissionSet(permissionLevel);
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * Shows the line to this source; the host has no other operators to broadcast to.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get().getString());
    }
}
