package utils;

import java.nio.charset.Charset;

public class HexConverter {
	public static final String HEX_PREFIX = "HEX:";

	/**
	 * Upper-case hex, two digits a byte: {0x01, 0xF4} gives "01F4".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static String bytesToPrintableHex(byte[] bytes) {
		return bytesToPrintableHex(bytes, false);
	}

	/**
	 * The text itself (Cp1251) when every byte is printable, else "HEX:" and the hex digits.
	 * With lineBreaks, CR, LF and tab count as printable too, as in answers to typed commands.
	 */
	public static String bytesToPrintableHex(byte[] bytes, boolean lineBreaks) {
		for (byte b : bytes) {
			int c = b & 0xFF;
			boolean printable = c >= 0x20 && c != 0x7F || lineBreaks && (c == '\r' || c == '\n' || c == '\t');
			if (!printable) {
				return HEX_PREFIX + bytesToHex(bytes);
			}
		}
		return new String(bytes, Charset.forName("Cp1251"));
	}
}
