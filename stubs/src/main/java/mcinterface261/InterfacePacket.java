/* Stand-in for Immersive Vehicles/MTS (not its code): only the fields and methods ivrenderfix reads or calls, and what the stand-in host needs. */
package mcinterface261;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class InterfacePacket {
    private InterfacePacket() {
    }

    /**
     * Encodes the packet once; the host has no network, so the bytes go nowhere further.
     */
    public static int sendToAllClients(String message) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        WrapperPacket.toBytes(new WrapperPacket(message), buffer);
        return buffer.size();
    }

    public static final class WrapperPacket {
        private final String message;

        public WrapperPacket(String message) {
            this.message = message;
        }

        public static void toBytes(WrapperPacket packet, ByteArrayOutputStream buffer) {
            buffer.writeBytes(packet.message.getBytes(StandardCharsets.UTF_8));
        }
    }
}
