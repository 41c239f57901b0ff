/*
 * A thread that runs request and reply exchanges over one socket. addQuery stores a message in
 * queries under a new id. run sends the queries in ascending key order, waits for each reply and
 * moves it into answers. getQuery polls until its key leaves queries, then takes the answer. When
 * the queue is empty, run queues a keepalive and sleeps 50 ms, so the link is pinged between
 * requests; keepalives and caller queries draw from the same id counter.
 */
package utils;

import clientapp.HostConnection;
import clientapp.MainWindow;

import enums.StandardError;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import service.ServiceMessage;

public class Sender extends Thread {
	private Socket socket;
	private int timeWait;
	private final AtomicInteger id = new AtomicInteger();
	/**
	 * Sorted concurrent maps give ascending key order while other threads insert. forEach is
	 * weakly consistent, so entries added during a pass may or may not be seen by that pass.
	 */
	private final Map<Integer, ServiceMessage> queries = new ConcurrentSkipListMap<>();
	private final Map<Integer, ServiceMessage> answers = new ConcurrentSkipListMap<>();

	public Sender(Socket socket, int timeWait) {
		this.socket = socket;
		this.timeWait = timeWait;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void setTimeWait(int timeWait) {
		this.timeWait = timeWait;
	}

	@Override
	public void run() {
		while (!isInterrupted() && !socket.isClosed() && !MainWindow.stop) {
			while (!isInterrupted() && !queries.isEmpty() && !MainWindow.stop) {
				queries.forEach((key, query) -> {
					try {
						query.setKey(key);
						// serialize returns Base64 text, so decoding it as Cp1251 loses nothing.
						Transfer.post(socket, new String(query.serialize(), Charset.forName("Cp1251")));
						ServiceMessage message = ServiceMessage.deserialize(Transfer.get(socket,timeWait).getBytes());
						// A null reply throws an assertion error, which the Throwable handler
						// below catches.
						TestCase.assertNotNull(message);
						switch (message.getType()) {
							// The answer is stored before throwing, so a caller waiting on this
							// key still gets it.
							case CLOSECONNECTION -> {
								answers.put(key, message);
								throw new IOException("Normal down");
							}
							// Keepalive replies are dropped without storing an answer.
							case KEEPALIVE -> queries.remove(key);
							// The key stays in queries, so the caller keeps waiting while the next
							// pass sends a RETRY under the same key.
							case WAIT -> queries.put(key, ServiceMessage.retry(key));
							default -> {
								answers.put(key, message);
								queries.remove(key);
							}
						}
					} catch (Throwable e1) {
						// Neither "Normal down" nor exceptions without a message are logged.
						if (e1.getMessage() != null && !e1.getMessage().equals("Normal down")) {
							Logger.log(StandardError.SYSTEM, e1);
							Logger.log(query.getType() + ": " + e1.getMessage());
						}
						// Clearing the queue makes every waiting getQuery return. Those callers
						// get null because no answer was stored. Only the main connection's sender
						// takes the client offline; another one (a file download) just ends.
						clear();
						if (HostConnection.sender == Sender.this) HostConnection.disconnect();
					}
				});
			}
			// Added only once the queue has drained.
			queries.put(id.incrementAndGet(), ServiceMessage.keepAlive());
			try {
				TimeUnit.MILLISECONDS.sleep(50);
			} catch (InterruptedException e) {
				Logger.log(StandardError.SYSTEM, e);
			}
		}

	}

	public ServiceMessage addAndGetQuery(ServiceMessage sm) {
		return getQuery(addQuery(sm));
	}

	public int addQuery(ServiceMessage sm) {
		// The thread starts on the first query, once even when two threads add one together.
		synchronized (this) {
			if(!isAlive() && !isInterrupted())
				start();
		}

		// The key is set here and set again to the same value in run before sending.
		int localID = id.incrementAndGet();
		sm.setKey(localID);
		queries.put(localID, sm);
		return localID;
	}

	/**
	 * Ready once run has removed the key, whether after a reply or a clear, or once the thread is
	 * interrupted.
	 */
	public boolean isQueryReady(int key) {
		return isInterrupted() || !queries.containsKey(key);
	}

	public ServiceMessage getQuery(int key) {
		// Polls every 50 ms with no timeout of its own; it ends only through run, an interrupt or
		// MainWindow.stop.
		while (!isQueryReady(key) && !MainWindow.stop) {
			try {
				TimeUnit.MILLISECONDS.sleep(50);
			} catch (InterruptedException e) {
				Logger.log(StandardError.SYSTEM, e);
				return null;
			}
		}
		try {
			// Returns null when no answer was stored, for example after clear or for a keepalive.
			return answers.remove(key);
		} catch (NullPointerException e) {
			return null;
		}
	}

	public void clear() {
		queries.clear();
	}
}
