/*
 * Process-wide singleton that sets up the app's services once and can submit a diagnostic report.
 * setContext must be called before load, which starts the media player, fonts, preferences,
 * license file and SatManager and then marks itself done. upload reads the last login server from
 * preferences and posts a multipart form. The form holds the text from getInformation plus any
 * files in fileList. It reports success only for an HTTP 200 reply whose body contains "success".
 */
package com.torvotro.android.babymonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.util.FontManager;
import com.syvavio.android.io.IOUtils;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.net.NetworkUtils;
import com.syvavio.sat.SatManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.videolan.libvlc.LibVlcUtil;

public class ServiceLoader {
	private static ServiceLoader instance;
	/**
	 * Static, so it is shared by the singleton. While it is null, load returns without doing
	 * anything.
	 */
	private static Context context;
	/**
	 * Set only after every step of load completes, so later calls return early. If a step throws,
	 * the next call starts over.
	 */
	private boolean isLoad;
	/**
	 * Each file is sent as part "userfileN", where N is its index, and the count goes in
	 * n_attachments.
	 */
	private List<File> fileList = new ArrayList<File>();

	private ServiceLoader() {
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static ServiceLoader getInstance() {
		synchronized (ServiceLoader.class) {
			if (instance == null) {
				instance = new ServiceLoader();
			}
		}

		return instance;
	}

	public void load() {
		if (context == null || isLoad)
			return;

		// The license is copied from assets to internal storage. Its path and the MAC are handed
		// to SatManager before getInstance/start, so that order must be kept.
		MediaPlayer.getInstance().init(context);

		FontManager fontMgr = FontManager.getInstance();
		fontMgr.setContext(context);
		UserPreferences.setContext(context);

		String licensePath = IOUtils.writeAssetsToInternalStorage(context, "license", "license");
		String macAddress = NetworkUtils.getMacAddress(context);
		SatManager.setLicensePath(licensePath);
		SatManager.setMacAddress(macAddress);

		SatManager satMgr = SatManager.getInstance();
		satMgr.start();

		isLoad = true;
	}

	public boolean upload() {
		UserPreferences pref = UserPreferences.getDefault();
		String oemId = (String)pref.get(UserPreferences.Key.KeyOemId);
		String name = (String)pref.get(UserPreferences.Key.KeyLastLoginUsername);
		String satServerAddress = (String)pref.get(UserPreferences.Key.KeyLastLoginSatServerAddress);
		// The port is unboxed from the stored Integer.
		int satServerPort = (Integer)pref.get(UserPreferences.Key.KeyLastLoginSatServerPort);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost("http://" + satServerAddress + ":" + satServerPort + "/p2p_diagnosis_submit.php");

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addTextBody("name", name);
			multipartEntityBuilder.addTextBody("oem_id", oemId);
			multipartEntityBuilder.addTextBody("message", getInformation());
			multipartEntityBuilder.addTextBody("company", "");
			multipartEntityBuilder.addTextBody("city", "");
			multipartEntityBuilder.addTextBody("country", "");
			multipartEntityBuilder.addTextBody("email", "");

			multipartEntityBuilder.addTextBody("n_attachments", String.valueOf(fileList.size()));
			for (int i = 0; i < fileList.size(); ++i) {
				multipartEntityBuilder.addPart("userfile" + i, new FileBody(fileList.get(i)));
			}

			multipartEntityBuilder.addTextBody("vicall", "");

			httpPost.setEntity(multipartEntityBuilder.build());

			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status, a body without "success", or any caught exception all fall through
			// to return false.
			if (statusCode == HttpStatus.SC_OK) {
				String responseJSON = EntityUtils.toString(httpResponse.getEntity());
				if (responseJSON != null && responseJSON.contains("success")) {
					return true;
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			// Closes the connection, also when the reply is not read.
			httpClient.getConnectionManager().shutdown();
		}

		return false;
	}

	@SuppressLint("SimpleDateFormat")
	private String getInformation() {
		TimeZone tz = TimeZone.getDefault();
		String information = "Time Zone: " + tz.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
		information += "\nTime Zone id: " + tz.getID();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		information += '\n' + currentDateandTime;

		information += "\n\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		information += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
		information += "\nDevice: " + android.os.Build.DEVICE;
		information += "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

		information += "\nANDROID_ID: android_id";

		Properties properties = new Properties();
		try {
			// The env.txt asset is parsed as properties. If reading fails, the set stays empty and
			// prints as "{}".
			properties.load(new ByteArrayInputStream(LibVlcUtil.readAsset("env.txt", "").getBytes("UTF-8")));
		} catch (IOException e) {
		}

		information += "\n\nenv.txt: " + properties.toString();

		String CPU_ABI2 = "none";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			try {
				// Read by reflection. Any failure leaves the value "none".
				CPU_ABI2 = (String) android.os.Build.class.getDeclaredField("CPU_ABI2").get(null);
			} catch (Exception e) {
			}
		}

		information += "\nCPU_ABI2: " + CPU_ABI2;
		// Empty when /proc/cpuinfo cannot be read.
		information += "\n\ncpuinfo: \n" + readFile("/proc/cpuinfo");
		boolean isMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		information += "\n\nMount: " + isMount;
		information += "\nSD card path: " + sdCardPath;

		WifiManager wifiMan = (WifiManager)
				context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String macAddr = wifiInfo.getMacAddress();
		information += "\nMAC: " + macAddr;

		information += "\n\nAPP name: " + context.getString(R.string.app_name);
		information += "\n\nend of log";

		// Every newline, including those inside cpuinfo, becomes "<br>" in the posted message
		// field.
		return information.replace("\n", "<br>");
	}

	/**
	 * Returns "" if the path is missing, is not a regular file, or cannot be read. Otherwise each
	 * line, the last included, ends with '\n'.
	 */
	private String readFile(String path) {
		String content = "";
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line).append('\n');
				}

				br.close();
				content = text.toString();
			} catch (IOException e) {
			}
		}

		return content;
	}
}
