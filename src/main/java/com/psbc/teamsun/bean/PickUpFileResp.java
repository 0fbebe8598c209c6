/*
 * Mutable reply bean for viewing or downloading: a numeric result, a description, total pages,
 * file type, file count and the retrieved files. Only the result and the file list can be read
 * back; desc, totalPage, fileType and fileNum can only be set.
 */
package com.psbc.teamsun.bean;

import java.util.List;

/**
 * 调阅/下载返回对象
 */
public class PickUpFileResp {

    private int result;
    private String desc;
    private int totalPage;
    private String fileType;
    private int fileNum;
    private List<ElectronicFile> fileList;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public List<ElectronicFile> getFileList() {
        return fileList;
    }

    public void setFileList(List<ElectronicFile> fileList) {
        this.fileList = fileList;
    }
}
