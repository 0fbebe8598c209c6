/*
 * Mutable reply of the file-id query. opeResult is a string code, and UploadCientImpl reads "0" as
 * success. opeDesc lists the batch's file ids. fileLists holds maps from file id to file name, and
 * only the first map is read.
 */
package com.psbc.teamsun.bean;

import java.util.List;
import java.util.Map;

/**
 * 批次文件索引号查询返回对象
 */
public class SelectFileIdResp {

    private String opeResult;
    private List<String> opeDesc;
    private List<Map<String, String>> fileLists;

    public String getOpeResult() {
        return opeResult;
    }

    public void setOpeResult(String opeResult) {
        this.opeResult = opeResult;
    }

    public List<String> getOpeDesc() {
        return opeDesc;
    }

    public void setOpeDesc(List<String> opeDesc) {
        this.opeDesc = opeDesc;
    }

    public List<Map<String, String>> getFileLists() {
        return fileLists;
    }

    public void setFileLists(List<Map<String, String>> fileLists) {
        this.fileLists = fileLists;
    }
}
