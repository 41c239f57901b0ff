package clientapp;

/**
 * Facts about the machine the client runs on.
 */
public class Writables {
	public static final boolean win = System.getProperty("os.name").toLowerCase().startsWith("windows");
}
