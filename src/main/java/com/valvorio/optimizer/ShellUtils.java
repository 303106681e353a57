package com.valvorio.optimizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a command and returns what it prints.
 */
public class ShellUtils {

	/**
	 * Runs the command and returns its output lines, or null when it could not be run or
	 * ended with an error.
	 */
	public static ArrayList<String> runCommand(String[] command) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			process.getOutputStream().close();
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			if (process.waitFor() != 0 && lines.isEmpty()) {
				return null;
			}
			return lines;
		} catch (Exception e) {
			return null;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
