/*
 * Sends text commands to a device module over a direct socket to the service's local tunnel
 * endpoint. processCommand picks the command, getEventList builds its text, and sendCommand runs
 * the exchange on a new thread. It reports through the handler, so every callback arrives on that
 * thread, not on the caller's.
 */
package com.syvavio.sat;

import com.syvavio.net.SocketClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModuleService extends SatService {

	public enum DeviceModuleCommand {
		DeviceModuleCommandGetEventList
	}
	
	public interface DeviceModuleCommandHandler {
		void commandDidReceiveResponse(DeviceModuleService deviceModuleService, String response);
		void commandDidFinish(DeviceModuleService deviceModuleService);
		void commandDidFailWithError(DeviceModuleService deviceModuleService, Exception e);
	}
	
	protected DeviceModuleService(SatDevice satDevice, JSONObject jsonObject) throws JSONException {
		super(satDevice, jsonObject);
	}
	
	public void processCommand(DeviceModuleCommand command, DeviceModuleCommandHandler commandHandler) {
		// A zero localPort means no tunnel endpoint is set (SatDevice.resetConnectionInfo writes
		// 0), so the command is dropped without any handler call.
		if (localPort == 0) {
			return;
		}
		
		switch (command) {
		case DeviceModuleCommandGetEventList:
			getEventList(commandHandler);
			break;
		default:
			break;
		}
	}
	
	/**
	 * overview command: recording,start time, end time
	 * Parameter: there are two parameters
	 * 1. start time time format: YYYYMMDDHHMMSS
	 * 2. end time time format: YYYYMMDDHHMMSS
	 */
	private void getEventList(DeviceModuleCommandHandler commandHandler) {
		long nowTimeMillis = System.currentTimeMillis();
		// 7 * 24 * 3600 * 1000 is 604800000, within int range. The window runs from seven days
		// back to one day ahead, eight days in all.
		long startTimeMillis = nowTimeMillis - (7 * 24 * 3600 * 1000); // 7 days before
		long endTimeMillis = nowTimeMillis + (1 * 24 * 3600 * 1000); // 1 day after
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String start = dateFormat.format(new Date(startTimeMillis));
		String end = dateFormat.format(new Date(endTimeMillis));
		// The trailing CRLF ends the request, since SocketClient adds no terminator.
		String command = String.format(Locale.US, "recording,%s,%s\r\n", start, end);
		
		sendCommand(command, commandHandler);
	}
	
	private void sendCommand(String command, DeviceModuleCommandHandler commandHandler) {
		// Copied before the thread starts, so the exchange uses the endpoint current at call time
		// even if a tunnel update changes the fields meanwhile.
		final String host = localIp;
		final int port = localPort;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SocketClient socketClient = null;
				try {
					socketClient = new SocketClient(host, port);
					String response = socketClient.sendRequest(command);
					if (commandHandler != null) {
						commandHandler.commandDidReceiveResponse(DeviceModuleService.this, response);
					}
					// If close throws here, the handler gets commandDidFailWithError after it has
					// already received the response.
					socketClient.close();
					if (commandHandler != null) {
						commandHandler.commandDidFinish(DeviceModuleService.this);
					}
				} catch (IOException e) {
					if (socketClient != null) {
						try {
							socketClient.close();
						} catch (IOException e1) {
						}
					}
					if (commandHandler != null) {
						commandHandler.commandDidFailWithError(DeviceModuleService.this, e);
					}
				}
			}
		}).start();
	}
}
