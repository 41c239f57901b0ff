package channelserver;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one GPIO input of a device. The devices table keeps them as "gpio=state" pairs joined
 * by ',', e.g. "1=0,2=1,3=0".
 */
public class Gpio {
	public final byte gpio;
	public final byte state;

	public Gpio(byte gpio, byte state) {
		this.gpio = gpio;
		this.state = state;
	}

	/**
	 * Pairs that are not "number=number" are skipped; an empty text gives an empty list.
	 */
	public static List<Gpio> parse(String text) {
		List<Gpio> list = new ArrayList<>();
		for (String pair : text.split(",")) {
			String[] p = pair.trim().split("=");
			try {
				list.add(new Gpio(Byte.parseByte(p[0]), Byte.parseByte(p[1])));
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return gpio + "=" + state;
	}
}
