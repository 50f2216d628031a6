// Stand-in for the work of the camera search libraries (native libYotascopeCameraSearch and
// libJovisionCameraSearch, which forward here through JNI, and com.aoni.UdpHelper): the cameras
// answer a UDP probe. A LAN search would broadcast; here the probe goes to each camera address of
// the setting (loopback addresses only), one datagram each.
// Probe: "SEARCH <oem>"; a camera of that OEM answers from its own address "FOUND <oem> <uid> <mac>".
// OEM names: "Yotascope", "Jovision", "Aoni".
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CameraSearch {
	/** Comma-separated camera addresses the search probes. */
	public static final String ADDRESSES_PROPERTY = "standin.camera.addresses";
	public static final String DEFAULT_ADDRESSES = "127.0.0.2,127.0.0.3,127.0.0.4";
	/** The UDP port cameras answer probes on. */
	public static final String PORT_PROPERTY = "standin.camera.searchPort";
	public static final int DEFAULT_PORT = 8600;
	/** Slots of the array the native search returns. */
	public static final int MAX_RESULTS = 8;

	public static int port() {
		return Integer.parseInt(System.getProperty(PORT_PROPERTY, "" + DEFAULT_PORT));
	}

	public static String probe(String oem) {
		return "SEARCH " + oem;
	}

	public static String reply(String oem, String uid, String mac) {
		return "FOUND " + oem + " " + uid + " " + mac;
	}

	/** The uid in a camera's answer to a probe for oem, or null when text is no such answer. */
	public static String replyUid(String oem, String text) {
		String[] fields = text.trim().split(" ");
		if (fields.length >= 3 && fields[0].equals("FOUND") && fields[1].equals(oem)) {
			return fields[2];
		}
		return null;
	}

	/** Sends the probe from socket to every loopback address of the setting. */
	public static void sendProbes(DatagramSocket socket, String oem) throws IOException {
		byte[] data = probe(oem).getBytes(StandardCharsets.UTF_8);
		for (String address : System.getProperty(ADDRESSES_PROPERTY, DEFAULT_ADDRESSES).split(",")) {
			InetAddress target = InetAddress.getByName(address.trim());
			if (target.isLoopbackAddress()) {
				socket.send(new DatagramPacket(data, data.length, target, port()));
			}
		}
	}

	/**
	 * Probes for cameras of oem and waits durationMillis for answers. The addresses that answered
	 * come first in an array of MAX_RESULTS slots, the rest are null.
	 */
	public static String[] search(String oem, int durationMillis) throws IOException {
		List<String> found = new ArrayList<String>();
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		try {
			sendProbes(socket, oem);
			long deadline = System.currentTimeMillis() + durationMillis;
			byte[] buffer = new byte[512];
			long left;
			while ((left = deadline - System.currentTimeMillis()) > 0) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String ip = packet.getAddress().getHostAddress();
				String uid = replyUid(oem, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				if (uid != null && !found.contains(ip) && found.size() < MAX_RESULTS) {
					found.add(ip);
				}
			}
		} finally {
			socket.close();
		}
		String[] result = new String[MAX_RESULTS];
		for (int i = 0; i < found.size(); i++) {
			result[i] = found.get(i);
		}
		return result;
	}
}
