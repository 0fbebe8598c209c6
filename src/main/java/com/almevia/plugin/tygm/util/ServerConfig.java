/*
 * Resolves a server ip and port from the ecmServer.properties classpath resource. of() reloads the
 * file on every call, looks up the key server.<location>.<areaCode> and splits its value at the
 * last colon. Any read failure or missing key becomes the plug-in exception.
 */
package com.almevia.plugin.tygm.util;

import com.almevia.plugin.tygm.exception.AlmeviaPluginException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ECM后台地址：按location + areaCode取ecmServer.properties中的server.location.areaCode=ip:port
 */
public class ServerConfig {

    private final String ip;
    private final int port;

    private ServerConfig(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public static ServerConfig of(String location, String areaCode) throws AlmeviaPluginException {
        Properties properties = new Properties();
        try (InputStream in = ServerConfig.class.getResourceAsStream("/ecmServer.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new AlmeviaPluginException("读取ecmServer.properties失败:" + e.getMessage());
        }
        // For example, location 1 and areaCode 98 read the key server.1.98, and a value of "host :
        // 9000" gives ip host and port 9000 after trimming.
        String address = properties.getProperty("server." + location + "." + areaCode);
        if (address == null) {
            throw new AlmeviaPluginException("未配置ECM后台地址 location:" + location + " areaCode:" + areaCode);
        }
        // The last colon is used, so everything before it, including any earlier colons, stays in
        // the ip part.
        int colon = address.lastIndexOf(':');
        // A non-numeric port throws NumberFormatException, which is not wrapped.
        return new ServerConfig(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
