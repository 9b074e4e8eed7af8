/*
 * Stand-in for the card's SNMP agent (another program). Without arguments it prints each 35-byte
 * notification that the SNMP bridge sends to UDP 30000 on this machine; with arguments it sends one
 * 17-byte command to the bridge on UDP 29000 and ends:
 *   AgentStandIn command value [shutdownDelay restoreDelay output]
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AgentStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // byte 0 the command, then little-endian ints: value, shutdown delay, restore delay, output
            ByteBuffer command = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
            command.put((byte) Integer.parseInt(args[0]));
            for (int i = 1; i < 5; i++) {
                command.putInt(i < args.length ? Integer.decode(args[i]) : 0);
            }
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(command.array(), 17, InetAddress.getLoopbackAddress(), 29000));
            }
            return;
        }

        try (DatagramSocket socket = new DatagramSocket(30000)) {
            DatagramPacket pack = new DatagramPacket(new byte[35], 35);
            while (true) {
                socket.receive(pack);
                System.out.println(describe(ByteBuffer.wrap(pack.getData()).order(ByteOrder.LITTLE_ENDIAN)));
            }
        }
    }

    static String describe(ByteBuffer n) {
        switch (n.get(0)) {
            case 0:
                return String.format("alarm table %s row %d: alarm %d since %d ms",
                        n.get(2) == 0 ? "RFC1628" : "Riello", n.get(1), n.getInt(5), n.getInt(9));
            case 1:
            case 2:
                return String.format("alarm %s: RFC1628 %d, Riello %d, %d alarms",
                        n.get(0) == 1 ? "added" : "removed", n.get(5), n.get(7), n.get(9));
            case 3:
                return String.format("on battery: %d minutes left, %d s on battery", n.getInt(1), n.getInt(5));
            case 4:
                return "battery test completed";
            case 5:
                return String.format("Riello alarm %d: state %d, time %d", n.getShort(5), n.get(7), n.getInt(1));
            default:
                return "unknown notification " + n.get(0);
        }
    }
}
