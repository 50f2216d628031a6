/*
 * Holds one service entry of a device, parsed from a JSON object, together with the local address
 * and port it is reached through. create picks DeviceModuleService when purpose is "CM" and a
 * plain SatService otherwise. As an Observable, it notifies observers from updateConnectionInfo
 * only when the local endpoint actually changes. Ordering uses name alone, while equality and
 * hashing use name, urlPrefix, port and urlPath. Two entries differing only in ip, purpose, enc or
 * owning device are therefore equal.
 */
package com.syvavio.sat;

import java.util.Observable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SatService extends Observable implements Comparable<SatService> {
    public static final String SAT_SERVICE_PURPOSE_DEVICE_MODULE = "CM";
    public static final String SAT_SERVICE_PURPOSE_RTSP_VIDEO = "RV";
    public static final String SAT_SERVICE_PURPOSE_RTSP_VIDEO_HIGH = "RVHI";
    public static final String SAT_SERVICE_PURPOSE_RTSP_VIDEO_MEDIUM = "RVME";
    public static final String SAT_SERVICE_PURPOSE_RTSP_VIDEO_LOW = "RVLO";
    public static final String SAT_SERVICE_PURPOSE_WEB_SNAPSHOT = "WBSS";
    
    public SatDevice satDevice;
    
    public String purpose;
    public String urlPrefix;
    public String ip;
    public int port;
    public String urlPath;
    public String enc;
    public String name;
    public String localIp;
    public int localPort;
    
    /**
     * Reads "purpose" before construction; a missing key makes getString throw JSONException, as
     * does any of the seven keys the constructor requires.
     */
    public static SatService create(SatDevice satDevice, JSONObject serviceEntry) throws JSONException {
        if (serviceEntry.getString("purpose").equals(SAT_SERVICE_PURPOSE_DEVICE_MODULE)) {
            return new DeviceModuleService(satDevice, serviceEntry);
        } else {
            return new SatService(satDevice, serviceEntry);
        }
    }
    
    protected SatService(SatDevice satDevice, JSONObject serviceEntry) throws JSONException {
        this.satDevice = satDevice;
        
        name = serviceEntry.getString("device_name");
        purpose = serviceEntry.getString("purpose");
        urlPrefix = serviceEntry.getString("url_prefix");
        ip = serviceEntry.getString("ip");
        port = serviceEntry.getInt("port");
        urlPath = serviceEntry.getString("url_path");
        enc = serviceEntry.getString("enc");
        
        // Starts at loopback with port 0, so the first updateConnectionInfo call with a nonzero
        // port or another address counts as a change.
        localIp = "127.0.0.1";
        localPort = 0;
    }
    
    public void updateConnectionInfo(String localIp, int localPort) {
        if ((this.localPort != localPort) || (this.localIp.equals(localIp) == false)) {
            this.localIp = localIp;
            this.localPort = localPort;
            setChanged();
            notifyObservers();
        }
    }
    
    @Override
    public int compareTo(SatService satService) {
        // Lexicographic order on name only, so services with the same name compare as 0 whatever
        // their other fields.
        return name.compareTo(satService.name);
    }
    
    @Override
    public String toString() {
        // Requires satDevice to be set; a device uid "A1" with purpose "RV" gives "A1.RV".
        return String.format("%s.%s", satDevice.uid, purpose);
    }
    
    @Override
    public boolean equals(Object that) {
        // instanceof admits subclasses, so a DeviceModuleService and a plain SatService with the
        // same four fields are equal.
        if ((that == null) || (!(that instanceof SatService))) return false;
        if (this == that) return true;
        
        final SatService rhs = (SatService) that;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.name, rhs.name)
        .append(this.urlPrefix, rhs.urlPrefix)
        .append(this.port, rhs.port)
        .append(this.urlPath, rhs.urlPath);
        
        return equalsBuilder.isEquals();
    }
    
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps equal objects on equal hash codes for
        // hashed collections.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31);
        hashCodeBuilder.append(this.name)
        .append(this.urlPrefix)
        .append(this.port)
        .append(this.urlPath);
        
        return hashCodeBuilder.toHashCode();
    }
}
