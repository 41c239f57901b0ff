package clientapp;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Starts the client once per test run, as MainWindow.main does, and waits for what the tests read.
 */
public class TestClient {

	public static synchronized void start() throws Exception {
		if (MainWindow.mw != null) return;
		ParseFiles.setPid("2147483646");
		MainWindow.main(new String[0]);
		waitFor(() -> MainWindow.mw.isShowing());
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			TimeUnit.MILLISECONDS.sleep(100);
		}
	}

	/** Runs on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Every component under the container, of the given class. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}
}
