/*
 * Lists and downloads diary video files on Google Drive. Every request goes to the SatManagerJni
 * singleton with the stored client id, secret and refresh token, and the JSON text it returns is
 * then read here. getDiaryList turns a file listing into bare ten-digit names. downloadDiary adds
 * ".avi" back, so a name from the list can go straight to the download.
 */
package com.syvavio.google;

import com.syvavio.sat.SatManagerJni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveProvider {
	
	/**
	 * Matched with find(), so the ten digits and ".avi" may sit anywhere inside a name;
	 * "0123456789.avi" yields "0123456789".
	 */
	private static final Pattern diaryFilenamePattern = Pattern.compile("(\\d{10})\\.avi");
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	
	/**
	 * getDiaryList passes BABY_DIARY.type as the first argument of the native listing call.
	 */
	public enum GoogleDriveSearchType {
		BABY_DIARY("BabyDiary"),
		SAT_RECORDINGS("SAT_Recordings");

		public final String type;

		private GoogleDriveSearchType(String type) {
			this.type = type;
		}
	}
	
	
	
	public GoogleDriveProvider(String clientId, String clientSecret,
			String refreshToken) {
		super();
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}

	public List<String> getDiaryList(String uid) {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		String rawResponse = satManagerJni.getGoogleDriveFileList(GoogleDriveSearchType.BABY_DIARY.type, clientId, clientSecret, refreshToken, uid);
		List<String> fileList = new ArrayList<String>();
		
		// parsing and collect file names
		try {
			JSONObject obj = new JSONObject(rawResponse);
			// Only "fail" returns early; any other status goes on to read "list", and a missing
			// key there ends in the empty list through the catch.
			if (obj.getString("status").equals("fail")) {
				return Collections.emptyList();
			}
			
			JSONArray list = obj.getJSONArray("list");
			for (int i = 0, nList = list.length(); i < nList; ++i) {
				String filename = (String) list.get(i);
				Matcher m = diaryFilenamePattern.matcher(filename);
				// Names without the pattern are dropped, so the result can be shorter than the
				// listing.
				if (m.find()) {
					String dateHourString = m.group(1);
					fileList.add(dateHourString);
				}
			}
		} catch (JSONException e) {
			return Collections.emptyList();
		}
		
		return fileList;
	}
	
	public boolean downloadDiary(String uid, String filename, String outFilePath) {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		// The argument order differs from the listing call: uid comes first here, and the ".avi"
		// removed by getDiaryList is added back.
		String rawResponse = satManagerJni.downloadGoogleDriveFile(uid, clientId, clientSecret, refreshToken, filename + ".avi", outFilePath);
		boolean success = false;
		try {
			JSONObject obj = new JSONObject(rawResponse);
			// Any status but "success", and any text that fails to parse, leaves the result false.
			if (obj.getString("status").equals("success")) {
				success = true;
			}
		} catch (JSONException e) {
		}
		
		return success;
	}
	
	public String getGoogleDriveInfo() {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		return satManagerJni.getGoogleInfo(clientId, clientSecret, refreshToken);
	}
}
