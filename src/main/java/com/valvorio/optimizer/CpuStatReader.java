package com.valvorio.optimizer;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Takes samples of the overall CPU line of /proc/stat and works out the CPU load between two
 * samples, as shown by the phone info screen.
 */
public class CpuStatReader {

	private static final String STAT_FILE = "/proc/stat";

	public CpuStatReader() {
	}

	// One sample: the aggregate "cpu" line of /proc/stat, or null when it cannot be read.
	public String readCpuStat() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(STAT_FILE));
			String line = reader.readLine();
			if (line != null && line.startsWith("cpu ")) {
				return line;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) { }
		}
		return null;
	}

	// Busy share of the CPU time between the two samples, in percent (0..100); 0 when the
	// samples cannot be compared.
	public float getCpuUsage(String older, String newer) {
		long[] first = parseSample(older);
		long[] second = parseSample(newer);
		if (first == null || second == null) {
			return 0;
		}
		long total = second[0] - first[0];
		long idle = second[1] - first[1];
		if (total <= 0) {
			return 0;
		}
		float usage = 100f * (total - idle) / total;
		if (usage < 0) {
			usage = 0;
		}
		if (usage > 100) {
			usage = 100;
		}
		return usage;
	}

	// Returns {total, idle} jiffies of a "cpu user nice system idle iowait irq softirq steal ..."
	// line. Guest time is already counted in user time, so only the first eight values are added;
	// idle time includes iowait.
	private long[] parseSample(String sample) {
		if (sample == null) {
			return null;
		}
		try {
			String[] fields = sample.trim().split("\\s+");
			long total = 0;
			long idle = 0;
			for (int i = 1; i < fields.length && i <= 8; i++) {
				long value = Long.parseLong(fields[i]);
				total += value;
				if (i == 4 || i == 5) {
					idle += value;
				}
			}
			return new long[] { total, idle };
		} catch (Exception e) {
			return null;
		}
	}
}
