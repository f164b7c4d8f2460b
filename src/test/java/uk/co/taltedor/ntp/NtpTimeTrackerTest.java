/*
 * Checks the tracker in three ways: against a fake server bound on localhost port 123, against a
 * host name that cannot resolve, and through a subclass whose getCorrectionFromServer follows a
 * script. Each test starts the tracker as a daemon thread. Because the tracker works on its own
 * thread, the test then polls its getters with await.
 */
package uk.co.taltedor.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

public class NtpTimeTrackerTest {
	private static final long HOUR = 60 * 60 * 1000;

	private static final long SHIFT = 90 * 1000;

	@Test
	public void tracksTheTimeOfAServerOnLocalhost() throws Exception {
		// The socket is bound before the tracker starts, so the tracker's first request finds a
		// listener. The 10 s timeout stops receive from blocking forever.
		try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("localhost"))) {
			socket.setSoTimeout(10000);
			NtpTimeTracker tracker = start(new NtpTimeTracker("localhost", HOUR));
			DatagramPacket packet = new DatagramPacket(new byte[48], 48);
			socket.receive(packet);
			NtpV3Packet request = new NtpV3Impl();
			request.setDatagramPacket(packet);
			NtpV3Packet reply = new NtpV3Impl();
			reply.setMode(NtpV3Packet.MODE_SERVER);
			reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
			// Both server timestamps are moved ahead by SHIFT, so the tracker should compute a
			// correction of about 90000 ms, within 100 ms.
			reply.setReceiveTimeStamp(TimeStamp.getNtpTime(System.currentTimeMillis() + SHIFT));
			reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + SHIFT));
			DatagramPacket answer = reply.getDatagramPacket();
			answer.setSocketAddress(packet.getSocketAddress());
			socket.send(answer);

			await(tracker::wasLastSuccessful);
			assertEquals(0, tracker.getUnsuccessfulAttempts());
			assertEquals(SHIFT, tracker.getLastCorrection(), 100);
			assertEquals(System.currentTimeMillis() + SHIFT, tracker.getTime().getTime(), 100);
			assertNotNull(tracker.getLastCorrectionTime());
		}
	}

	@Test
	public void countsARequestToAHostThatDoesNotResolveAsFailed() throws Exception {
		NtpTimeTracker tracker = start(new NtpTimeTracker("no-such-host.invalid", HOUR));
		await(() -> tracker.getUnsuccessfulAttempts() == 1);
		assertFalse(tracker.wasLastSuccessful());
		assertNull(tracker.getLastCorrectionTime());
		// With no correction, the tracked time equals the local clock within 50 ms.
		assertEquals(System.currentTimeMillis(), tracker.getTime().getTime(), 50);
	}

	@Test
	public void failuresKeepTheLastCorrectionUntilASuccessAndANewIntervalWaitsForTheNextSleep() throws Exception {
		// Each request notes the failure count and correction that it finds.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		NtpTimeTracker tracker = start(new NtpTimeTracker("unused", HOUR) {
			@Override
			protected long getCorrectionFromServer() throws Exception {
				seen.add(getUnsuccessfulAttempts() + "/" + getLastCorrection());
				if (seen.size() == 2 || seen.size() == 3) {
					throw new Exception("no answer");
				}
				// Call 1 returns 500, calls 2 and 3 throw, and every later call returns -200.
				return seen.size() == 1 ? 500 : -200;
			}
		});
		await(tracker::wasLastSuccessful);
		// The interrupt cuts the hour-long sleep short, so the second request, which fails, runs
		// at once.
		tracker.interrupt();
		await(() -> tracker.getUnsuccessfulAttempts() == 1);
		assertEquals(System.currentTimeMillis() + 500, tracker.getTime().getTime(), 50);

		// The 20 ms interval is not used until the current hour-long sleep ends, so no request
		// runs during the next 300 ms.
		tracker.setCorrectionInterval(20);
		Thread.sleep(300);
		assertEquals(2, seen.size());
		tracker.interrupt();
		await(() -> seen.size() >= 5);
		// Going back to an hour keeps further requests from running.
		tracker.setCorrectionInterval(HOUR);
		// The entries 1/500 and 2/500 show that failures keep the earlier correction. The entry
		// 0/-200 shows that a success resets the failure count.
		assertEquals(Arrays.asList("0/0", "0/500", "1/500", "2/500", "0/-200"), seen.subList(0, 5));
	}

	private static NtpTimeTracker start(NtpTimeTracker tracker) {
		tracker.setDaemon(true);
		tracker.start();
		return tracker;
	}

	/**
	 * Polls up to 200 times at 50 ms apart, about 10 s in all. The last assert makes a timeout
	 * fail the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
