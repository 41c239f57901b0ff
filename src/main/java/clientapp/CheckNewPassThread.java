package clientapp;

import enums.StandardError;

import java.util.concurrent.TimeUnit;

import utils.Logger;

/**
 * The periodic poll of the server: new devices and events, and the progress of a raw SMS
 * sending while one runs.
 */
public class CheckNewPassThread extends Thread {
	private static volatile boolean needProgress = false;

	public static void setNeedProgressFlag(boolean need) {
		needProgress = need;
	}

	@Override
	public void run() {
		while (!isInterrupted() && !MainWindow.stop) {
			if (HostConnection.isConnected() && !MainWindow.isLoginShowing()) {
				HostConnection.checkNewDevices();
				if (needProgress) {
					HostConnection.getProgress();
				}
			}
			try {
				TimeUnit.MILLISECONDS.sleep(HostConnection.REFRESH_PERIOD);
			} catch (InterruptedException e) {
				Logger.log(StandardError.SYSTEM, e);
				return;
			}
		}
	}
}
