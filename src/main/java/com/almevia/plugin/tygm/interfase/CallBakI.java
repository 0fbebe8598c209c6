/*
 * Callback for reporting a status string and a progress rate; the upload and download requests
 * carry it.
 */
package com.almevia.plugin.tygm.interfase;

/**
 * 进度回调接口
 */
public interface CallBakI {

    void upadte(String statu, float rate);
}
