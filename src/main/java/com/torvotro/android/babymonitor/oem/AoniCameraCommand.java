/*
 * Holds the settings, JSON keys and request paths for cameras whose model starts with "A07CC" or
 * "G02-", which CameraCommand.createCameraCommand maps to this class. The constructor fills the
 * public fields inherited from CameraCommand, and the overrides then use those fields in one of
 * two ways. Builder methods join a CGI path with query parameters and return the relative request
 * string. Reader methods pull one value out of a JSON reply and, except getMacAddress, catch
 * JSONException, print it and return a default.
 */
package com.torvotro.android.babymonitor.oem;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class AoniCameraCommand extends CameraCommand {

	public AoniCameraCommand() {
		// A JVM system property with this key replaces the built-in address; without it the
		// literal is used.
		CAMERA_DEFAULT_ADDRESS = System.getProperty("camera.ap.address.aoni", "192.168.1.2");
		/** The preview stream URI path on camera */
		AUDIO_STREAM_PATH = "/live/ch00_0";
		// High quality shares the audio stream path, while medium and low share the ch01 path, so
		// those two differ only through the bitrate requests below.
		VIDEO_QUALITY_HIGH = "/live/ch00_0";
		VIDEO_QUALITY_MEDIUM = "/live/ch01_0";
		VIDEO_QUALITY_LOW = "/live/ch01_0";

		/** The audio volume range [0, MAX_AUDIO_VOLUME]. */
		MAX_AUDIO_VOLUME = 100;

		// The interval and percentage values are 1 at every level, so only the threshold sets the
		// audio levels apart.
		AUDIO_DETECT_THRESHOLD_HIGH = 8;
		AUDIO_DETECT_THRESHOLD_MEDIUM = 5;
		AUDIO_DETECT_THRESHOLD_LOW = 1;
		AUDIO_DETECT_INTERVAL_HIGH = 1;
		AUDIO_DETECT_INTERVAL_MEDIUM = 1;
		AUDIO_DETECT_INTERVAL_LOW = 1;
		AUDIO_DETECT_PERCENTAGE_HIGH = 1;
		AUDIO_DETECT_PERCENTAGE_MEDIUM = 1;
		AUDIO_DETECT_PERCENTAGE_LOW = 1;

		/** Set camera motion threshold. */
		MOTION_DETECT_THRESHOLD_HIGH = 3;
		MOTION_DETECT_THRESHOLD_LOW = 4;

		/** Set camera motion sensitivity. KEY_MOTION_DETECT_SENSITIVITY */
		MOTION_DETECT_SENSITIVITY_HIGH = 0;
		// LOW is also the fallback that getMotionDetectSensitivity returns when the reply has no
		// usable value.
		MOTION_DETECT_SENSITIVITY_LOW = 5;

		// With no LED, CGI_SET_LED_ON and CGI_SET_LED_OFF are left as empty strings.
		hasLED = false;
		hasInfraredControl = true;

		// setWifiConfig sends these codes unchanged as security_mode.
		SECURITY_NONE = 0;
		SECURITY_WEP = 1;
		SECURITY_WEP64_ASCII = 2;
		SECURITY_WEP64_HEX = 3;
		SECURITY_WEP128_ASCII = 4;
		SECURITY_WEP128_HEX = 5;
		SECURITY_WPA_PSK_TKIP = 6;
		SECURITY_WPA_PSK_AES = 7;
		SECURITY_WPA2_PSK_TKIP = 8;
		SECURITY_WPA2_PSK_AES = 9;


		/** A string of firmware version. KEY_FIRMWARE_VERSION */
		FIRMWARE_VERSION = "software_version";

		/** A string of current MAC network address. KEY_MAC_ADDRESS */
		MAC_ADDRESS = "eth0 HWaddr";

		/** An integer of acoustic setting. KEY_AUDIO_VOLUME */
		AUDIO_VOLUME = "LDAV";

		/** 1 means enabled, 0 means not. KEY_AUDIO_DETECT_ENABLE */
		AUDIO_DETECT_ENABLE = "enable";

		/** Audio detection threshold. KEY_AUDIO_DETECT_THRESHOLD */
		AUDIO_DETECT_THRESHOLD = "sensitivity";

		/** 1 means motion detection is enabled, 0 means not. KEY_MOTION_DETECT*/
		MOTION_DETECT_ENABLE = "enable";

		/** Motion detection sensitivity. KEY_MOTION_DETECT_SENSITIVITY */
		MOTION_DETECT_SENSITIVITY = "sensitivity";

		/** A long of available space in bytes. KEY_SDCARD_CAPACITY */
		CAPACITY = "capacity";

		/** An array of audio file list on Camera. KEY_MUSIC_FILE_LIST */
		MUSIC_LIST = "list";

		//--------------------------------------------------------

		/** For reset request. RESULT_RESET */
		CGI_RESET = "";

		CGI_GET_MAC_ADDRESS = "/custom/getEth0MacInfo.cgi";

		CGI_GET_FIRMWARE_VERSION =
				"/custom/getDeviceInformation.cgi";

		CGI_GET_MOTION_DETECT =
			"/custom/getMDParam.cgi";

		// This already holds the '?' and sets window 0 to span 0 to 100 on both axes, so
		// setMotionDetect appends its own parameters with '&'.
		CGI_SET_MOTION_DETECT =
			"/custom/setMDParam.cgi?always_check=1&win0_enable=1&win0_x=0&win0_y=0&win0_width=100&win0_height=100";

		CGI_GET_AUDIO_DETECT = "/custom/getAEDParam.cgi";

		// setAudioDetect appends enable, sensitivity, time_interval and percentage after this
		// fixed query.
		CGI_SET_AUDIO_DETECT =
			"/custom/setAEDParam.cgi?always_check=1";

		CGI_GET_WLAN_ROUTER = "/custom/scanWifiAP.cgi";

		// setWifiConfig appends the network name, key and security mode to this query.
		CGI_SET_WLAN = "/custom/setWifiConfig.cgi?enableWifi=1";

		CGI_SET_WLAN_MODE_CLIENT = "";

		CGI_GET_AUDIO_VOLUME = "/custom/getAudioAdvConfig.cgi";

		// The path ends in "LDAV=", so setAudioVolume only appends the number.
		CGI_SET_AUDIO_VOLUME = "/custom/setAudioAdvConfig.cgi?LDAV=";

		CGI_SET_LED_ON = "";

		CGI_SET_LED_OFF = "";

		// The two quality requests differ only in stream1Bitrate, 100 for low and 800 for medium.
		CGI_SET_LOW_VIDEO_QUALITY =
				"/custom/setVideoProfiles.cgi?stream1Bitrate=100";

		CGI_SET_MEDIUM_VIDEO_QUALITY =
				"/custom/setVideoProfiles.cgi?stream1Bitrate=800";

		CGI_UPLOAD_MUSIC = "/custom/audio_upload.cgi";

		// This path has no query, so each music method adds its own '?' part.
		CGI_PLAY_MUSIC = "/custom/audio_play.cgi";

		CGI_GET_MUSIC_LIST = "/custom/audio_list.cgi";

		CGI_GET_SDCARD_INFO = "/custom/getSDCardInfo.cgi";

		CGI_SET_INFRARED = "/custom/setInfrared.cgi";

		// The path ends in "command=", so setPTZcommand appends one of the STEP codes below, then
		// a speed.
		CGI_SET_PTZ = "/custom/setPTZParam.cgi?command=";
		STEP_UP = 69;
		STEP_DOWN = 70;
		STEP_LEFT = 71;
		STEP_RIGHT = 72;

		STEP_LEFT_UP = 73;
		STEP_LEFT_DOWN = 74;
		STEP_RIGHT_UP = 75;
		STEP_RIGHT_DOWN = 76;
	}

	@Override
	public String setWifiConfig(String ssid, String password, int security) {
		// Name and key go through Uri.encode, so "My Net" is sent as "My%20Net". For example,
		// WPA2_PSK_AES ends the request with "&security_mode=9".
		return CGI_SET_WLAN
				+ "&ESSID=" + Uri.encode(ssid)
				+ "&work_mode=1&enableDHCP=1&key="+ Uri.encode(password) +"&security_mode="+security;
	}

	@Override
	public String setAudioVolume(int volume) {
		// No range check is made: 40 gives "/custom/setAudioAdvConfig.cgi?LDAV=40".
		return CGI_SET_AUDIO_VOLUME+volume;
	}

	@Override
	public int getAudioVolumeProgress(int volume) {
		// The value comes back unchanged, with no scaling.
		return volume;
	}

	@Override
	public boolean getAudioDetectEnable(JSONObject result) {
		boolean enable = false;
		// A missing or non-integer "enable" key throws, the exception is printed, and the result
		// stays false; any value other than 1 also gives false.
		try {
			if (result.getInt(AUDIO_DETECT_ENABLE) == 1) { // 1 is on, 0 is close
				enable = true;
			} else {
				enable = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enable;
	}

	@Override
	public String setAudioDetect(boolean enable, int threshold, int interval, int percentage) {
		// Example: (true, 5, 1, 1) gives
		// "...?always_check=1&enable=1&sensitivity=5&time_interval=1&percentage=1".
		return CGI_SET_AUDIO_DETECT+"&enable="+ (enable ? 1 : 0 ) +"&sensitivity="+threshold+"&time_interval="+interval+"&percentage="+percentage;
	}

	@Override
	public boolean getMotionDetectEnable(JSONObject result) {
		boolean enable = false;
		try {
			// This follows the same rule as audio: only 1 means on, and a read failure gives
			// false.
			if (result.getInt(MOTION_DETECT_ENABLE) == 1) {
				enable =  true;
			} else {
				enable =  false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return enable;
	}

	@Override
	public String setMotionDetect(boolean enable, int sensitivity, int interval, int threshold) {
		// alarm_delay_time uses integer division, so an interval of 12 sends 2 and anything below
		// 5 sends 0.
		return CGI_SET_MOTION_DETECT+"&enable="+( enable ? 1 : 0)+"&sensitivity="+sensitivity+"&alarm_delay_time="+(interval/5);
	}

	@Override
	public int getMotionDetectSensitivity(JSONObject result) {
		// If the key is missing the reply falls back to MOTION_DETECT_SENSITIVITY_LOW, which is 5.
		int sensitivity = MOTION_DETECT_SENSITIVITY_LOW;
		try {
			sensitivity = result.getInt(MOTION_DETECT_SENSITIVITY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sensitivity;
	}

	@Override
	public String setPTZcommand(int direction) {
		String str;
		// Up and down moves use speed 50; every other code, including the diagonals, uses 100. The
		// direction itself is not checked.
		if( direction == STEP_UP || direction == STEP_DOWN)
			str = CGI_SET_PTZ + direction+"&speed=50";
		else
			str = CGI_SET_PTZ + direction+"&speed=100";
		return str;
	}

	@Override
	public boolean getDetectSetResult(JSONObject result) {
		boolean success = false;
		try {
			// The match is case-sensitive, and a missing "result" key throws, which is printed and
			// gives false.
			if (result.getString("result").equals("OK")) {
				success = true;
			} else {
				success = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public String setVideoStreamEnable(boolean enable) {
		// The path is written inline rather than taken from a field; the flag is sent as 1 or 0.
		return "/custom/setVideoProfiles.cgi?stream0VideoEnable="+(enable ? 1 : 0);
	}

	@Override
	public String getMacAddress(JSONObject result) throws JSONException {
		// Unlike the other readers, this lets the JSONException reach the caller.
		return result.getString(MAC_ADDRESS);
	}

	@Override
	public String playMusic(String musicName) {
		// ctrlValue 0 goes with the encoded file name to play it.
		return CGI_PLAY_MUSIC+"?musicName="+Uri.encode(musicName)+"&ctrlValue="+0;
	}

	@Override
	public String stopMusic() {
		// Stopping sends ctrlValue 3 with a fixed literal name instead of the playing file.
		return CGI_PLAY_MUSIC+"?musicName=torvotro&ctrlValue="+3;
	}

	@Override
	public String setNightVision(int mode, int infraredSwitch) {
		String string = null;
		// Mode 1 selects auto and mode 0 selects manual with the given switch value; any other
		// mode returns null.
		if(1 == mode) //auto
			string = CGI_SET_INFRARED + "?mod=auto";
		else if (0 == mode)
			string = CGI_SET_INFRARED + "?mod=manual&" + "statuesValue=" +infraredSwitch;
		return string;
	}

	@Override
	public String enableAlarmMusic(boolean enable, String name) {
		String url = null;
		// Enabling sends the encoded file name; disabling sends alarmMusicClose=1, which does not
		// depend on the name.
		if(enable)
			url = CGI_PLAY_MUSIC + "?alarmMusic="+Uri.encode(name);
		else
			url =  CGI_PLAY_MUSIC + "?alarmMusicClose=1";

		return url;
	}

	@Override
	public String stopAlarmMusic() {
		// Only the alarm playing right now is stopped; the alarm setting is left alone.
		return CGI_PLAY_MUSIC + "?alarmMusicStop=1";
	}

}
