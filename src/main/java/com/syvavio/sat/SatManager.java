/*
 * A process-wide singleton that owns the native SAT library and the map of known devices. Calls
 * into the native side are wrapped in Task objects and queued for one Executor thread, which runs
 * them in order; only loadDevices waits for its task, through addTaskSync. Loading replaces the
 * device map through mergeSatDevices, which connects or disconnects tunnels, and the P2P monitor
 * callbacks push tunnel endpoints into the devices. start must run before any queued call, because
 * it creates the queue.
 */
package com.syvavio.sat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SatManager {

	/**
	 * A named unit of work. When waitForCompelete is set, execute wakes a thread waiting on the
	 * task object after executeImpl returns.
	 */
	private static abstract class Task {
		/**
		 * Filled in by the task itself; the caller reads it after its wait ends.
		 */
		public static class FutureResult {
			public boolean success;
			public Object data;
		}

		private String name;
		private boolean waitForCompelete;
		private FutureResult futureResult;

		public Task(String name) {
			this.name = name;
			this.waitForCompelete = false;
		}

		public FutureResult getFutureResult() {
			return futureResult;
		}

		public void setFutureResult(FutureResult futureResult) {
			this.futureResult = futureResult;
		}

		public void setWaitForCompelete(boolean wait) {
			waitForCompelete = wait;
		}

		public void execute() {
			executeImpl();
			if (waitForCompelete) {
				synchronized (this) {
					// Reached only after executeImpl, so the waiting caller sees a filled
					// FutureResult.
					notify();
				}
			}
		}

		protected abstract void executeImpl();

		@Override
		public String toString() {
			return name;
		}
	}

	public enum TunnelLinkState {
		TunnelLinkState_Disconnected(0), TunnelLinkState_Negotiating(1), TunnelLinkState_Connected(2);

		private final int value;

		TunnelLinkState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum P2PSignalClientEntryState {
		P2PSignalClientEntryState_Disconnected(0), P2PSignalClientEntryState_Connected(1), P2PSignalClientEntryState_Authenticated(
				2), P2PSignalClientEntryState_Valid(3);

		private final int value;

		P2PSignalClientEntryState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private class Executor extends Thread {

		private boolean isTerminate = false;

		public Executor() {
		}

		@Override
		public void run() {
			// interrupt breaks out of take so this flag is checked again. Tasks still queued at
			// that point never run, and a later start builds a fresh queue.
			while (!isTerminate) {
				try {
					Task task = tasks.take();
					task.execute();
				} catch (InterruptedException e) {
				}
			}
		}

		public void terminate() {
			isTerminate = true;
			interrupt();
		}
	}

	private static SatManager satManager = null;
	/**
	 * Read only by the constructor, so setMacAddress and setLicensePath must be called before the
	 * first getInstance.
	 */
	private static String macAddress = null;
	private static String licensePath = null;

	public static void setLogPath(String logPath) {
		SatManagerJni.setDebug(logPath);
	}

	public static void setLicensePath(String path) {
		licensePath = path;
	}

	public static void setMacAddress(String mac) {
		macAddress = mac;
	}

	public static SatManager getInstance() {
		// The class lock makes concurrent first calls create a single instance.
		synchronized (SatManager.class) {
			if (satManager == null) {
				satManager = new SatManager();
			}
		}

		return satManager;
	}

	private String username;
	private String password;
	private BlockingQueue<Task> tasks;
	private Executor executor;
	private boolean p2pServiceRunning;
	private String satServerAddress;
	private int satServerPort;
	private String oemId;
	private Map<String, SatDevice> uidToSatDevice = new HashMap<String, SatDevice>();

	private SatManagerJni.OnP2pServiceMonitorHandler p2pServiceMonitorHandler = new SatManagerJni.OnP2pServiceMonitorHandler() {

		@Override
		public void onTunnelSessionStateChange(String uid, int port, String ip, int localPort) {
			// A uid that is not in the map is ignored.
			SatDevice device = uidToSatDevice.get(uid);
			if (device != null) {
				device.updateConnectionInfo(port, ip, localPort);
			}
		}

		@Override
		public void onTunnelLinkStateChange(String uid, int oldState, int newState, String natType, String localAddress,
				String remoteAddress) {
			// Only a drop from Connected (2) to Disconnected (0) clears the endpoints; other
			// transitions leave them as they are.
			if (oldState == TunnelLinkState.TunnelLinkState_Connected.getValue()
					&& newState == TunnelLinkState.TunnelLinkState_Disconnected.getValue()) {
				SatDevice device = uidToSatDevice.get(uid);
				if (device != null) {
					device.resetConnectionInfo();
				}
			}
		}

		@Override
		public void onSignalStateChange(int oldState, int newState) {
			if ((oldState == P2PSignalClientEntryState.P2PSignalClientEntryState_Disconnected.getValue()
					&& newState == P2PSignalClientEntryState.P2PSignalClientEntryState_Valid.getValue())
					|| (oldState == P2PSignalClientEntryState.P2PSignalClientEntryState_Valid.getValue() && newState == P2PSignalClientEntryState.P2PSignalClientEntryState_Disconnected
							.getValue())) {
				// signal state changes are not acted upon
			}
		}
	};

	private SatManagerJni satManagerJni;

	private SatManager() {
		satManagerJni = SatManagerJni.getInstance();
		satManagerJni.init(licensePath, macAddress);
		// Expects exactly "host:port". Any other number of parts leaves the address null and the
		// port 0, and a non-numeric port throws NumberFormatException.
		String[] hostAndPort = satManagerJni.getSatServer().split(":");
		if (hostAndPort.length == 2) {
			satServerAddress = hostAndPort[0];
			satServerPort = Integer.valueOf(hostAndPort[1]);
		}
		oemId = satManagerJni.getOemId();
	}

	public void start() {
		// Repeated calls while the executor exists do nothing.
		if (executor == null) {
			tasks = new LinkedBlockingQueue<Task>();
			executor = new Executor();
			executor.start();
		}
	}

	public void shutdown() {
		if (executor != null) {
			// Until start is called again, tasks can still be queued but none run.
			executor.terminate();
			executor = null;
		}
	}

	private void addTask(Task task) {
		try {
			// The queue has no capacity bound, so put does not wait for space.
			tasks.put(task);
		} catch (InterruptedException e) {
		}
	}

	private void addTaskSync(Task task) {
		task.setWaitForCompelete(true);

		// queue while holding the lock so the executor's notify cannot happen before wait
		synchronized (task) {
			addTask(task);
			try {
				// Must not run on the executor thread: it would wait for a task that only that
				// thread could run.
				task.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public void initSatService(final String username, final String password) {
		Task initTask = new Task("INIT") {
			@Override
			public void executeImpl() {
				// The credentials are stored only after the native call, so getUsername returns
				// the old value until this task has run.
				satManagerJni.initSatService(username, password);
				SatManager.this.username = username;
				SatManager.this.password = password;
			}
		};
		addTask(initTask);
	}

	public void destroySatService() {
		Task destroyTask = new Task("DESTROY") {
			@Override
			public void executeImpl() {
				SatManager.this.username = null;
				SatManager.this.password = null;
				satManagerJni.destroySatService();
			}
		};
		addTask(destroyTask);
	}

	public String getSatServerAddress() {
		return satServerAddress;
	}

	public int getSatServerPort() {
		return satServerPort;
	}

	public String getOemId() {
		return oemId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void deleteSatDevice(String uid) {
		// Removes the device from the map without disconnecting its tunnel.
		uidToSatDevice.remove(uid);
	}

	public SatDevice getSatDevice(String uid) {
		return uidToSatDevice.get(uid);
	}

	public Collection<String> getAllUids() {
		return uidToSatDevice.keySet();
	}

	public boolean loadDevices() {
		Task loadDevicesTask = new Task("LOAD") {
			@Override
			public void executeImpl() {
				boolean success = false;
				String rawResponse = satManagerJni.getDeviceEntryList("camera");
				try {
					JSONObject response = new JSONObject(rawResponse);
					if (response.getString("status").equals("success")) {
						JSONArray deviceEntryList = response.getJSONArray("devices");
						Map<String, SatDevice> newUidToSatDevice = SatDevice
								.extractSatDevices(deviceEntryList);
						// Only a "success" status with a device array that parses reaches the
						// merge; otherwise the map stays as it was and success stays false.
						mergeSatDevices(newUidToSatDevice);
						success = true;
					}
				} catch (JSONException e) {

				}

				FutureResult futureResult = getFutureResult();
				futureResult.success = success;
				// data keeps the raw text even when loading fails.
				futureResult.data = rawResponse;
			}
		};

		Task.FutureResult futureResult = new Task.FutureResult();
		loadDevicesTask.setFutureResult(futureResult);

		// Blocks the caller until the executor has run the task.
		addTaskSync(loadDevicesTask);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SAT Devices:");
		for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
			SatDevice device = entry.getValue();
			stringBuilder.append("\n" + device);
		}

		return futureResult.success;
	}

	private void mergeSatDevices(Map<String, SatDevice> newUidToSatDevice) {
		Map<String, SatDevice> tempUidToSatDevice = new HashMap<String, SatDevice>();
		if (uidToSatDevice != null) {
			for (Entry<String, SatDevice> deviceEntry : uidToSatDevice.entrySet()) {
				String uid = deviceEntry.getKey();
				SatDevice originalDevice = deviceEntry.getValue();
				SatDevice newDevice = newUidToSatDevice.get(uid);
				if (newDevice == null) {
					originalDevice.disconnect();
				} else {
					// An equal device keeps the original object with its current endpoints; a
					// changed one is replaced and connected again.
					if (originalDevice.equals(newDevice)) {
						tempUidToSatDevice.put(uid, originalDevice);
					} else {
						tempUidToSatDevice.put(uid, newDevice);
						newDevice.connect();
					}
					// Removing matched uids leaves only new devices for the loop below.
					newUidToSatDevice.remove(uid);
				}
			}
		}
		for (Entry<String, SatDevice> deviceEntry : newUidToSatDevice.entrySet()) {
			String uid = deviceEntry.getKey();
			SatDevice newDevice = deviceEntry.getValue();
			tempUidToSatDevice.put(uid, newDevice);
			newDevice.connect();
		}
		// Each load swaps in a new synchronized map, so a key set taken earlier from getAllUids
		// still reflects the old map.
		uidToSatDevice = Collections.synchronizedMap(tempUidToSatDevice);
	}

	public void startP2pService(final String configCacheFilePath) {
		// The flag is read on the caller thread but set by the task, so it reflects only start
		// tasks that have already run.
		if (!p2pServiceRunning) {
			Task startP2pTask = new Task("P2P_START") {
				@Override
				public void executeImpl() {
					satManagerJni.startP2pService(p2pServiceMonitorHandler, configCacheFilePath);
					// Set before the loop because device.connect goes through connectDevice, which
					// queues a P2P_CONNECT task only while this flag is true.
					p2pServiceRunning = true;
					for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
						SatDevice device = entry.getValue();
						device.connect();
					}
				}
			};

			addTask(startP2pTask);
		}
	}

	public void stopP2pService() {
		Task stopP2pTask = new Task("P2P_STOP") {
			@Override
			public void executeImpl() {
				p2pServiceRunning = false;
				satManagerJni.stopP2pService();
			}
		};

		addTask(stopP2pTask);
	}

	public void connectDevice(final String uid, final Iterable<Integer> ports) {
		if (p2pServiceRunning) {
			Task connectDeviceTask = new Task("P2P_CONNECT") {

				@Override
				public void executeImpl() {
					// The link is added before its sessions, with one session per remote port.
					satManagerJni.addTunnelLink(uid);
					for (Integer port : ports) {
						satManagerJni.addTunnelSession(uid, port);
					}
				}
			};

			addTask(connectDeviceTask);
		}
	}

	public void disconnectDevice(final String uid) {
		if (p2pServiceRunning) {
			Task disconnectDeviceTask = new Task("P2P_DISCONNECT") {

				@Override
				public void executeImpl() {
					// Removing the link is the only teardown step here; no per-port call is made.
					satManagerJni.removeTunnelLink(uid);
				}
			};

			addTask(disconnectDeviceTask);
		}
	}
}
