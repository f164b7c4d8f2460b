// A replacement for the outside NTP client's result of one request.
package be.ac.luc.vdbergh.ntp;

public class NtpInfo {
	/**
	 * the server's time minus this machine's time, in milliseconds.
	 */
	public long offset;

	NtpInfo(long offset) {
		this.offset = offset;
	}
}
