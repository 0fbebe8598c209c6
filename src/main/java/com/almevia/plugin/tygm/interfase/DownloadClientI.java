/*
 * Contract for downloading a batch. It returns the server result code wrapped in DownLoadFileResp
 * and throws AlmeviaPluginException on failure.
 */
package com.almevia.plugin.tygm.interfase;

import com.almevia.plugin.tygm.entity.DownLoadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;

/**
 * 影像下载接口：把param中批次的全部影像下载到path目录
 */
public interface DownloadClientI {

    DownLoadFileResp downloadAllTheImage(String param, CallBakI callBakI, String path) throws AlmeviaPluginException;
}
