/*
 * Registers the client-side ivrenderfix command with five subcommands. Status and inspect print a
 * diagnostics report. Refresh and refreshall print the lines returned by recovery for the current
 * target or for all loaded vehicles. Debug flips the runtime debug toggle. Output goes both to the
 * player's chat and to the mod log.
 */
package com.quavovik.ivrenderfix.client;

import com.mojang.brigadier.CommandDispatcher;
import com.quavovik.ivrenderfix.client.diagnostics.IVInspector;
import com.quavovik.ivrenderfix.client.diagnostics.InspectionReport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class IVRenderFixCommands {
    private IVRenderFixCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ivrenderfix")
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.literal("inspect")
                        .executes(context -> inspect(context.getSource())))
                .then(Commands.literal("refresh")
                        .executes(context -> refresh(context.getSource())))
                .then(Commands.literal("refreshall")
                        .executes(context -> refreshAll(context.getSource())))
                .then(Commands.literal("debug")
                        .executes(context -> debug(context.getSource()))));
    }

    /**
     * Each report line is sent as a separate chat message, while the log receives the whole report
     * as one entry.
     */
    private static int status(CommandSourceStack source) {
        InspectionReport report = IVInspector.status();
        for (String line : report.lines()) {
            // The false flag asks that the feedback not be broadcast to operators.
            source.sendSuccess(() -> Component.literal(line), false);
        }
        ClientInit.LOGGER.info("{}", report.asLogText());
        // Returning 1 reports one successful execution to Brigadier.
        return 1;
    }

    private static int inspect(CommandSourceStack source) {
        InspectionReport report = IVInspector.inspect();
        for (String line : report.lines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        ClientInit.LOGGER.info("{}", report.asLogText());
        return 1;
    }

    private static int refresh(CommandSourceStack source) {
        // Unlike status, each line is logged separately as it is sent.
        for (String line : IVRenderFixRecovery.refreshCurrentTarget()) {
            source.sendSuccess(() -> Component.literal(line), false);
            ClientInit.LOGGER.info("{}", line);
        }
        return 1;
    }

    private static int refreshAll(CommandSourceStack source) {
        for (String line : IVRenderFixRecovery.refreshAllLoaded()) {
            source.sendSuccess(() -> Component.literal(line), false);
            ClientInit.LOGGER.info("{}", line);
        }
        return 1;
    }

    private static int debug(CommandSourceStack source) {
        boolean enabled = IVRenderFixClientState.toggleDebug();
        source.sendSuccess(() -> Component.literal("IV Render Fix debug " + (enabled ? "enabled" : "disabled") + "."), false);
        ClientInit.LOGGER.info("IV Render Fix debug {} by client command.", enabled ? "enabled" : "disabled");
        // The result reports the new toggle state: 1 when debug was switched on, 0 when it was
        // switched off.
        return enabled ? 1 : 0;
    }
}
