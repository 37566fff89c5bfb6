/*
 * Registers the ivrenderfix serverprofile command tree with start, stop and report subcommands.
 * Each subcommand hands the profiler's returned lines to one helper, which echoes them to the
 * sender and writes them to the server log.
 */
package com.quavovik.ivrenderfix.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

public final class IVServerCommands {
    private IVServerCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the serverprofile node, so it guards all three subcommands
        // at once.
        dispatcher.register(Commands.literal("ivrenderfix")
                .then(Commands.literal("serverprofile")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("start").executes(context -> send(context.getSource(), IVServerProfiler.start())))
                        .then(Commands.literal("stop").executes(context -> send(context.getSource(), IVServerProfiler.stop())))
                        .then(Commands.literal("report").executes(context -> send(context.getSource(), IVServerProfiler.report())))));
    }

    /**
     * Returns 1 for Brigadier's success count even when the list is empty and nothing is sent.
     */
    private static int send(CommandSourceStack source, List<String> lines) {
        for (String line : lines) {
            // False keeps the feedback from being broadcast to other operators.
            source.sendSuccess(() -> Component.literal(line), false);
            ServerInit.LOGGER.info("{}", line);
        }
        return 1;
    }
}
