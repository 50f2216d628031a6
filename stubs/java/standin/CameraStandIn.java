// Stand-in for a camera (a device) of one of the app's OEMs, on a loopback address: it answers the
// OEM's CGI paths over HTTP with the reply shapes the oem/*CameraCommand classes parse and keeps
// what they set, serves the WBSS snapshot as a JPEG, takes the CM port's line protocol
// ("audio,<n>\r\n" + n bytes + "\r\n", "recording,<from>,<to>\r\n"), answers RTSP OPTIONS and
// answers the search probe of standin.CameraSearch over UDP. One instance per camera.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraStandIn {
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_RTSP_PORT = 554;
	/** The CM (device module) port: raw audio and the recording list; LAN music uses 50000. */
	public static final int DEFAULT_CM_PORT = 50000;
	/** The WBSS snapshot path (the url_path of a camera's WBSS service). */
	public static final String SNAPSHOT_PATH = "/snapshot.jpg";

	public static final String YOTASCOPE = "Yotascope";
	public static final String JOVISION = "Jovision";
	public static final String AONI = "Aoni";

	private final String uid;
	private final String mac;
	private final String oem;
	private final String address;
	private final int httpPort;
	private final int rtspPort;
	private final int cmPort;

	private HttpServer httpServer;
	private ServerSocket rtspServer;
	private ServerSocket cmServer;
	private DatagramSocket searchSocket;
	private final Set<Socket> connections = new HashSet<Socket>();
	private byte[] snapshotJpeg;

	private String firmwareVersion;
	private String sdCardCapacity = "7.4 GB";
	private boolean ledOn = false;
	private boolean motionDetect = false;
	private int motionSensitivity;
	private int motionInterval;
	private int motionThreshold;
	private boolean audioDetect = false;
	private int audioDetectThreshold;
	private int audioDetectInterval;
	private int audioDetectPercentage;
	private String wifiSsid;
	private String wifiPassword;
	private boolean clientMode = false;
	private int volume;
	private final Set<String> music = new LinkedHashSet<String>();
	private String playingMusic;
	private String alarmMusic;
	private String nightVision = "auto";
	private int lastPtzCommand = -1;
	private final List<String> cgiPaths = new ArrayList<String>();
	private int snapshotRequests;
	private long audioBytes;
	private int audioFrames;
	private String lastRtspPath;
	private int rtspConnections;

	public CameraStandIn(String uid, String mac, String model, String address) {
		this(uid, mac, model, address, DEFAULT_HTTP_PORT, DEFAULT_RTSP_PORT, DEFAULT_CM_PORT);
	}

	/**
	 * model picks the OEM as CameraCommand.createCameraCommand does (uid or SSID prefix: "G01CC",
	 * "Torvotro" Yotascope; "J02CC", "G01-" Jovision; "A07CC", "G02-" Aoni; else Yotascope). mac
	 * with or without colons. address must be a loopback address.
	 */
	public CameraStandIn(String uid, String mac, String model, String address, int httpPort, int rtspPort, int cmPort) {
		this.uid = uid;
		String hex = mac.replace(":", "").toUpperCase(Locale.US);
		StringBuilder colons = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			colons.append(i == 0 ? "" : ":").append(hex, i, Math.min(i + 2, hex.length()));
		}
		this.mac = colons.toString();
		this.oem = oemOf(model);
		this.address = address;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.cmPort = cmPort;
		if (oem.equals(AONI)) {
			firmwareVersion = "20160520";
			volume = 50;
		} else if (oem.equals(JOVISION)) {
			firmwareVersion = "V2.2.5406";
			volume = 50;
		} else {
			firmwareVersion = "1.0.12";
			volume = -20;
		}
	}

	public static String oemOf(String model) {
		if (model.startsWith("G01CC") || model.startsWith("Torvotro")) {
			return YOTASCOPE;
		} else if (model.startsWith("J02CC") || model.startsWith("G01-")) {
			return JOVISION;
		} else if (model.startsWith("A07CC") || model.startsWith("G02-")) {
			return AONI;
		}
		return YOTASCOPE;
	}

	public void start() throws IOException {
		InetAddress bind = InetAddress.getByName(address);
		if (!bind.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + address);
		}
		snapshotJpeg = makeSnapshot();
		ThreadFactory daemons = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "camera-" + address);
				thread.setDaemon(true);
				return thread;
			}
		};
		ExecutorService executor = Executors.newCachedThreadPool(daemons);

		httpServer = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
		httpServer.setExecutor(executor);
		httpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleHttp(exchange);
			}
		});
		httpServer.start();

		rtspServer = new ServerSocket(rtspPort, 50, bind);
		cmServer = new ServerSocket(cmPort, 50, bind);
		searchSocket = new DatagramSocket(new InetSocketAddress(bind, CameraSearch.port()));
		accept(rtspServer, executor, true);
		accept(cmServer, executor, false);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				answerProbes();
			}
		});
	}

	public void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
		}
		closeQuietly(rtspServer);
		closeQuietly(cmServer);
		if (searchSocket != null) {
			searchSocket.close();
		}
		synchronized (connections) {
			for (Socket socket : connections) {
				closeQuietly(socket);
			}
			connections.clear();
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/** A 640x360 gradient picture, the camera's view. */
	private static byte[] makeSnapshot() throws IOException {
		BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 640; x++) {
				image.setRGB(x, y, ((x * 255 / 640) << 16) | ((y * 255 / 360) << 8) | 96);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// ---- HTTP: CGIs and the snapshot ----

	private void handleHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] reply;
		String type = "application/json";
		if (path.equals(SNAPSHOT_PATH)) {
			synchronized (this) {
				snapshotRequests++;
			}
			reply = snapshotJpeg;
			type = "image/jpeg";
		} else {
			Map<String, String> params = parseQuery(rawQuery);
			String json;
			synchronized (this) {
				cgiPaths.add(path + (rawQuery == null ? "" : "?" + rawQuery));
				if (oem.equals(AONI)) {
					json = aoni(path, params, exchange.getRequestHeaders().getFirst("Content-Type"), body);
				} else if (oem.equals(JOVISION)) {
					json = path.equals("/cgi-bin/jvsweb.cgi") ? jovision(params) : null;
				} else {
					json = yotascope(path, params);
				}
			}
			if (json == null) {
				byte[] notFound = "Not Found".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(404, notFound.length);
				exchange.getResponseBody().write(notFound);
				exchange.close();
				return;
			}
			reply = json.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Yotascope CGIs; sets answer {"code":1}. */
	private String yotascope(String path, Map<String, String> p) {
		String act = p.get("act");
		if (path.equals("/cgi-bin/sys_info.cgi") || path.equals("/cgi/sys_info.cgi")) {
			return "{\"macAddress\":" + quote(mac) + ",\"firmwareVersion\":" + quote(firmwareVersion) + "}";
		} else if (path.equals("/cgi-bin/admin/motion.cgi")) {
			if ("1".equals(act)) {
				motionDetect = "1".equals(p.get("m0-detection"));
				motionSensitivity = intOf(p.get("m0-sensitivity"), motionSensitivity);
				motionThreshold = intOf(p.get("m0-threshold"), motionThreshold);
				motionInterval = intOf(p.get("noticeInterval"), motionInterval);
				return "{\"code\":1}";
			}
			return "{\"m\":[{\"detection\":" + (motionDetect ? 1 : 0) + ",\"sensitivity\":" + motionSensitivity
					+ ",\"threshold\":" + motionThreshold + "}],\"noticeInterval\":" + motionInterval + "}";
		} else if (path.equals("/cgi-bin/admin/audio_detect.cgi")) {
			if ("1".equals(act)) {
				audioDetect = "true".equals(p.get("detect_enable"));
				audioDetectThreshold = intOf(p.get("detectMaxValue"), audioDetectThreshold);
				audioDetectInterval = intOf(p.get("interval"), audioDetectInterval);
				audioDetectPercentage = intOf(p.get("percentage"), audioDetectPercentage);
				return "{\"code\":1}";
			}
			return "{\"detect_enable\":\"" + audioDetect + "\",\"detectMaxValue\":" + audioDetectThreshold
					+ ",\"interval\":" + audioDetectInterval + ",\"percentage\":" + audioDetectPercentage + "}";
		} else if (path.equals("/cgi-bin/admin/wlan.cgi") && "1".equals(act)) {
			setWifi(p.get("ssid"), p.get("key"));
			return "{\"code\":1}";
		} else if (path.equals("/cgi-bin/wlan_mode.cgi") && "1".equals(act)) {
			clientMode = "1".equals(p.get("mode"));
			return "{\"code\":1}";
		} else if (path.equals("/cgi-bin/admin/audio_out_vol.cgi")) {
			if ("1".equals(act)) {
				volume = intOf(p.get("volume"), volume);
				return "{\"volume\":" + volume + ",\"code\":1}";
			}
			return "{\"volume\":" + volume + "}";
		} else if (path.equals("/cgi-bin/admin/led_test.cgi") && p.containsKey("LedOn")) {
			// LedOn=0 turns the LED on, LedOn=1 off.
			ledOn = "0".equals(p.get("LedOn"));
			return "{\"code\":1}";
		} else if (path.equals("/cgi-bin/admin/av.cgi") && "1".equals(act)) {
			return "{\"code\":1}";
		}
		return null;
	}

	/** Jovision's jvsweb.cgi by cmd and action; sets answer {"result":"ok"}. */
	private String jovision(Map<String, String> p) {
		String cmd = p.get("cmd");
		String action = p.get("action");
		String param = p.get("param");
		boolean set = "set".equals(action);
		if (cmd == null) {
			return null;
		} else if (cmd.equals("webifconfig") && "list".equals(action)) {
			return "{\"eth\":{\"mac\":" + quote(mac) + ",\"ip\":" + quote(address) + "}}";
		} else if (cmd.equals("webipcinfo") && "list".equals(action)) {
			return "{\"version\":" + quote(firmwareVersion) + "}";
		} else if (cmd.equals("webmdetect 1")) {
			if (set) {
				motionDetect = "1".equals(jsonValue(param, "bEnable"));
				motionSensitivity = intOf(jsonValue(param, "nSensitivity"), motionSensitivity);
				motionInterval = intOf(jsonValue(param, "nDelay"), motionInterval);
				return "{\"result\":\"ok\"}";
			}
			return "{\"bEnable\":" + (motionDetect ? 1 : 0) + ",\"nSensitivity\":" + motionSensitivity
					+ ",\"nDelay\":" + motionInterval + "}";
		} else if (cmd.equals("webad 1")) {
			if (set) {
				audioDetect = "1".equals(jsonValue(param, "bEnable"));
				audioDetectThreshold = intOf(jsonValue(param, "ADThreshold"), audioDetectThreshold);
				audioDetectInterval = intOf(jsonValue(param, "ADTimeInterval"), audioDetectInterval);
				audioDetectPercentage = intOf(jsonValue(param, "ADPercentage"), audioDetectPercentage);
				return "{\"result\":\"ok\"}";
			}
			return "{\"bEnable\":" + (audioDetect ? 1 : 0) + ",\"ADThreshold\":" + audioDetectThreshold
					+ ",\"ADTimeInterval\":" + audioDetectInterval + ",\"ADPercentage\":" + audioDetectPercentage + "}";
		} else if (cmd.equals("webwifi") && "connect".equals(action)) {
			setWifi(jsonValue(param, "name"), jsonValue(param, "passwd"));
			return "{\"result\":\"ok\"}";
		} else if (cmd.equals("webaudio")) {
			if (set) {
				volume = intOf(jsonValue(param, "level"), volume);
				return "{\"level\":" + volume + ",\"result\":\"ok\"}";
			}
			return "{\"level\":" + volume + "}";
		} else if (cmd.equals("webled") && set) {
			ledOn = "1".equals(param);
			return "{\"result\":\"ok\"}";
		}
		return null;
	}

	/** Aoni's /custom CGIs; sets answer {"result":"OK"}. */
	private String aoni(String path, Map<String, String> p, String contentType, byte[] body) {
		String ok = "{\"result\":\"OK\"}";
		if (!path.startsWith("/custom/")) {
			return null;
		}
		String cgi = path.substring("/custom/".length());
		if (cgi.equals("getEth0MacInfo.cgi")) {
			return "{\"eth0 HWaddr\":" + quote(mac) + "}";
		} else if (cgi.equals("getDeviceInformation.cgi")) {
			return "{\"software_version\":" + quote(firmwareVersion) + "}";
		} else if (cgi.equals("getMDParam.cgi")) {
			return "{\"enable\":" + (motionDetect ? 1 : 0) + ",\"sensitivity\":" + motionSensitivity
					+ ",\"alarm_delay_time\":" + motionInterval + "}";
		} else if (cgi.equals("setMDParam.cgi")) {
			motionDetect = "1".equals(p.get("enable"));
			motionSensitivity = intOf(p.get("sensitivity"), motionSensitivity);
			motionInterval = intOf(p.get("alarm_delay_time"), motionInterval);
			return ok;
		} else if (cgi.equals("getAEDParam.cgi")) {
			return "{\"enable\":" + (audioDetect ? 1 : 0) + ",\"sensitivity\":" + audioDetectThreshold
					+ ",\"time_interval\":" + audioDetectInterval + ",\"percentage\":" + audioDetectPercentage + "}";
		} else if (cgi.equals("setAEDParam.cgi")) {
			audioDetect = "1".equals(p.get("enable"));
			audioDetectThreshold = intOf(p.get("sensitivity"), audioDetectThreshold);
			audioDetectInterval = intOf(p.get("time_interval"), audioDetectInterval);
			audioDetectPercentage = intOf(p.get("percentage"), audioDetectPercentage);
			return ok;
		} else if (cgi.equals("setWifiConfig.cgi")) {
			setWifi(p.get("ESSID"), p.get("key"));
			return ok;
		} else if (cgi.equals("getAudioAdvConfig.cgi")) {
			return "{\"LDAV\":" + volume + "}";
		} else if (cgi.equals("setAudioAdvConfig.cgi")) {
			volume = intOf(p.get("LDAV"), volume);
			return "{\"LDAV\":" + volume + ",\"result\":\"OK\"}";
		} else if (cgi.equals("setVideoProfiles.cgi")) {
			return ok;
		} else if (cgi.equals("audio_upload.cgi")) {
			return upload(contentType, body) ? ok : "{\"result\":\"FAIL\"}";
		} else if (cgi.equals("audio_play.cgi")) {
			if (p.containsKey("musicName")) {
				playingMusic = "0".equals(p.get("ctrlValue")) ? p.get("musicName") : null;
			} else if (p.containsKey("alarmMusic")) {
				alarmMusic = p.get("alarmMusic");
			} else if (p.containsKey("alarmMusicClose")) {
				alarmMusic = null;
			} else if (!p.containsKey("alarmMusicStop")) {
				return null;
			}
			return ok;
		} else if (cgi.equals("audio_list.cgi")) {
			StringBuilder list = new StringBuilder();
			for (String name : music) {
				list.append(list.length() == 0 ? "" : ",").append(quote(name));
			}
			return "{\"list\":[" + list + "]}";
		} else if (cgi.equals("getSDCardInfo.cgi")) {
			return "{\"capacity\":" + quote(sdCardCapacity) + "}";
		} else if (cgi.equals("setInfrared.cgi")) {
			if ("auto".equals(p.get("mod"))) {
				nightVision = "auto";
			} else if ("manual".equals(p.get("mod"))) {
				nightVision = "manual," + p.get("statuesValue");
			} else {
				return null;
			}
			return ok;
		} else if (cgi.equals("setPTZParam.cgi")) {
			lastPtzCommand = intOf(p.get("command"), -1);
			return ok;
		}
		return null;
	}

	/** Keeps each file part of a multipart/form-data body as a song named by its filename. */
	private boolean upload(String contentType, byte[] body) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return false;
		}
		boolean stored = false;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
			if (filename.find()) {
				music.add(new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				stored = true;
			}
		}
		return stored;
	}

	private void setWifi(String ssid, String password) {
		wifiSsid = ssid;
		wifiPassword = password;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The value of "key" in a flat JSON object text, without quotes; null when absent. */
	private static String jsonValue(String json, String key) {
		if (json == null) {
			return null;
		}
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int intOf(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	// ---- RTSP and CM ports ----

	private void accept(final ServerSocket server, final ExecutorService executor, final boolean rtsp) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					final Socket socket;
					try {
						socket = server.accept();
					} catch (IOException e) {
						return;
					}
					synchronized (connections) {
						connections.add(socket);
					}
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								if (rtsp) {
									serveRtsp(socket);
								} else {
									serveCm(socket);
								}
							} catch (IOException e) {
							} finally {
								synchronized (connections) {
									connections.remove(socket);
								}
								closeQuietly(socket);
							}
						}
					});
				}
			}
		});
	}

	private List<String> rtspPaths() {
		if (oem.equals(AONI)) {
			return Arrays.asList("/live/ch00_0", "/live/ch01_0");
		} else if (oem.equals(JOVISION)) {
			return Arrays.asList("/audio", "/live0.264", "/live1.264");
		}
		return Arrays.asList("/audio", "/live/0", "/live/1", "/live/2");
	}

	/** Answers OPTIONS for the OEM's stream paths (404 for others), 501 for other methods. */
	private void serveRtsp(Socket socket) throws IOException {
		synchronized (this) {
			rtspConnections++;
		}
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String request;
			while ((request = readLine(in)) != null) {
				if (request.length() == 0) {
					continue;
				}
				String cseq = "0";
				String header;
				while ((header = readLine(in)) != null && header.length() > 0) {
					if (header.toLowerCase(Locale.US).startsWith("cseq:")) {
						cseq = header.substring(5).trim();
					}
				}
				String[] words = request.split(" ");
				String status;
				if (words[0].equals("OPTIONS") && words.length > 1) {
					String url = words[1];
					int slash = url.indexOf('/', url.indexOf("://") + 3);
					String path = slash < 0 ? "/" : url.substring(slash);
					synchronized (this) {
						lastRtspPath = path;
					}
					status = rtspPaths().contains(path) ? "200 OK" : "404 Not Found";
				} else {
					status = "501 Not Implemented";
				}
				String reply = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n"
						+ (status.startsWith("200") ? "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n" : "") + "\r\n";
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} finally {
			synchronized (this) {
				rtspConnections--;
			}
		}
	}

	/** "audio,<n>\r\n" + n bytes (+ "\r\n"), counted; "recording,<from>,<to>\r\n" answered "OK". */
	private void serveCm(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			if (line.startsWith("audio,")) {
				int length = intOf(line.substring(6), 0);
				int got = 0;
				byte[] buffer = new byte[8192];
				while (got < length) {
					int n = in.read(buffer, 0, Math.min(buffer.length, length - got));
					if (n < 0) {
						break;
					}
					got += n;
				}
				synchronized (this) {
					audioBytes += got;
					if (got == length) {
						audioFrames++;
					}
				}
			} else if (line.startsWith("recording,")) {
				out.write("OK\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	/** A line without its "\r\n"; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			line.write(c);
		}
		if (c < 0 && line.size() == 0) {
			return null;
		}
		String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	// ---- UDP search ----

	private void answerProbes() {
		byte[] buffer = new byte[512];
		byte[] answer = CameraSearch.reply(oem, uid, mac).getBytes(StandardCharsets.UTF_8);
		while (!searchSocket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				searchSocket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
				if (text.equals(CameraSearch.probe(oem))) {
					searchSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- what the camera keeps ----

	public String getUid() {
		return uid;
	}

	/** "AA:BB:CC:DD:EE:FF". */
	public String getMac() {
		return mac;
	}

	public synchronized boolean isLedOn() {
		return ledOn;
	}

	public synchronized boolean isMotionDetectEnabled() {
		return motionDetect;
	}

	public synchronized String getWifiSsid() {
		return wifiSsid;
	}

	public synchronized String getWifiPassword() {
		return wifiPassword;
	}

	/** Yotascope: wlan_mode.cgi mode=1 was received. */
	public synchronized boolean isClientMode() {
		return clientMode;
	}

	/** The camera's own value: Yotascope volume, Jovision level, Aoni LDAV. */
	public synchronized int getVolume() {
		return volume;
	}

	/** Aoni: the songs on the SD card, in upload order. */
	public synchronized List<String> getMusicList() {
		return new ArrayList<String>(music);
	}

	/** Aoni: the song playing from the SD card, null when stopped. */
	public synchronized String getPlayingMusic() {
		return playingMusic;
	}

	/** Aoni: the alarm song, null when alarm music is off. */
	public synchronized String getAlarmMusic() {
		return alarmMusic;
	}

	/** Aoni: "auto" or "manual,<statuesValue>". */
	public synchronized String getNightVision() {
		return nightVision;
	}

	/** Aoni: the last setPTZParam command, -1 when none. */
	public synchronized int getLastPtzCommand() {
		return lastPtzCommand;
	}

	public synchronized List<String> getCgiPaths() {
		return new ArrayList<String>(cgiPaths);
	}

	public synchronized int getSnapshotRequests() {
		return snapshotRequests;
	}

	/** Bytes of audio frames received on the CM port (headers not counted). */
	public synchronized long getAudioBytesReceived() {
		return audioBytes;
	}

	public synchronized int getAudioFramesReceived() {
		return audioFrames;
	}

	/** The path of the last RTSP OPTIONS. */
	public synchronized String getLastRtspPath() {
		return lastRtspPath;
	}

	/** RTSP connections open now (a playing renderer keeps one). */
	public synchronized int getRtspConnections() {
		return rtspConnections;
	}
}
