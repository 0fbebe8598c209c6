/*
 * Mutable reply bean for deleting files. Both the result code and the description are kept as
 * strings.
 */
package com.psbc.teamsun.bean;

/**
 * 文件删除返回对象
 */
public class DeleteFileResp {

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
