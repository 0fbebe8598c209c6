/*
 * Mutable request bean for viewing or downloading a batch. It holds the server ip and port, the
 * type code, the request JSON, a progress callback and the local download folder.
 * DownloadClientImpl fills every field, sets type "1" and passes the caller's request JSON through
 * unchanged.
 */
package com.psbc.teamsun.bean;

import com.almevia.plugin.tygm.interfase.CallBakI;

/**
 * 调阅/下载请求对象（pickUpType：0调阅，1下载）
 */
public class PickUpFileRequ {

    private String serverIP;
    private int port;
    private String pickUpType;
    private String pickUpJson;
    private CallBakI callBakI;
    /**
     * The folder the downloaded files are written to; it matters when the type is download.
     */
    private String downLoadPath;

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPickUpType() {
        return pickUpType;
    }

    public void setPickUpType(String pickUpType) {
        this.pickUpType = pickUpType;
    }

    public String getPickUpJson() {
        return pickUpJson;
    }

    public void setPickUpJson(String pickUpJson) {
        this.pickUpJson = pickUpJson;
    }

    public CallBakI getCallBakI() {
        return callBakI;
    }

    public void setCallBakI(CallBakI callBakI) {
        this.callBakI = callBakI;
    }

    public String getDownLoadPath() {
        return downLoadPath;
    }

    public void setDownLoadPath(String downLoadPath) {
        this.downLoadPath = downLoadPath;
    }
}
