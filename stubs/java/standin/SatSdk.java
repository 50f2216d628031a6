// Stand-in for the work of the SAT SDK (native libsat-sdk-jni.so, whose JNI functions for
// com.syvavio.sat.SatManagerJni forward here): the SAT server address and OEM id are settings of
// this machine; the device list is asked from the SAT server (the cloud stand-in) over HTTP with the
// account given to initSatService; the P2P tunnel is direct, so a session's proxy address is the
// device's own address and port from its entry, while the device takes connections on one of its
// service ports.
package standin;

import com.syvavio.sat.SatManagerJni;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SatSdk {
	/** "host:port" of the SAT server. */
	public static final String SERVER_PROPERTY = "standin.sat.server";
	public static final String DEFAULT_SERVER = "127.0.0.1:80";
	/** The OEM id the SDK reports. */
	public static final String OEM_ID_PROPERTY = "standin.sat.oemId";
	public static final String DEFAULT_OEM_ID = "G06";

	private static final String SUCCESS = "{\"status\":\"success\"}";

	private static String username;
	private static String password;
	private static SatManagerJni.OnP2pServiceMonitorHandler handler;
	/** uid -> [ip, is_signal_online] of the last device list. */
	private static Map<String, String[]> entries = new HashMap<String, String[]>();
	/** "uid:port" of the services in the last device list. */
	private static Set<String> servicePorts = new HashSet<String>();
	/** uid -> ip of the linked devices. */
	private static Map<String, String> links = new HashMap<String, String>();

	public static String getSatServer() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	public static String getOemId() {
		return System.getProperty(OEM_ID_PROPERTY, DEFAULT_OEM_ID);
	}

	/** The licence and MAC address the app passes are not needed here. */
	public static void init(String license, String mac) {
	}

	/** SatManager passes the account's user name and password. */
	public static synchronized void initSatService(String user, String pass) {
		username = user;
		password = pass;
	}

	public static synchronized void destroySatService() {
		username = null;
		password = null;
		entries.clear();
		servicePorts.clear();
	}

	public static synchronized String getDeviceEntryList(String datasetIds) {
		if (username == null) {
			return fail("SAT service is not initialized.");
		}
		String body;
		try {
			String ts = "" + (System.currentTimeMillis() / 1000);
			URL url = new URL("http://" + getSatServer() + "/backstage_device.php?command=entry_list"
					+ "&dataset_ids=" + encode(datasetIds) + "&user=" + encode(username) + "&key=" + ts
					+ "&hash=" + CloudServer.md5(username + ts + password));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			connection.disconnect();
		} catch (IOException e) {
			return fail("Connect fail");
		}
		try {
			JSONObject response = new JSONObject(body);
			if (response.getString("status").equals("success")) {
				entries.clear();
				servicePorts.clear();
				JSONArray devices = response.getJSONArray("devices");
				for (int i = 0; i < devices.length(); i++) {
					JSONObject entry = devices.getJSONObject(i);
					String uid = entry.getString("uid");
					entries.put(uid, new String[] { entry.getString("ip"), "" + entry.getInt("is_signal_online") });
					servicePorts.add(uid + ":" + entry.getInt("port"));
				}
			}
		} catch (JSONException e) {
			return fail("Incorrect format of response");
		}
		return body;
	}

	public static synchronized String startP2pService(SatManagerJni.OnP2pServiceMonitorHandler monitorHandler, String configCacheFilePath) {
		handler = monitorHandler;
		handler.onSignalStateChange(0, 3);
		return SUCCESS;
	}

	public static synchronized void stopP2pService() {
		if (handler != null) {
			for (String uid : new HashSet<String>(links.keySet())) {
				removeTunnelLink(uid);
			}
			handler.onSignalStateChange(3, 0);
			handler = null;
		}
	}

	public static synchronized String addTunnelLink(String uid) {
		String[] entry = entries.get(uid);
		if (handler == null || entry == null || !entry[1].equals("1")) {
			return fail("Device is not reachable.");
		}
		if (!answers(uid, entry[0])) {
			// the device is gone: a link it had is lost
			if (links.remove(uid) != null) {
				handler.onTunnelLinkStateChange(uid, 2, 0, "direct", "127.0.0.1", entry[0]);
			}
			return fail("Device is not reachable.");
		}
		if (links.put(uid, entry[0]) == null) {
			handler.onTunnelLinkStateChange(uid, 0, 2, "direct", "127.0.0.1", entry[0]);
		}
		return SUCCESS;
	}

	/** A device answers the tunnel when one of its service ports takes a connection. */
	private static boolean answers(String uid, String ip) {
		for (String service : servicePorts) {
			if (service.startsWith(uid + ":")) {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, Integer.parseInt(service.substring(uid.length() + 1))), 1000);
					return true;
				} catch (IOException e) {
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return false;
	}

	public static synchronized String addTunnelSession(String uid, int port) {
		if (handler == null || !links.containsKey(uid) || !servicePorts.contains(uid + ":" + port)) {
			return fail("No tunnel to the device.");
		}
		handler.onTunnelSessionStateChange(uid, port, links.get(uid), port);
		return SUCCESS;
	}

	public static synchronized String removeTunnelLink(String uid) {
		String ip = links.remove(uid);
		if (handler == null || ip == null) {
			return fail("No tunnel to the device.");
		}
		handler.onTunnelLinkStateChange(uid, 2, 0, "direct", "127.0.0.1", ip);
		return SUCCESS;
	}

	private static String fail(String message) {
		return "{\"status\":\"fail\",\"error_msg\":" + JSONObject.quote(message) + "}";
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}
