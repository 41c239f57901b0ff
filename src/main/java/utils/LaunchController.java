/*
 * Prevents a second launch. It reads the pid saved by the last launch and lists running Java
 * processes: on Windows one tasklist query per launcher name, filtered to the current user, and
 * elsewhere a ps listing. If the second column of any output line matches the saved pid, it logs,
 * shows an error and exits with code 9. Otherwise it saves the current runtime name as the new
 * pid.
 */
package utils;

import clientapp.MainWindow;
import clientapp.ParseFiles;
import clientapp.Writables;

import enums.StandardError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public class LaunchController {

	public static void control() {
		String prevPid = ParseFiles.getPid();
		boolean needToClose = false;
		String[] javaStartPrograms = {"java.exe", "javaw.exe", "javaws.exe"};
		// On non-Windows systems the same ps command runs once for each of the three names.
		for (String javaStartProgram : javaStartPrograms) {
			try (BufferedReader taskListReader = new BufferedReader(new InputStreamReader(
					(Writables.win ?
							Runtime.getRuntime().exec("cmd /C tasklist /FI \"ImageName eq " + javaStartProgram + "\" /FI \"Username eq " + System.getProperty("user.name") + "\"") :
							Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps -aux | grep java"})
					).getInputStream()))) {
				String line;
				while ((line = taskListReader.readLine()) != null) {
					// In both tasklist rows and ps output the PID is the second
					// whitespace-separated column; header lines simply do not match.
					String[] tmp = line.trim().split("[\\s]+");
					if (tmp.length > 1) {
						needToClose |= tmp[1].equalsIgnoreCase(prevPid);
					}
				}
			} catch (IOException e) {
				// A failed listing is logged and counted as no match.
				Logger.log(StandardError.SYSTEM, e);
			}
		}
		if (needToClose) {
			Logger.log("Application has already been launched");
			MainWindow.showErrorApplicationIsLaunched(MainWindow.language[500], MainWindow.language[501]);
			System.exit(9);
		}
		ParseFiles.setPid(ManagementFactory.getRuntimeMXBean().getName());
	}

}
