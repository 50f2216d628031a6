/*
 * Builds plain query-string requests and reads JSON replies for a camera with a separate CGI
 * script per feature. The constructor fills the inherited fields. The set methods add name=value
 * pairs to a CGI path that already carries act=1. The getters read values either at the top level
 * of the reply or, for motion detection, from the first entry of its m array.
 */
package com.torvotro.android.babymonitor.oem;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class YotascopeCameraCommand extends CameraCommand {
	
	/**
	 * When the system property camera.ap.address.yotascope is set, it replaces the built-in
	 * default address.
	 */
	public YotascopeCameraCommand()
	{
		/*********** URL Related Command ***********/
		CAMERA_DEFAULT_ADDRESS = System.getProperty("camera.ap.address.yotascope", "192.168.0.1");
		
		AUDIO_STREAM_PATH = "/audio";
		// Each of the three quality levels has its own stream path.
		VIDEO_QUALITY_HIGH = "/live/0";
		VIDEO_QUALITY_MEDIUM = "/live/1";
		VIDEO_QUALITY_LOW = "/live/2";

		/*********** Basic Function & Property ***********/
		// ---- Audio Volume ----
		MAX_AUDIO_VOLUME = 39;
		
		// ---- Audio Detect Threshold ----
		AUDIO_DETECT_THRESHOLD_HIGH = 350;
		// Thresholds rise from HIGH (350) through MEDIUM (700) to LOW (1500).
		AUDIO_DETECT_THRESHOLD_MEDIUM = 700;
		AUDIO_DETECT_THRESHOLD_LOW = 1500;
		
		AUDIO_DETECT_INTERVAL_HIGH = 60;
		AUDIO_DETECT_INTERVAL_MEDIUM = 60;
		AUDIO_DETECT_INTERVAL_LOW = 60;
		
		AUDIO_DETECT_PERCENTAGE_HIGH = 10;
		AUDIO_DETECT_PERCENTAGE_MEDIUM = 10;
		AUDIO_DETECT_PERCENTAGE_LOW = 10;

		// ---- Motion Detect Threshold ----
		MOTION_DETECT_THRESHOLD_HIGH = 4;
		MOTION_DETECT_THRESHOLD_LOW = 9;
		
		MOTION_DETECT_SENSITIVITY_HIGH = 4;
		// LOW sensitivity is 0 here, and it is also the fallback that getMotionDetectSensitivity
		// returns.
		MOTION_DETECT_SENSITIVITY_LOW = 0;

		/*********** Other Function & Property ***********/
		// ---- LED ----
		hasLED = true;
		hasInfraredControl = false;
		
		// ---- Wifi ----
		SECURITY_NONE = 0;
		// All WEP variants share code 1 and the WPA codes run 3 to 6, so no named mode maps to 2
		// and different WEP modes send the same value.
		SECURITY_WEP = 1;
		SECURITY_WEP64_ASCII = 1;
		SECURITY_WEP64_HEX = 1;
		SECURITY_WEP128_ASCII = 1;
		SECURITY_WEP128_HEX = 1;
		SECURITY_WPA_PSK_TKIP = 3;
		SECURITY_WPA_PSK_AES = 4;
		SECURITY_WPA2_PSK_TKIP = 5;
		SECURITY_WPA2_PSK_AES = 6;

		/*********** JSON Tag & Value ***********/
		// ---- Firmware Version ----
		FIRMWARE_VERSION = "firmwareVersion";

		// ---- MAC Address ----
		MAC_ADDRESS = "macAddress";

		// ---- Audio Volume ----
		AUDIO_VOLUME = "volume";
		
		// ---- Audio Detect ----
		AUDIO_DETECT_ENABLE = "detect_enable";
		// These keys match the query names that setAudioDetect sends, detect_enable and
		// detectMaxValue.
		AUDIO_DETECT_THRESHOLD = "detectMaxValue";
		
		// ---- Motion Detect ----
		MOTION_DETECT_ENABLE = "detection";
		// Motion keys are read inside the first element of the m array, not at the reply's top
		// level.
		MOTION_DETECT_SENSITIVITY = "sensitivity";
		/*********** JSON Tag & Value END ***********/

		/*********** CGI Command ***********/
		// ---- Reset ----
		CGI_RESET = "/cgi-bin/audio_out_ctrl.cgi?act=1&reset=1";
		
		// ---- MAC Address ----
		CGI_GET_MAC_ADDRESS = "/cgi-bin/sys_info.cgi?act=0";
		
		// ---- Firmware Version ----
		CGI_GET_FIRMWARE_VERSION = "/cgi-bin/sys_info.cgi?act=0";
		
		// ---- Motion Detect ----
		CGI_GET_MOTION_DETECT = "/cgi-bin/admin/motion.cgi?act=0";
		// The set paths already end with act=1, so the set methods add parameters that each start
		// with &.
		CGI_SET_MOTION_DETECT = "/cgi-bin/admin/motion.cgi?act=1";
		
		// ---- Audio Detect ----
		CGI_GET_AUDIO_DETECT = "/cgi-bin/admin/audio_detect.cgi?act=0";
		CGI_SET_AUDIO_DETECT = "/cgi-bin/admin/audio_detect.cgi?act=1";
		
		// ---- WIFI ----
		CGI_GET_WLAN_ROUTER = "/cgi-bin/admin/wlan.cgi?act=4";
		
		// CAMERA_DEFAULT_ADDRESS must be assigned before the client-mode URL below is built from
		// it; the string is fixed here, so a later change to the address does not change that URL.
		CGI_SET_WLAN = "/cgi-bin/admin/wlan.cgi?act=1&enable=1";
		// Unlike the other paths this is a full URL, at the camera's AP address.
		CGI_SET_WLAN_MODE_CLIENT = "http://" + CAMERA_DEFAULT_ADDRESS + "/cgi-bin/wlan_mode.cgi?act=1&mode=1";

		// ---- Audio Volume ----
		CGI_GET_AUDIO_VOLUME = "/cgi-bin/admin/audio_out_vol.cgi?act=0";
		// Ends in volume= so setAudioVolume can add the number directly.
		CGI_SET_AUDIO_VOLUME = "/cgi-bin/admin/audio_out_vol.cgi?act=1&volume=";
		
		// ---- LED ----
		CGI_SET_LED_ON = "/cgi-bin/admin/led_test.cgi?LedOn=0";
		CGI_SET_LED_OFF = "/cgi-bin/admin/led_test.cgi?LedOn=1";

		// ---- Video Format ----
		CGI_SET_LOW_VIDEO_QUALITY = "/cgi-bin/admin/av.cgi?act=1&" +
				"s2-method=3&s2-fixedQuality=7&s2-frameRate=15&" +
				"s1-method=3&s1-fixedQuality=7&s1-frameRate=15";
		CGI_SET_MEDIUM_VIDEO_QUALITY = "";
		/*********** CGI Command END ***********/
	}
	
	@Override
	public String setWifiConfig(String ssid, String password, int security) {
		// Example: ssid Home, password abc, security 3 give
		// /cgi-bin/admin/wlan.cgi?act=1&enable=1&ssid=Home&key=abc&security=3.
		String requestCommand =
				CGI_SET_WLAN +
				"&ssid=" + Uri.encode(ssid, "UTF-8") +
				"&key=" + Uri.encode(password, "UTF-8") +
				"&security=" + security;
		return requestCommand;
	}
	
	@Override
	public String setAudioVolume(int volume) {
		// Progress is shifted down by 40, so progress 10 sends volume=-30.
		String requestCommand = CGI_SET_AUDIO_VOLUME + (volume - 40);
		return requestCommand;
	}
	
	/**
	 * Inverse of setAudioVolume: a camera volume of -30 gives progress 10.
	 */
	@Override
	public int getAudioVolumeProgress(int volume) {
		// The camera's volume is offset by 40 from the progress bar value.
		return volume + 40;
	}
	
	/**
	 * True only when the value's string form is exactly true; any other value, or a missing key,
	 * gives false after the stack trace is printed.
	 */
	@Override
	public boolean getAudioDetectEnable(JSONObject result) {
		boolean enableSwitch = false;
		try {
			if (result.getString(AUDIO_DETECT_ENABLE).equals("true"))
				enableSwitch = true;
			else
				enableSwitch = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enableSwitch;
	}

	@Override
	public String setAudioDetect(boolean enable, int threshold, int interval, int percentage) {
		String requestCommand;
		// When disabled, detect_enable is left out rather than sent as false. Example: true, 350,
		// 60, 10 add &detect_enable=true&detectMaxValue=350&interval=60&percentage=10.
		if (enable)
			requestCommand = CGI_SET_AUDIO_DETECT + "&detect_enable=" + enable + "&detectMaxValue=" + threshold 
							+ "&interval=" + interval + "&percentage=" + percentage;
		else
			requestCommand = CGI_SET_AUDIO_DETECT + "&detectMaxValue=" + threshold 
								+ "&interval=" + interval + "&percentage=" + percentage;
		return requestCommand;
	}
	
	@Override
	public boolean getMotionDetectEnable(JSONObject result) {
		boolean enableSwitch = false;
		try {
			// An empty or missing m array raises a JSONException, which is caught below, so the
			// result is false.
			JSONObject motionObject = result.getJSONArray("m").getJSONObject(0);
			int detection = motionObject.getInt(MOTION_DETECT_ENABLE);
			if (detection == 1)
				enableSwitch = true;
			else
				enableSwitch = false;			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enableSwitch;
	}
	
	@Override
	public String setMotionDetect(boolean enable, int sensitivity, int interval, int threshold) {
		String requestCommand;
		// Disabling sends only m0-detection=0. Enabling with sensitivity 4, interval 60 and
		// threshold 9 adds &m0-detection=1&m0-sensitivity=4&m0-threshold=9&noticeInterval=60.
		if (enable)
			requestCommand = CGI_SET_MOTION_DETECT + "&m0-detection=1&m0-sensitivity=" + sensitivity
								+ "&m0-threshold=" + threshold + "&noticeInterval=" + interval;
		else
			requestCommand = CGI_SET_MOTION_DETECT + "&m0-detection=0";
		return requestCommand;
	}
	
	@Override
	public int getMotionDetectSensitivity(JSONObject result) {
		// Starts at the LOW value, 0, which is returned if the m array or its sensitivity is
		// missing.
		int sensitivity = MOTION_DETECT_SENSITIVITY_LOW;
		try {
			JSONObject motionObject = result.getJSONArray("m").getJSONObject(0);
			sensitivity = motionObject.getInt(MOTION_DETECT_SENSITIVITY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sensitivity;
	}

	@Override
	public String setPTZcommand(int command) {
		return null;
	}

	@Override
	public boolean getDetectSetResult(JSONObject result) {

		boolean setSuccess = false;
		try {
			// Success means an integer code of 1; a missing or non-numeric code gives false.
			int code = result.getInt("code");
			if (code == 1)
				setSuccess = true;
			else
				setSuccess = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setSuccess;
	}

	@Override
	public String setVideoStreamEnable(boolean enable) {
		return null;
	}

	@Override
	public String getMacAddress(JSONObject result) throws JSONException {
		// Reads the MAC at the reply's top level; a JSONException goes to the caller.
		String macAddress = result.getString(MAC_ADDRESS);
		return macAddress;
	}
	
	@Override
	public String playMusic(String musicName) {
		return null;
	}

	@Override
	public String stopMusic() {
		return null;
	}

	@Override
	public String setNightVision(int mode, int infraredSwitch) {
		return null;
	}

	@Override
	public String enableAlarmMusic(boolean enable, String musicName) {
		return null;
	}

	/**
	 * Returns null and builds no request, like the other null-returning methods above.
	 */
	@Override
	public String stopAlarmMusic() {
		return null;
	}
}
