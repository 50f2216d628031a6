// Stand-in for the Aoni camera search library's com.aoni.UdpHelper: real UDP with the probe of
// standin.CameraSearch ("SEARCH Aoni"), sent to the camera addresses of its setting; each answer
// is handed to the callback with the camera's address and uid.
package com.aoni;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.CameraSearch;

public class UdpHelper {
	private static final String OEM = "Aoni";

	public interface Icallback {
		void onReceive(String ip, String id);
	}

	private DatagramSocket socket;
	private Icallback callback;

	public UdpHelper() {
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		} catch (IOException e) {
			socket = null;
		}
	}

	public void setCallback(Icallback callback) {
		this.callback = callback;
	}

	/** Hands answers to the callback until stopSearch. */
	public void StartListen() {
		if (socket == null) {
			return;
		}
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			String uid = CameraSearch.replyUid(OEM, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			if (uid != null && callback != null) {
				callback.onReceive(packet.getAddress().getHostAddress(), uid);
			}
		}
	}

	public void startSearch() {
		if (socket == null) {
			return;
		}
		try {
			CameraSearch.sendProbes(socket, OEM);
		} catch (IOException e) {
		}
	}

	public void stopSearch() {
		if (socket != null) {
			socket.close();
		}
	}
}
