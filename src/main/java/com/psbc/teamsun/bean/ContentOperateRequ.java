/*
 * Mutable request bean for a content-operate exchange: the target server's ip and port, and the
 * operation JSON. CutResultImpl builds that JSON from sysHead and busi, and SentMessageHandler
 * sends it as UTF-8.
 */
package com.psbc.teamsun.bean;

/**
 * 内容操作请求对象
 */
public class ContentOperateRequ {

    private String serverIP;
    private int port;
    private String operateJson;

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

    public String getOperateJson() {
        return operateJson;
    }

    public void setOperateJson(String operateJson) {
        this.operateJson = operateJson;
    }
}
