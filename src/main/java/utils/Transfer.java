/*
 * Frames strings over a socket. post wraps a message with its char length and a CRC32 of its UTF-8
 * bytes, then writes the frame in chunks. get polls the available bytes until the end marker
 * arrives, decodes the result as UTF-8 and passes it to assertString. assertString checks the
 * markers, the length and the checksum, then returns the payload. Any framing failure surfaces as
 * an IOException; a timeout surfaces as an InterruptedException.
 */
package utils;

import clientapp.MainWindow;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

class Transfer {

	private static final String END = "$$$";

	/**
	 * When the latest chunk is only a tail of "$$$", such as "$", the marker may span reads, so
	 * the whole buffer is checked. An empty first chunk returns false, which lets the read loop
	 * start.
	 */
	private static boolean isEnd(StringBuilder sb, String cur) {
		if (cur.endsWith(END))
			return true;
		else if (END.endsWith(cur)) {
			return sb.toString().endsWith(END);
		} else {
			return false;
		}
	}

	// Frame layout: $$$<length>$<message>$<crc32>$$$, written in 64000-char chunks
	public static void post(Socket socket, String message) throws IOException {
		CRC32 crc32 = new CRC32();
		crc32.update(message.getBytes(StandardCharsets.UTF_8));
		final int block = 64000;
		// The receiver splits on the first and last '$', so the payload may contain '$' as long as
		// the length and the checksum do not.
		String s = END + message.length() + "$" + message + "$" + crc32.getValue() + END;
		for (int i = 0; i < s.length(); i+= block) {
			socket.getOutputStream().write(s.substring(i, Math.min(i + block, s.length())).getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
		}
	}

	public static String get(Socket socket, int timeWait) throws IOException, InterruptedException {
		StringBuilder builder = new StringBuilder();


		int av = 0;
		String line = "";

		while (!isEnd(builder, line) && !MainWindow.stop) {
			int time = 0;
			// Polls every 5 ms. The counter restarts for each chunk, so timeWait limits the
			// silence between chunks, not the total time.
			while (time < timeWait && (av = socket.getInputStream().available()) <= 0 && !MainWindow.stop) {
				time += 5;
				TimeUnit.MILLISECONDS.sleep(5);
			}
			if (time >= timeWait || MainWindow.stop) {
				throw new InterruptedException("Time out exception (tilda="+time+"), (tilda_dead="+timeWait+")");
			}
			// Reads only what is already available, so one frame may take several passes. Each
			// byte is kept as one char, so a character split between reads is decoded whole below.
			line = new String(socket.getInputStream().readNBytes(av), StandardCharsets.ISO_8859_1);
			builder.append(line);
			TimeUnit.MILLISECONDS.sleep(5);
		}
		// The ISO-8859-1 round trip restores the exact received bytes before they are decoded as
		// UTF-8.
		line = new String(builder.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return assertString(line);
	}

	private static String assertString(String line) throws IOException {
		try {
			// A failing check or parse throws an IOException.
			check(line.startsWith(END) && line.endsWith(END));
			line = line.substring(END.length(), line.length() - END.length());
			int indexFirst = line.indexOf('$');
			int indexLast = line.lastIndexOf('$');
			// indexFirst above 0 requires at least one length digit, and the two indexes must
			// differ so the checksum field exists.
			check(0 < indexFirst && indexFirst < indexLast && indexLast < line.length());
			int size = Integer.parseInt(line.substring(0, indexFirst));
			String data = line.substring(indexFirst + 1, indexLast);
			long crc = Long.parseLong(line.substring(indexLast + 1));
			// Compared in chars after decoding, matching the count post wrote.
			check(size == data.length());
			CRC32 crc32 = new CRC32();
			crc32.update(data.getBytes(StandardCharsets.UTF_8));
			check(crc == crc32.getValue());
			return data;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}
	}

	private static void check(boolean frameIsValid) throws IOException {
		if (!frameIsValid) throw new IOException("Bad frame");
	}
}
