/*
 * Immutable record of one uploaded file. It pairs the server-assigned file id with the local file
 * name and the file's page number within the batch.
 */
package com.almevia.plugin.tygm.entity;

/**
 * 上传后批次中的一个文件（索引号、文件名、页码）
 */
public class FileList {

    private String fileId;
    private String fileName;
    private int pageIndex;

    public FileList(String fileId, String fileName, int pageIndex) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.pageIndex = pageIndex;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
