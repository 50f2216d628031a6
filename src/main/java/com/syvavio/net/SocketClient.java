/*
 * Opens one TCP connection per instance and runs line-based exchanges over it: sendRequest writes
 * the message as given and blocks for one reply line.
 */
package com.syvavio.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
	/**
	 * Milliseconds, as both Socket.connect and setSoTimeout take them.
	 */
	private static final int SOCKET_CLIENT_CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_CLIENT_READ_TIMEOUT = 10000;
	
	private Socket socket;
	private BufferedReader in;
	private BufferedWriter out;
	
	public SocketClient(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), SOCKET_CLIENT_CONNECT_TIMEOUT);
		socket.setSoTimeout(SOCKET_CLIENT_READ_TIMEOUT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	}
	
	public String sendRequest(String message) throws IOException {
		out.write(message);
		out.flush();
		// Returns null if the peer closes first, and a reply slower than the read timeout throws
		// SocketTimeoutException. The message must carry any terminator the peer needs, because
		// none is added here.
		return in.readLine();
	}
	
	public void close() throws IOException {
		socket.close();
	}
}
