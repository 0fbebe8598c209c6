/*
 * Checked exception that carries only a message; the plug-in layer uses it to report failures.
 */
package com.almevia.plugin.tygm.exception;

/**
 * 影像插件异常
 */
public class AlmeviaPluginException extends Exception {

    public AlmeviaPluginException(String message) {
        super(message);
    }
}
