package utils;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import service.ServiceMessage;

/**
 * A second connection to the server, as another client would open it, framed by Transfer.
 */
public class TestLink implements AutoCloseable {
	private final Socket socket;

	public TestLink(String host, int port) throws IOException {
		socket = new Socket(host, port);
	}

	public ServiceMessage ask(ServiceMessage message) throws IOException, InterruptedException {
		Transfer.post(socket, new String(message.serialize(), StandardCharsets.US_ASCII));
		return ServiceMessage.deserialize(Transfer.get(socket, 5000).getBytes());
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
