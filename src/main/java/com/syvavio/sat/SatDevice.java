/*
 * Models one camera device built from several JSON entries that share a uid, one entry per
 * service. extractSatDevices groups the entries into devices, indexes their SatService objects by
 * purpose and by remote port, then calls commit on each. SatManager uses connect and disconnect to
 * open or drop tunnels for the ports. It feeds tunnel endpoints back through updateConnectionInfo
 * and resetConnectionInfo, and compares old and new instances with equals to decide whether a
 * reloaded device must reconnect.
 */
package com.syvavio.sat;

import android.annotation.SuppressLint;
import android.util.Log;

import com.syvavio.util.KeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SatDevice {
	
	public static enum SatDeviceStatus {
		SAT_DEVICE_STATUS_OFFLINE,
		SAT_DEVICE_STATUS_ONLINE
	}
	
	
	public String uid;
	public String macAddress;
	public String serviceType;
	public String deviceType;
	public String features;
	public String defaultId;
	public String defaultPw;
	public String manufacturer;
	public String model;
	public SatDeviceStatus status;
	public String clientID;
	public String clientSecret;
	public String clientRefreshID;
	
	/**
	 * Keyed by purpose; a later entry with the same purpose replaces the earlier service here,
	 * while the port lists keep both.
	 */
	private Map<String, SatService> purposeToSatService;
	/**
	 * Several services may share one remote port, so each port maps to a list; its key set is the
	 * set of ports tunnelled by connect.
	 */
	private Map<Integer, List<SatService>> portToSatServices;
	/**
	 * Extra names that getSatService resolves only when no service has that name as its purpose.
	 */
	private Map<String, String> aliasToPurpose;
	
	public boolean isLanAccessible;
	public String localIp;
	
	public static Map<String, SatDevice> extractSatDevices(JSONArray deviceEntryList) {
		Map<String, SatDevice> uidToSatDevice = new HashMap<String, SatDevice>();
		
		for (int i = 0, nDeviceEntryList = deviceEntryList.length(); i < nDeviceEntryList; ++i) {
			try {
				JSONObject deviceEntry = deviceEntryList.getJSONObject(i);
				
				String uid = deviceEntry.getString("uid");
				// Only the first entry for a uid supplies the device fields; later entries only
				// add services.
				SatDevice device = uidToSatDevice.get(uid);
				if (device == null) {
					device = new SatDevice(deviceEntry);
					uidToSatDevice.put(uid, device);
				}
				
				SatService service = SatService.create(device, deviceEntry);
				device.purposeToSatService.put(service.purpose, service);
				
				List<SatService> servicesWithSamePort = device.portToSatServices.get(service.port);
				if (servicesWithSamePort == null) {
					servicesWithSamePort = new ArrayList<SatService>();
					device.portToSatServices.put(service.port, servicesWithSamePort);
				}
				servicesWithSamePort.add(service);
				
			}
			catch (JSONException e) {
			}
		}
		
		// finish all things
		for (Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
			SatDevice device = entry.getValue();
			device.commit();
		}
		
		return uidToSatDevice;
	}

	@SuppressLint("UseSparseArrays") public SatDevice(JSONObject deviceEntry) throws JSONException {
		super();
		
		// the entry holds cloud secrets and the default password, so only the uid is logged
		Log.e("SatDevice", deviceEntry.optString("uid") + "");
		
		uid = deviceEntry.getString("uid");
		macAddress = deviceEntry.getString("mac_address");
		serviceType = deviceEntry.getString("service_type");
		deviceType = deviceEntry.getString("device_type");
		features = deviceEntry.getString("features");
		defaultId = deviceEntry.getString("default_id");
		defaultPw = deviceEntry.getString("default_pw");
		manufacturer = deviceEntry.getString("manufacturer");
		model = deviceEntry.getString("model");
		// Any value other than 1 counts as offline.
		status = (deviceEntry.getInt("is_signal_online") == 1) ? SatDeviceStatus.SAT_DEVICE_STATUS_ONLINE : SatDeviceStatus.SAT_DEVICE_STATUS_OFFLINE;
		clientID = deviceEntry.getString("cloud_client_id");
		clientSecret = deviceEntry.getString("cloud_secret");
		clientRefreshID = deviceEntry.getString("cloud_refresh_id");
		
		purposeToSatService = new HashMap<String, SatService>();
		portToSatServices = new HashMap<Integer, List<SatService>>();
		aliasToPurpose = new HashMap<String, String>();
		isLanAccessible = false;
		localIp = null;
	}
	
	/**
	 * Called once all services are added: sets the "RV" alias and derives the
	 * default password for viewer accounts.
	 */
	public void commit() {
		// Takes effect only if a service with purpose RVLO exists, as setSatServiceAlias checks.
		setSatServiceAlias("RV", "RVLO");
		if (defaultId.equals("SAT_Viewer") || defaultId.equals("SATViewer") || defaultId.equals("clouduser")) {
			// For these viewer ids the supplied password is replaced by the first ten characters
			// of KeyGenerator.md5 of "SAT_Viewer" plus the MAC address, so it depends only on
			// macAddress.
			defaultPw = KeyGenerator.md5("SAT_Viewer" + macAddress).substring(0, 10);
		}
	}

	public int getNumberOfSatServices() {
		return purposeToSatService.size();
	}
	
	public SatService getSatService(String purpose) {
		SatService service = purposeToSatService.get(purpose);
		if (service == null) {
			// Falls back to the alias table, so after commit getSatService("RV") returns the RVLO
			// service when one exists.
			purpose = aliasToPurpose.get(purpose);
			if (purpose != null) {
				service = purposeToSatService.get(purpose);
			}
		}
		return service;
	}
	
	public void setSatServiceAlias(String alias, String purpose) {
		if (purposeToSatService.containsKey(purpose)) {
			aliasToPurpose.put(alias, purpose);
		}
	}
	
	public void connect() {
		SatManager satManager = SatManager.getInstance();
		// Passes the key set of the port map, so there is one tunnel session per distinct remote
		// port.
		satManager.connectDevice(uid, portToSatServices.keySet());
	}
	
	public void disconnect() {
		SatManager satManager = SatManager.getInstance();
		satManager.disconnectDevice(uid);
	}
	
	/**
	 * port is the device-side port; every service on it gets the same local endpoint.
	 */
	public void updateConnectionInfo(int port, String localIp, int localPort) {
		List<SatService> services = portToSatServices.get(port);
		if (services != null) {
			for (SatService service : services) {
				service.updateConnectionInfo(localIp, localPort);
			}
		}
	}
	
	public void resetConnectionInfo() {
		for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			// Port 0 marks each service unreachable, and DeviceModuleService.processCommand
			// ignores commands until a new endpoint arrives.
			entry.getValue().updateConnectionInfo("127.0.0.1", 0);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(uid);

		for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService service = entry.getValue();
			stringBuilder.append("\n-- " + service);
		}
		return stringBuilder.toString();
	}

	@Override
	public boolean equals(Object that) {
		boolean equal = false;

		if (that != null) {
			if (this == that) {
				equal = true;
			} else if (that instanceof SatDevice) {
				SatDevice thatDevice = (SatDevice) that;
				
				EqualsBuilder equalsBuilder = new EqualsBuilder();
				// Connection state is left out. A reloaded device with the same fields and
				// services therefore counts as equal, and SatManager keeps the original object
				// that already holds its endpoints.
				equalsBuilder
					.append(this.uid, thatDevice.uid)
					.append(this.status, thatDevice.status)
					.append(this.clientRefreshID, thatDevice.clientRefreshID)
					.append(this.getNumberOfSatServices(), thatDevice.getNumberOfSatServices());
				
				for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
					String purpose = entry.getKey();
					SatService service = entry.getValue();
					// Goes through getSatService, so a purpose missing on the other device
					// compares against null or against an alias match.
					SatService thatService = thatDevice.getSatService(purpose);
					equalsBuilder.append(service, thatService);
				}
				equal = equalsBuilder.isEquals();
			}
		}

		return equal;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31);
		hashCodeBuilder
			.append(this.uid)
			.append(this.status)
			.append(this.clientRefreshID)
			.append(getNumberOfSatServices());
		for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService service = entry.getValue();
			hashCodeBuilder.append(service);
		}
		return hashCodeBuilder.toHashCode();
	}
}
