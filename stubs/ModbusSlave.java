// Stand-in for the BMS: a Modbus TCP slave on 127.0.0.1 that answers function 3 (read holding
// registers) with the register values it is given, one connection at a time.
//
//   java stubs/ModbusSlave.java [-p PORT] VALUE...      (PORT 502 by default)
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ModbusSlave {

    public static void main(String[] args) throws Exception {
        int port = 502;
        List<Integer> registers = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) port = Integer.parseInt(args[++i]);
            else registers.add(Integer.decode(args[i]));
        }
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Modbus slave on 127.0.0.1:" + port + " registers " + registers);
            while (true) {
                try (Socket s = server.accept()) {
                    serve(new DataInputStream(s.getInputStream()), new DataOutputStream(new BufferedOutputStream(s.getOutputStream())), registers);
                } catch (Exception e) {
                    System.out.println("connection closed: " + e.getMessage());
                }
            }
        }
    }

    static void serve(DataInputStream in, DataOutputStream out, List<Integer> registers) throws Exception {
        while (true) {
            int transaction = in.readUnsignedShort();
            // The protocol identifier is read but not checked here, whereas the Modbus TCP
            // specification requires it to be 0.
            in.readUnsignedShort(); // protocol
            byte[] pdu = new byte[in.readUnsignedShort()];
            in.readFully(pdu);
            int unit = pdu[0], function = pdu[1];
            int start = (pdu[2] & 0xFF) << 8 | (pdu[3] & 0xFF);
            int count = (pdu[4] & 0xFF) << 8 | (pdu[5] & 0xFF);
            System.out.println("< transaction " + transaction + " unit " + unit + " function " + function + " registers "
                + start + ".." + (start + count - 1));
            out.writeShort(transaction);
            out.writeShort(0);
            if (function != 3) {
                out.writeShort(3);
                out.write(new byte[] {(byte) unit, (byte) (function | 0x80), 1});
            } else {
                out.writeShort(3 + 2 * count);
                out.write(new byte[] {(byte) unit, 3, (byte) (2 * count)});
                // Registers past the given list read as 0 here, where a slave following the Modbus
                // specification answers exception 2, illegal data address.
                for (int r = start; r < start + count; r++) out.writeShort(r < registers.size() ? registers.get(r) : 0);
            }
            out.flush();
        }
    }
}
