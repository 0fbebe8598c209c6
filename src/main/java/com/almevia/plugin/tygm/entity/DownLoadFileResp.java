/*
 * Immutable download result that carries the server's result code as a string, for example "0".
 */
package com.almevia.plugin.tygm.entity;

/**
 * 影像下载结果
 */
public class DownLoadFileResp {

    private String opeResult;

    public DownLoadFileResp(String opeResult) {
        this.opeResult = opeResult;
    }

    public String getOpeResult() {
        return opeResult;
    }
}
