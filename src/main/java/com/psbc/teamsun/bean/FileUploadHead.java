/*
 * Immutable header for an upload: the ZIP name and its size, with the size kept as a string.
 */
package com.psbc.teamsun.bean;

/**
 * 上传文件头信息（UP_MESSAGE报文体）
 */
public class FileUploadHead {

    private String zipName;
    private String fileSize;

    public FileUploadHead(String zipName, String fileSize) {
        this.zipName = zipName;
        this.fileSize = fileSize;
    }

    public String getZipName() {
        return zipName;
    }

    public String getFileSize() {
        return fileSize;
    }
}
