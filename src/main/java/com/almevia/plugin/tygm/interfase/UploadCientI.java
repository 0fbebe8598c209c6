/*
 * Contract for uploading a new batch or adding files to an existing one. Both methods return an
 * UploadFileResp with the result code and the batch's file records.
 */
package com.almevia.plugin.tygm.interfase;

import com.almevia.plugin.tygm.entity.UploadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;

import java.util.List;

/**
 * 影像上传接口：param为请求报文（sysHead、busi、location、areaCode），files为本地文件路径
 */
public interface UploadCientI {

    UploadFileResp uploadFile(String param, List<String> files, CallBakI callBakI) throws AlmeviaPluginException;

    UploadFileResp addUploadFile(String param, List<String> files, CallBakI callBakI) throws AlmeviaPluginException;
}
