/*
 * Stand-in for a SENTR UPS (a device), to run behind socat, which gives it a pseudo-terminal that the
 * program opens as its serial port:
 *   socat PTY,link=/tmp/ttyUPS,raw,echo=0 EXEC:"java -cp target/netman.jar standin.UpsStandIn stubs/ups-3104.txt"
 * Each answer is built from the byte values in the file (index=value lines, every other byte 0),
 * read again at every request, so the UPS state can be changed while it runs. Each request it gets
 * is printed on standard error.
 */
package standin;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpsStandIn {

    static final int STANDARD = 103, EXTENDED = 164, HISTORY = 5;

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = new FileOutputStream(FileDescriptor.out);
        int record = HISTORY;

        while (true) {
            int code = in.read();
            if (code < 0) {
                return;
            }
            // B0 cc lo hi sum: extended status and commands; BF: the BMS frame, 14 bytes
            byte[] request = new byte[code == 0xB0 ? 5 : code == 0xBF ? 14 : 1];
            request[0] = (byte) code;
            in.readFully(request, 1, request.length - 1);
            StringBuilder line = new StringBuilder("request:");
            for (byte b : request) {
                line.append(String.format(" %02X", b & 0xFF));
            }
            System.err.println(line);

            byte[] values = values(args[0]);
            byte[] answer;
            switch (code) {
                case 0xC0:
                case 0xF0:
                    answer = answer(code, STANDARD, values);
                    break;
                case 0xB0:
                case 0xBF:
                    answer = answer(0xB0, EXTENDED, values);
                    break;
                case 0xE0:
                    // the history, record by record down to 0
                    record = record == 0 ? HISTORY - 1 : record - 1;
                    values[11] = (byte) record;
                    answer = answer(code, STANDARD, values);
                    break;
                default:
                    continue;
            }
            out.write(answer);
            out.flush();
        }
    }

    public static byte[] values(String file) throws IOException {
        byte[] values = new byte[EXTENDED];
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                String[] kv = line.split("=");
                values[Integer.parseInt(kv[0].trim())] = (byte) (int) Integer.decode(kv[1].trim());
            }
        }
        return values;
    }

    /** Byte 0 the code, byte 1 the length, then a 16-bit little-endian sum: of bytes 0..99 for a standard answer. */
    public static byte[] answer(int code, int length, byte[] values) {
        byte[] answer = new byte[length];
        System.arraycopy(values, 2, answer, 2, length - 4);
        answer[0] = (byte) code;
        answer[1] = (byte) length;
        int sum = 0;
        for (int i = 0; i < (length == STANDARD ? 100 : length - 2); i++) {
            sum += answer[i] & 0xFF;
        }
        answer[length - 2] = (byte) sum;
        answer[length - 1] = (byte) (sum >> 8);
        return answer;
    }
}
