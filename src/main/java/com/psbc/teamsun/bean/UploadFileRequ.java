/*
 * Mutable request bean for sending a ZIP: the target server, the ZIP name, a stream of the ZIP
 * bytes, a progress callback and a repeat count. UploadCientImpl fills it with batchId.zip, a
 * stream over the in-memory archive and a repeat count of 0.
 */
package com.psbc.teamsun.bean;

import com.almevia.plugin.tygm.interfase.CallBakI;

import java.io.InputStream;

/**
 * 上传请求对象
 */
public class UploadFileRequ {

    private String serverIP;
    private int port;
    /**
     * The name the archive gets on the server, for example B1.zip for batch B1.
     */
    private String zipName;
    private InputStream uploadFileInputStream;
    private CallBakI callBakI;
    private int repeat_num;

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

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public InputStream getUploadFileInputStream() {
        return uploadFileInputStream;
    }

    public void setUploadFileInputStream(InputStream uploadFileInputStream) {
        this.uploadFileInputStream = uploadFileInputStream;
    }

    public CallBakI getCallBakI() {
        return callBakI;
    }

    public void setCallBakI(CallBakI callBakI) {
        this.callBakI = callBakI;
    }

    public int getRepeat_num() {
        return repeat_num;
    }

    public void setRepeat_num(int repeat_num) {
        this.repeat_num = repeat_num;
    }
}
