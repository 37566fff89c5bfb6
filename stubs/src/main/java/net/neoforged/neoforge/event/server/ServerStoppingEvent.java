/* Stand-in for NeoForge/FML (not its code): only what ivrenderfix and the stand-in host use. */
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
