/*
 * Immutable upload result: the result code as a string and the batch's file records.
 * UploadCientImpl passes an empty list when the upload itself is refused.
 */
package com.almevia.plugin.tygm.entity;

import java.util.List;

/**
 * 影像上传结果
 */
public class UploadFileResp {

    private String opeResult;
    private List<FileList> opeResp;

    public UploadFileResp(String opeResult, List<FileList> opeResp) {
        this.opeResult = opeResult;
        this.opeResp = opeResp;
    }

    public String getOpeResult() {
        return opeResult;
    }

    public List<FileList> getOpeResp() {
        return opeResp;
    }
}
