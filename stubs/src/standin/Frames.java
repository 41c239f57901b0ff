/*
 * Stand-in for the modem server: the frame format of the client's utils.Transfer,
 * "$$$<length>$<message>$<crc32>$$$" (length in chars, CRC32 over the message's UTF-8 bytes).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

final class Frames {
    private static final String END = "$$$";

    private Frames() {
    }

    /**
     * Reads one frame and returns its message, or null when the peer closed the connection.
     */
    static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 2 * END.length() && endsWithEnd(sb)) {
                return check(sb.toString());
            }
        }
        return null;
    }

    private static boolean endsWithEnd(StringBuilder sb) {
        int n = sb.length();
        return sb.charAt(n - 1) == '$' && sb.charAt(n - 2) == '$' && sb.charAt(n - 3) == '$';
    }

    private static String check(String frame) throws IOException {
        if (!frame.startsWith(END)) throw new IOException("frame does not start with " + END);
        String body = frame.substring(END.length(), frame.length() - END.length());
        int first = body.indexOf('$'), last = body.lastIndexOf('$');
        if (first <= 0 || last <= first) throw new IOException("bad frame");
        String message = body.substring(first + 1, last);
        try {
            if (Integer.parseInt(body.substring(0, first)) != message.length()
                    || Long.parseLong(body.substring(last + 1)) != crc(message)) {
                throw new IOException("frame length or CRC mismatch");
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad frame: " + e.getMessage());
        }
        return message;
    }

    static void write(OutputStream out, String message) throws IOException {
        String frame = END + message.length() + "$" + message + "$" + crc(message) + END;
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static long crc(String message) {
        CRC32 crc = new CRC32();
        crc.update(message.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
