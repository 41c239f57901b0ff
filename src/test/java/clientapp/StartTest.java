/*
 * Covers startup: checks the language table against the source texts, the process id kept through
 * ParseFiles, and LaunchController.control's handling of a stored id of another start. A replaced
 * SecurityManager turns System.exit into an exception so that the exit status can be read. A
 * login-panel test checks the window's texts against the same table.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.LaunchController;

/**
 * The single-instance check and the language table the start loads.
 */
public class StartTest {

	/**
	 * Tests that do not start the client still need the table in MainWindow.language.
	 */
	@BeforeClass
	public static void loadLanguage() {
		MainWindow.language = MainWindow.loadLanguage();
	}

	@Test
	public void everyUsedTextIsInTheLanguageTable() throws IOException {
		// Matches only literal indexes such as language[53]; computed indexes are not checked.
		Pattern use = Pattern.compile("language\\[(\\d+)]");
		try (Stream<Path> files = Files.walk(TestClient.ROOT.resolve("src/main/java"))) {
			files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
				try {
					Matcher m = use.matcher(Files.readString(f));
					while (m.find()) {
						int index = Integer.parseInt(m.group(1));
						// An index past the end of the table fails the test with an exception
						// rather than this message.
						assertFalse(f + " uses language[" + index + "]", MainWindow.language[index].isBlank());
					}
				} catch (IOException e) {
					// Files.readString throws a checked exception, which the forEach lambda cannot
					// pass on.
					throw new IllegalStateException(e);
				}
			});
		}
	}

	@Test
	public void aStaleIdIsReplacedByTheBareIdOfThisStart() {
		// The stored id includes an "@" and a name, which differs from this process's runtime
		// name.
		ParseFiles.setPid("2147483646@elsewhere");
		LaunchController.control();
		assertEquals(String.valueOf(ProcessHandle.current().pid()), ParseFiles.getPid());
	}

	/**
	 * As a SecurityException, it can be thrown from checkExit and carries the status out of the
	 * exit call.
	 */
	private static class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void aSecondStartShowsTheErrorAndExitsWithNine() throws InterruptedException {
		// this test process is the running instance that the last start stored
		ParseFiles.setPid(ManagementFactory.getRuntimeMXBean().getName());
		String[] shown = new String[1];
		// The message box is closed from another thread, because control does not return until the
		// box closes.
		Thread closer = new Thread(() -> {
			try {
				shown[0] = TestClient.closeMessage();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		closer.start();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled(status);
			}
		});
		try {
			LaunchController.control();
			fail("no exit");
		} catch (ExitCalled e) {
			assertEquals(9, e.status);
		} finally {
			// Removing the manager lets later tests and the JVM exit normally.
			System.setSecurityManager(null);
		}
		// The join is bounded, so a box that never appears leaves shown[0] null and fails the
		// assertion below.
		closer.join(5000);
		assertEquals(MainWindow.language[500], shown[0]);
	}

	@Test
	public void theWindowOpensOnItsLoginPanel() throws Exception {
		// Logs out first if a test has already logged in, so the login panel is showing.
		TestClient.loggedOut();
		for (JLabel label : TestClient.find(MainWindow.loginPanel, JLabel.class)) {
			if (label.getText().isBlank()) continue; // the status line
			assertTrue(label.getText(), List.of(MainWindow.language).contains(label.getText()));
		}
		assertEquals(MainWindow.language[502], TestClient.find(MainWindow.loginPanel, JButton.class).get(0).getText());
	}
}
