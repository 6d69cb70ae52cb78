/*
 * Measures the round-trip time to a host on a new background thread, either by running the system
 * ping command or through InetAddress.isReachable, as the Prefs setting read at each start
 * chooses. The result is stored under the object's lock as the last duration, and each success
 * also adds to a running sum and count from which the average is taken. The volatile flag lets
 * callers poll from another thread whether the ping is still running.
 */
package me.dsa.tl_mr3020.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dsa.tl_mr3020.Prefs;

// One ping at a time in the background; durations in ms, -1 for a failed ping, -2 before any
public class IpPing {
	/**
	 * Captures the number after time= in the command's output, e.g. 12.3 from a line holding
	 * time=12.3 ms.
	 */
	private static final Pattern TIME = Pattern.compile("time=([\\d.]+) ms");

	private volatile boolean inProgress = false;
	private long lastDuration = -2;
	private long sum = 0;
	private int count = 0;

	public void start(final String dest, final int timeoutMs) {
		// Set before the thread starts, so a poll right after start already sees the ping as
		// running.
		inProgress = true;
		final boolean cli = Prefs.usePingCLI();
		new Thread(new Runnable() {
			@Override
			public void run() {
				long duration = cli ? pingCli(dest, timeoutMs) : pingJava(dest, timeoutMs);
				synchronized (IpPing.this) {
					lastDuration = duration;
					if (duration >= 0) {
						sum += duration;
						count++;
					}
				}
				// Cleared only after the result is stored, so a caller that sees false reads the
				// new duration.
				inProgress = false;
			}
		}).start();
	}

	public boolean inProgress() {
		return inProgress;
	}

	public synchronized Long getLastDuration() {
		return lastDuration;
	}

	public synchronized Long getAverageDuration() {
		// Integer average of the successful pings only; with none yet, it falls back to the last
		// value, -2 or -1.
		return count > 0 ? sum / count : lastDuration;
	}

	private static long pingCli(String dest, int timeoutMs) {
		// Stays -1 when no output line carries a time or the command cannot be run.
		long duration = -1;
		try {
			// -W takes whole seconds: 1000 ms gives 1, 2500 ms gives 2, and anything under 1000 ms
			// is raised to 1.
			Process p = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(Math.max(1, timeoutMs / 1000)), dest)
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = TIME.matcher(line);
				if (m.find()) {
					// Rounds up, so 0.4 ms counts as 1; if several lines carry a time, the last
					// one wins.
					duration = (long) Math.ceil(Double.parseDouble(m.group(1)));
				}
			}
			p.destroy();
		} catch (IOException e) {
		}
		return duration;
	}

	private static long pingJava(String dest, int timeoutMs) {
		try {
			InetAddress address = InetAddress.getByName(dest);
			long start = System.nanoTime();
			if (address.isReachable(timeoutMs)) {
				// Adding 999999 ns before dividing rounds up to whole ms, e.g. 1500000 ns gives 2.
				return (System.nanoTime() - start + 999999) / 1000000;
			}
		} catch (IOException e) {
		}
		return -1;
	}
}
