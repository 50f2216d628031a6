package com.syvavio.sat;

public class SatManagerJni {
    static {
        System.loadLibrary("sat-sdk-jni");
    }
    
    private static SatManagerJni satManagerJni;

    public static SatManagerJni getInstance() {
        synchronized (SatManagerJni.class) {            
            if (satManagerJni == null) {
                satManagerJni = new SatManagerJni();
            }
        }
        
        return satManagerJni;
    }
    
    private SatManagerJni() {
    }
    
    public native String getOemId();
    
    public native void init(String oemId, String privateKey);
    
    public native String getSatServer();
    
    public native void initSatService(String serverAddress, String localAddress);
    
    public native String getDeviceEntryList(String datasetIds);
    
    public native String startP2pService(OnP2pServiceMonitorHandler p2pServiceMonitorHandler, String p2pServerInfoToDeviceUid);
    
    public native void stopP2pService();
    
    public static native void setDebug(String mode);
    
    public interface OnP2pServiceMonitorHandler {
        public void onSignalStateChange(int readSignalState, int writeSignalState);
        public void onTunnelSessionStateChange(String GUID, int sessionState, String errorMSG, int proxyPort);
        public void onTunnelLinkStateChange(String uid, int tunnelMode, int serverPort, String serverLocalIp, String serverDeviceIP, String id);
    }

    public native String addTunnelSession(String deviceUID, int devicePort);

    public native String removeTunnelSession(String GUID, int ProxyPort); 

    public native String getGoogleInfo(String OAuthToken, String requestType, String requestContent);

    public native String downloadGoogleDriveFile(String filePath, String fileID, String file_synctime, String file_checksum, String OAuthToken, String fileMD5);

    public native String getGoogleDriveFileList(String RemotePath, String OAuthToken, String mime, String folderIDSet, String cutDirPath);
    
    public native String addTunnelLink(String deviceUid);
    
    public native String removeTunnelLink(String deviceUid);
    
    public native void destroySatService();
}
