/*
 * Mutable reply of the page-index query. UploadCientImpl parses the desc array inside opeDesc for
 * fileId and pageIndex pairs.
 */
package com.psbc.teamsun.bean;

/**
 * 文件页码查询返回对象（opeDesc为后台原始报文）
 */
public class SelectPageIndexResp {

    private String opeResult;
    private String opeDesc;

    public String getOpeResult() {
        return opeResult;
    }

    public void setOpeResult(String opeResult) {
        this.opeResult = opeResult;
    }

    public String getOpeDesc() {
        return opeDesc;
    }

    public void setOpeDesc(String opeDesc) {
        this.opeDesc = opeDesc;
    }
}
