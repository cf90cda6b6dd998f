// Stand-in for the device at the far end of a serial line (a UPS, a transfer switch, a power
// strip, an inverter). It is not the device: it answers each request with the reply that a script
// gives for it.
//
//   java stubs/SerialDevice.java PORT SCRIPT
//
// A script line is "REQUEST REPLY" in hex: the reply of the first line whose REQUEST the request
// starts with is written back (a line with no REPLY answers nothing). Lines starting with # are
// comments. The script is read again for each request, so it can be edited while this runs.
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class SerialDevice {

    public static void main(String[] args) throws Exception {
        String port = args[0];
        new ProcessBuilder("stty", "-F", port, "raw", "-echo").inheritIO().start().waitFor();
        try (InputStream in = new FileInputStream(port); OutputStream out = new FileOutputStream(port)) {
            while (true) {
                String request = readBurst(in);
                System.out.println("< " + request);
                String reply = replyTo(request, Path.of(args[1]));
                if (reply == null) continue;
                out.write(bytes(reply));
                out.flush();
                System.out.println("> " + reply);
            }
        }
    }

    /** Reads bytes until the line has been quiet for 50 ms, as hex. */
    static String readBurst(InputStream in) throws Exception {
        StringBuilder hex = new StringBuilder();
        hex.append(String.format("%02X", in.read()));
        while (true) {
            Thread.sleep(50);
            if (in.available() == 0) return hex.toString();
            while (in.available() > 0) hex.append(String.format("%02X", in.read()));
        }
    }

    static String replyTo(String request, Path script) throws Exception {
        for (String line : Files.readAllLines(script)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (request.startsWith(words[0].toUpperCase())) return words.length > 1 ? words[1].toUpperCase() : null;
        }
        return null;
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
