/*
 * Stand-in for the game server, which is not rebuilt here. It answers only the server query protocol the
 * launcher uses (UDP, on this machine): 'i' (server info: password flag, players, max players, host name,
 * game mode, language) and 'p' (ping: the 4 bytes echoed), from its own state given on the command line.
 * Run: java stubs/servers/GameServer.java [port=7777] [players=12] [max=500] [password=""]
 */
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class GameServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        int players = args.length > 1 ? Integer.parseInt(args[1]) : 12;
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 500;
        boolean password = args.length > 3 && !args[3].isEmpty();
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("Game server stand-in on 127.0.0.1:" + port + " (" + players + "/" + max
                    + (password ? ", password" : "") + ")");
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                if (in.getLength() < 11 || buf[0] != 'S' || buf[1] != 'A' || buf[2] != 'M' || buf[3] != 'P') continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(buf, 0, 11);
                if (buf[10] == 'i') {
                    out.write(password ? 1 : 0);
                    writeShort(out, players);
                    writeShort(out, max);
                    writeString(out, "Redwood");
                    writeString(out, "RP");
                    writeString(out, "Russian");
                } else if (buf[10] == 'p' && in.getLength() >= 15) {
                    out.write(buf, 11, 4);
                } else {
                    continue;
                }
                byte[] reply = out.toByteArray();
                socket.send(new DatagramPacket(reply, reply.length, in.getAddress(), in.getPort()));
            }
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 4; i++) out.write((b.length >> (8 * i)) & 0xFF);
        out.write(b, 0, b.length);
    }
}
