/*
 * Checks the billing logger's wire format against a local ServerSocket: one connection carries an
 * 8-byte header and a body masked with 0x6D. The short form takes its server from the
 * billlog.server property and its port from the test flag.
 */
package com.evvolia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillLogTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void oneMaskedPacketReachesTheLogServer() throws Exception {
		try (ServerSocket server = listen(0)) {
			// Fields are cut or padded to size. The 17-character user id keeps 12 characters, the
			// product code keeps 4, a null third string goes out as NULL padded with zeros to 12,
			// and 1000 becomes big-endian 00 00 03 E8, for 32 body bytes.
			BillLog.sendLog(activity, "127.0.0.1", server.getLocalPort(), "player-0123456789", "MJK1-extra", null, 1000, BillLog.GOOGLE, false);
			byte[] packet = receive(server);
			assertEquals(40, packet.length);
			// The header is MX, a platform letter, a zero byte, then the body length 32 as a
			// big-endian int.
			assertArrayEquals(new byte[] { 'M', 'X', 'G', 0, 0, 0, 0, 32 }, Arrays.copyOf(packet, 8));
			byte[] body = new byte[32];
			for (int i = 0; i < 32; i++) {
				body[i] = (byte) (packet[8 + i] ^ 0x6D);
			}
			assertEquals("player-01234", new String(body, 0, 12));
			assertEquals("MJK1", new String(body, 12, 4));
			assertArrayEquals(new byte[] { 'N', 'U', 'L', 'L', 0, 0, 0, 0, 0, 0, 0, 0 }, Arrays.copyOfRange(body, 16, 28));
			assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0xE8 }, Arrays.copyOfRange(body, 28, 32));
		}
	}

	@Test
	public void anOtherPlatformGoesOutAsMxAndItsDigits() throws Exception {
		try (ServerSocket server = listen(0)) {
			BillLog.sendLog(activity, "127.0.0.1", server.getLocalPort(), "u", "MJK1", "c", 1, 42, false);
			// A platform without its own letter is written as MX followed by its decimal digits,
			// here filling the first four header bytes.
			assertEquals("MX42", new String(receive(server), 0, 4));
		}
	}

	@Test
	public void theShortFormPicksThePortByTestMode() throws Exception {
		System.setProperty("billlog.server", "127.0.0.1");
		// Test mode sends to port 34599 and normal mode to 34500; S and K are the letters written
		// for the SKT and KT constants.
		try (ServerSocket server = listen(34599)) {
			BillLog.sendLog(activity, "u", "MJK1", "c", 1, BillLog.SKT, true);
			assertEquals("MXS", new String(receive(server), 0, 3));
		}
		try (ServerSocket server = listen(34500)) {
			BillLog.sendLog(activity, "u", "MJK1", "c", 1, BillLog.KT, false);
			assertEquals("MXK", new String(receive(server), 0, 3));
		}
	}

	private static ServerSocket listen(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		// The timeouts make a missing or stalled connection fail after ten seconds instead of
		// hanging.
		server.setSoTimeout(10000);
		return server;
	}

	/** Everything one connection sends before the logger closes it. */
	private static byte[] receive(ServerSocket server) throws Exception {
		try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
			socket.setSoTimeout(10000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
