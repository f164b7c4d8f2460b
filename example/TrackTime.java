import uk.co.taltedor.ntp.NtpTimeTracker;

/**
 * prints the time of an <code>NtpTimeTracker</code> once an interval.
 * Arguments: the ntp server, the interval in milliseconds and the number of rounds.
 */
public class TrackTime {
	/**
	 * The tracker runs as a daemon thread so the JVM can exit after the last round, even though
	 * the tracker keeps looping.
	 */
	public static void main(String[] args) throws InterruptedException {
		long interval = Long.parseLong(args[1]);
		NtpTimeTracker tracker = new NtpTimeTracker(args[0], interval);
		tracker.setDaemon(true);
		tracker.start();
		for (int round = Integer.parseInt(args[2]); round > 0; round--) {
			// Each print waits one interval first, so the tracker has had time for a request.
			Thread.sleep(interval);
			System.out.println(tracker.getTime() + ", correction " + tracker.getLastCorrection() + " ms at "
					+ tracker.getLastCorrectionTime() + ", last successful " + tracker.wasLastSuccessful()
					+ ", failures " + tracker.getUnsuccessfulAttempts());
		}
	}
}
