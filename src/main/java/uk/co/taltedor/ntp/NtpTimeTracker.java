package uk.co.taltedor.ntp;

import be.ac.luc.vdbergh.ntp.NtpConnection;

import java.net.InetAddress;
import java.util.Date;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * A <code>java.util.Date</code> representation of the current time obtained from a ntp server, updated at a specified rate.
 * This class does not set the system clock but allows correction of the system clock by comparison with the
 * <code>java.util.Date</code> object. <code>getTime()</code> returns <code>new Date(new Date().getTime() + lastCorrection)</code>.
 */
public class NtpTimeTracker extends Thread {
	private static final String DEFAULT_NTP_SERVER_URL = "ntp.linx.net";

	/**
	 * 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long DEFAULT_CONNECTION_INTERVAL = 30 * 60 * 1000;

	private String ntpServerURL;

	private Date lastCorrectionTime;

	private long lastCorrection;

	private volatile long correctionInterval;

	private boolean lastWasSuccessful;

	private int numUnsuccessful;

	/**
	 * creates a new <code>NtpTimeTracker</code> object using the default connection URL and interval
	 */
	public NtpTimeTracker() {
		ntpServerURL = DEFAULT_NTP_SERVER_URL;
		correctionInterval = DEFAULT_CONNECTION_INTERVAL;
	}

	/**
	 * creates a new <code>NtpTimeTracker</code> object using the given server
	 * and interval.
	 * 
	 * @param serverUrl
	 *            the URL of the ntp server.
	 * @param interval
	 *            delay (in milliseconds) between connection attempts.
	 */
	public NtpTimeTracker(String serverUrl, long interval) {
		ntpServerURL = serverUrl;
		correctionInterval = interval;
	}

	/**
	 * starts the <code>NtpTimeTracker</code> object's server connection
	 * functionality.
	 */
	@Override
	public void run() {
		try {
			// Failure to enable the privilege is only logged; the loop still runs and any blocked
			// connection shows up as failed attempts.
			PrivilegeManager.enablePrivilege("UniversalConnect");
			System.out.println("\tSuccess! Privilege is enabled.");
		} catch (ForbiddenTargetException e) {
			System.out.println("\tFailed! Permission to remotely connect denied by user.");
		} catch (Exception e) {
			System.out.println("\tFailed! Unknown exception while enabling privilege.");
		}

		// isAlive() is true while this thread runs, so the loop only ends if an exception escapes
		// it. An interrupt only cuts the current sleep short and starts the next request.
		while (isAlive()) {
			try {
				long correction = getCorrectionFromServer();
				// Updated only after the request returns, so a failed request leaves the previous
				// time, offset and correction in place. The getters read them under the same lock.
				synchronized (this) {
					lastCorrectionTime = new Date();
					lastCorrection = correction;
					lastWasSuccessful = true;
					numUnsuccessful = 0;
				}
			} catch (Exception e) {
				synchronized (this) {
					lastWasSuccessful = false;
					// Counts consecutive failures; a success resets it to 0.
					numUnsuccessful++;
				}
				System.err.println("Correction unsuccessful: attempt made to connect to " + ntpServerURL);
				System.err.println(e.toString());
			}

			try {
				// The interval is read on every pass, so setCorrectionInterval takes effect after
				// the sleep now in progress. A negative value makes sleep throw
				// IllegalArgumentException and stops the thread.
				Thread.sleep(correctionInterval);
			} catch (InterruptedException e) {
				continue;
			}
		}
	}

	/**
	 * gets the current time by adding the last correction obtained to the
	 * host machine date.
	 * 
	 * @return the current time.
	 */
	public synchronized Date getTime() {
		// Before any successful request, lastCorrection is 0, so this equals the system clock.
		// After failures it keeps applying the last good offset.
		return new Date(new Date().getTime() + lastCorrection);
	}

	/**
	 * returns the <emph>NtpTimeTracker</emph> time at which the last
	 * correction was performed.
	 * 
	 * @return time the last correction was performed, or null if none yet.
	 */
	public synchronized Date getLastCorrectionTime() {
		// Returns the correction time shifted by the current offset, not the raw system time
		// recorded then. Before the first success, returns null.
		return lastCorrectionTime == null ? null : new Date(lastCorrectionTime.getTime() + lastCorrection);
	}

	/**
	 * the difference between the system clock and ntp time at the last
	 * successful ntp request.
	 * 
	 * @return the difference between the system clock and ntp time in
	 *         milliseconds.
	 */
	public synchronized long getLastCorrection() {
		return lastCorrection;
	}

	/**
	 * whether or not the last request was a success.
	 * 
	 * @return Whether or not the last request was a success.
	 */
	public synchronized boolean wasLastSuccessful() {
		return lastWasSuccessful;
	}

	/**
	 * Number of unsuccessful attempts since last success (resets to 0 after
	 * successful attempt).
	 * 
	 * @return number of unsuccessful attempts since last success
	 */
	public synchronized int getUnsuccessfulAttempts() {
		return numUnsuccessful;
	}

	/**
	 * the interval in milliseconds between correction requests.
	 * 
	 * @return the interval in milliseconds at which correction requests occur.
	 */
	public long getCorrectionInterval() {
		return correctionInterval;
	}

	/**
	 * sets the the interval in milliseconds at which correction requests occur.
	 * 
	 * @param interval
	 *            in milliseconds.
	 */
	public void setCorrectionInterval(long interval) {
		correctionInterval = interval;
	}

	/**
	 * returns a correction from the server.
	 * 
	 * @return a correction from the server.
	 * @throws Exception
	 *             the ntp-Connection has failed.
	 */
	protected long getCorrectionFromServer() throws Exception {
		// The name is resolved again on every request.
		NtpConnection ntpConnection = new NtpConnection(InetAddress.getByName(ntpServerURL));
		return ntpConnection.getInfo().offset;
	}
}
