/*
 * Runs the client through logging in and out, and through each way a login can be refused. Each
 * refusal is matched to the text the client shows. The tests change the shared
 * HostConnection.PORT, or log a second link in first, and undo this in finally or
 * try-with-resources, so later tests get a normal login.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JLabel;

import org.junit.Test;

import service.ServiceMessage;

import enums.ServiceMessageType;

import utils.TestLink;

/**
 * Logging in and out, and each refused login with its own message.
 */
public class LoginTest {

	@Test
	public void logInShowsTheDevicesAndLogOutReturnsToTheLoginPanel() throws Exception {
		// Logs out first, so the login below goes through the login panel instead of reusing a
		// session.
		TestClient.loggedOut();
		TestClient.loggedIn();
		assertTrue(MainWindow.devicesTable.isShowing());
		TestClient.menu(MainWindow.language[507]);
		TestClient.waitFor(MainWindow::isLoginShowing);
	}

	@Test
	public void wrongPasswordAndUserAlreadyInAreRefused() throws Exception {
		TestClient.loggedOut();
		TestClient.logIn("operator", "wrong");
		assertEquals(MainWindow.language[251], TestClient.closeMessage());

		// A second link logs in as the same user first, so the client's own login is refused with
		// the "already logged in" text.
		try (TestLink other = new TestLink("localhost", MainWindow.PORT)) {
			assertEquals(ServiceMessageType.ACCESS, other.ask(ServiceMessage.getAuthorization("operator", "operator")).getType());
			TestClient.logIn("operator", "operator");
			assertEquals(MainWindow.language[449], TestClient.closeMessage());
		}
		assertTrue(MainWindow.isLoginShowing());
	}

	@Test
	public void noServerAndAnotherServerVersionAreRefused() throws Exception {
		TestClient.loggedOut();
		// The port is shared and static, so it is saved here and restored in the finally block for
		// the tests that follow.
		Integer port = HostConnection.PORT;
		try {
			// With port 1 the login is expected to fail with the no-server message.
			HostConnection.PORT = 1;
			TestClient.logIn("operator", "operator");
			assertEquals(MainWindow.language[506], TestClient.closeMessage());

			// Copies the server settings with version 4.1 and port 4343, and starts a second
			// server from them, so the client meets a server of another version.
			Properties settings = TestClient.settings(TestClient.STANDIN_SETTINGS);
			settings.setProperty("version", "4.1");
			settings.setProperty("port", "4343");
			Path file = Paths.get("standin-4.1.properties");
			try (var out = Files.newBufferedWriter(file)) {
				settings.store(out, null);
			}
			TestClient.startServer(file);
			HostConnection.PORT = 4343;
			TestClient.logIn("operator", "operator");
			// A version mismatch ends on the login panel with a label showing the message, not in
			// a closable message box.
			TestClient.waitFor(() -> MainWindow.isLoginShowing() && TestClient.find(MainWindow.loginPanel, JLabel.class)
					.stream().anyMatch(l -> l.getText().equals(MainWindow.language[269])));
		} finally {
			TestClient.loggedOut();
			HostConnection.PORT = port;
		}
	}
}
