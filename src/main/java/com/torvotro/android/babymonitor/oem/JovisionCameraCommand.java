/*
 * Builds the request URLs and reads the JSON replies for a camera whose web interface runs through
 * one jvsweb.cgi script. The constructor fills the settings, JSON keys and CGI paths inherited
 * from CameraCommand. The set methods add a percent-encoded JSON object to the end of a CGI prefix
 * that ends in param=. The detect getters each pull one value from a parsed reply and fall back to
 * false or a default when the key is missing. getMacAddress instead throws a JSONException to its
 * caller.
 */
package com.torvotro.android.babymonitor.oem;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class JovisionCameraCommand extends CameraCommand {
	
	/**
	 * Percent-encoded braces, so the JSON object built below can sit inside a URL query value;
	 * COMMA and COLON stay as plain characters.
	 */
	private static final String OPEN_BRACE = "%7B";
	private static final String CLOSE_BRACE = "%7D";
	private static final String COMMA = ",";
	private static final String COLON = ":";
	
	/**
	 * Each value here overrides a field inherited from CameraCommand; when the system property
	 * camera.ap.address.jovision is set, it replaces the built-in default address.
	 */
	public JovisionCameraCommand()
	{
		/*********** URL Related Command ***********/
		// ---- Camera IP Address ----
		CAMERA_DEFAULT_ADDRESS = System.getProperty("camera.ap.address.jovision", "10.10.0.1");
		
		// ---- Video & Audio URL----
		AUDIO_STREAM_PATH = "/audio";
		VIDEO_QUALITY_HIGH = "/live0.264";
		VIDEO_QUALITY_MEDIUM = "/live1.264";
		VIDEO_QUALITY_LOW = "/live1.264";

		/*********** Basic Function & Property ***********/
		// ---- Audio Volume ----
		MAX_AUDIO_VOLUME = 100;
		
		// ---- Audio Detect Threshold ----
		AUDIO_DETECT_THRESHOLD_HIGH = 60;
		// Threshold values rise from HIGH (60) through MEDIUM (70) to LOW (80), while interval and
		// percentage below are the same at every level.
		AUDIO_DETECT_THRESHOLD_MEDIUM = 70;
		AUDIO_DETECT_THRESHOLD_LOW = 80;
		
		AUDIO_DETECT_INTERVAL_HIGH = 60;
		AUDIO_DETECT_INTERVAL_MEDIUM = 60;
		AUDIO_DETECT_INTERVAL_LOW = 60;
		
		AUDIO_DETECT_PERCENTAGE_HIGH = 10;
		AUDIO_DETECT_PERCENTAGE_MEDIUM = 10;
		AUDIO_DETECT_PERCENTAGE_LOW = 10;

		// ---- Motion Detect Threshold ----
		MOTION_DETECT_THRESHOLD_HIGH = 4;
		// LOW sensitivity (9) is also the fallback that getMotionDetectSensitivity returns when a
		// reply lacks the value.
		MOTION_DETECT_THRESHOLD_LOW = 9;
		
		MOTION_DETECT_SENSITIVITY_HIGH = 4;
		MOTION_DETECT_SENSITIVITY_LOW = 9;
		

		/*********** Other Function & Property ***********/
		// ---- LED ----
		hasLED = true;
		hasInfraredControl = false;
		
		// ---- Wifi ----
		SECURITY_NONE = 0;
		// Security codes run 0 through 9, one distinct value per named mode.
		SECURITY_WEP = 1;
		SECURITY_WEP64_ASCII = 2;
		SECURITY_WEP64_HEX = 3;
		SECURITY_WEP128_ASCII = 4;
		SECURITY_WEP128_HEX = 5;
		SECURITY_WPA_PSK_TKIP = 6;
		SECURITY_WPA_PSK_AES = 7;
		SECURITY_WPA2_PSK_TKIP = 8;
		SECURITY_WPA2_PSK_AES = 9;

		/*********** JSON Tag & Value ***********/
		// ---- Firmware Version ----
		FIRMWARE_VERSION = "version";

		// ---- MAC Address ----
		MAC_ADDRESS = "mac";

		// ---- Audio Volume ----
		AUDIO_VOLUME = "level";
		
		// ---- Audio Detect ----
		AUDIO_DETECT_ENABLE = "bEnable";
		// Audio and motion replies share the key bEnable, so each must be parsed from its own CGI
		// response.
		AUDIO_DETECT_THRESHOLD = "ADThreshold";
		
		// ---- Motion Detect ----
		MOTION_DETECT_ENABLE = "bEnable";
		MOTION_DETECT_SENSITIVITY = "nSensitivity";
		/*********** JSON Tag & Value END ***********/

		/*********** CGI Command ***********/
		// ---- Reset ----
		CGI_RESET = "";
		
		// ---- MAC Address ----
		CGI_GET_MAC_ADDRESS = "/cgi-bin/jvsweb.cgi?cmd=webifconfig&action=list";
		
		// ---- Firmware Version ----
		CGI_GET_FIRMWARE_VERSION = "/cgi-bin/jvsweb.cgi?cmd=webipcinfo&action=list";
		
		// ---- Motion Detect ----
		CGI_GET_MOTION_DETECT = "/cgi-bin/jvsweb.cgi?cmd=webmdetect%201&action=list";
		// The set paths end in param= so a caller can add the encoded JSON object; %20 is an
		// encoded space inside the cmd value.
		CGI_SET_MOTION_DETECT = "/cgi-bin/jvsweb.cgi?cmd=webmdetect%201&action=set&param=";
		
		// ---- Audio Detect ----
		CGI_GET_AUDIO_DETECT = "/cgi-bin/jvsweb.cgi?cmd=webad%201&action=list";
		CGI_SET_AUDIO_DETECT = "/cgi-bin/jvsweb.cgi?cmd=webad%201&action=set&param=";
		
		// ---- WIFI ----
		CGI_GET_WLAN_ROUTER = "/cgi-bin/jvsweb.cgi?cmd=webwifi&action=list";
		
		CGI_SET_WLAN = "/cgi-bin/jvsweb.cgi?cmd=webwifi&action=connect&param=";
		CGI_SET_WLAN_MODE_CLIENT = "";

		// ---- Audio Volume ----
		CGI_GET_AUDIO_VOLUME = "/cgi-bin/jvsweb.cgi?cmd=webaudio&action=list";
		CGI_SET_AUDIO_VOLUME = "/cgi-bin/jvsweb.cgi?cmd=webaudio&action=set&param=";
		
		// ---- LED ----
		CGI_SET_LED_ON = "/cgi-bin/jvsweb.cgi?cmd=webled&action=set&param=1";
		CGI_SET_LED_OFF = "/cgi-bin/jvsweb.cgi?cmd=webled&action=set&param=0";

		// ---- Video Format ----
		CGI_SET_LOW_VIDEO_QUALITY = "";
		CGI_SET_MEDIUM_VIDEO_QUALITY = "";
		/*********** CGI Command END ***********/
	}
	
	@Override
	public String setWifiConfig(String ssid, String password, int security) {
		String requestCommand = 
				CGI_SET_WLAN +
				OPEN_BRACE +
				doubleQuoteLabel("name") + COLON + 
				doubleQuoteLabel(Uri.encode(ssid, "UTF-8")) 
				+ COMMA +
				doubleQuoteLabel("passwd") + COLON + 
				doubleQuoteLabel(Uri.encode(password, "UTF-8")) +
				CLOSE_BRACE;
		return requestCommand;
	}
	
	@Override
	public String setAudioVolume(int volume) {
		// Sends the inverse level: a progress of 30 goes out as level 70, encoded as
		// %7B%22level%22:70%7D after the prefix.
		String requestCommand = 
				CGI_SET_AUDIO_VOLUME +
						OPEN_BRACE +
						doubleQuoteLabel(AUDIO_VOLUME) + COLON + (100 - volume) +
						CLOSE_BRACE;
		return requestCommand;
	}
	
	/**
	 * Applying 100 - x twice returns the starting value, so this undoes setAudioVolume: a level of
	 * 70 read back gives progress 30.
	 */
	@Override
	public int getAudioVolumeProgress(int volume) {
		// The camera's volume level runs opposite to the progress bar.
		return 100 - volume;
	}
	
	/**
	 * Wraps a label in percent-encoded double quotes, so name becomes %22name%22, which is a JSON
	 * string once the URL is decoded.
	 */
	private String doubleQuoteLabel(String label) {
		return ("%22" + label + "%22");
	}

	/**
	 * Returns true only when bEnable reads as the integer 1; a missing or non-numeric value is
	 * caught, its stack trace printed, and false returned.
	 */
	@Override
	public boolean getAudioDetectEnable(JSONObject result) {
		boolean enableSwitch = false;
		try {
			if (result.getInt(AUDIO_DETECT_ENABLE) == 1)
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
		// Example: enable true, threshold 60, interval 60, percentage 10 give
		// %7B%22bEnable%22:1,%22ADThreshold%22:60,%22ADTimeInterval%22:60,%22ADPercentage%22:10%7D
		// after the prefix.
		String requestCommand = 
				CGI_SET_AUDIO_DETECT +
				OPEN_BRACE +
				doubleQuoteLabel(AUDIO_DETECT_ENABLE) + COLON + (enable?1:0) + COMMA +
				doubleQuoteLabel(AUDIO_DETECT_THRESHOLD) + COLON + threshold + COMMA +
				doubleQuoteLabel("ADTimeInterval") + COLON + interval + COMMA +
				doubleQuoteLabel("ADPercentage") + COLON + percentage +
				CLOSE_BRACE;
		return requestCommand;
	}

	/**
	 * Same rule as getAudioDetectEnable, applied to the motion reply's bEnable.
	 */
	@Override
	public boolean getMotionDetectEnable(JSONObject result) {
		boolean enableSwitch = false;
		try {
			if (result.getInt(MOTION_DETECT_ENABLE) == 1)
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
		// The literal nSensitivity matches MOTION_DETECT_SENSITIVITY, and interval goes out under
		// nDelay; for example, true, 4, 60 give
		// %7B%22bEnable%22:1,%22nSensitivity%22:4,%22nDelay%22:60%7D.
		String requestCommand = 
				CGI_SET_MOTION_DETECT +
				OPEN_BRACE +
				doubleQuoteLabel(MOTION_DETECT_ENABLE) + COLON + (enable?1:0) + COMMA +
				doubleQuoteLabel("nSensitivity") + COLON + sensitivity + COMMA +
				doubleQuoteLabel("nDelay") + COLON + interval +
				CLOSE_BRACE;
		return requestCommand;
	}

	@Override
	public int getMotionDetectSensitivity(JSONObject result) {
		// Starts at the LOW value, 9, so a reply without nSensitivity yields 9.
		int sensitivity = MOTION_DETECT_SENSITIVITY_LOW;
		try {
			sensitivity = result.getInt(MOTION_DETECT_SENSITIVITY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sensitivity;
	}

	@Override
	public String setPTZcommand(int command) {
		// Builds no request and returns null.
		return null;
	}

	@Override
	public boolean getDetectSetResult(JSONObject result) {
		// Success means the reply's result string is exactly ok; any other value or a missing key
		// gives false.
		boolean setSuccess = false;
		try {
			if (result.getString("result").equals("ok"))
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
		// Reads mac from the nested eth object; unlike the detect getters, a JSONException here is
		// thrown to the caller rather than caught.
		JSONObject responseObject = result.getJSONObject("eth"); 
		String macAddress = responseObject.getString(MAC_ADDRESS);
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
		// Returns null and builds no request, like the music and night-vision methods above.
		return null;
	}

	@Override
	public String stopAlarmMusic() {
		return null;
	}
}
