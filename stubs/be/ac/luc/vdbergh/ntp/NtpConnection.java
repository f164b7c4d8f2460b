// A replacement for the outside NTP client's connection: it hands the NTP exchange to
// Commons Net's NTPUDPClient on NTP's own port.
package be.ac.luc.vdbergh.ntp;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpConnection {
	private final InetAddress server;

	public NtpConnection(InetAddress server) {
		this.server = server;
	}

	/**
	 * asks the server for its time once.
	 * 
	 * @return the result, whose offset is the server's time minus this machine's, in milliseconds.
	 * @throws IOException
	 *             no answer within 5 seconds, or the request failed.
	 */
	public NtpInfo getInfo() throws IOException {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofSeconds(5));
		try {
			TimeInfo info = client.getTime(server);
			info.computeDetails();
			return new NtpInfo(info.getOffset());
		} finally {
			client.close();
		}
	}
}
