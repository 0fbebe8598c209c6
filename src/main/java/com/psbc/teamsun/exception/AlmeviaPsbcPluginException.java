/*
 * Checked exception of the network layer. It is built from a code and a message, and getMessage
 * returns the message.
 */
package com.psbc.teamsun.exception;

/**
 * 通讯插件异常（错误码 + 异常描述）
 */
public class AlmeviaPsbcPluginException extends Exception {

    public AlmeviaPsbcPluginException(String code, String message) {
        super(message);
    }
}
