/*
 * Mutable holder for one retrieved image: its name, path, type, version and raw bytes. Only the
 * bytes have a getter, so the other fields can be set but not read back through this class.
 */
package com.psbc.teamsun.bean;

/**
 * 调阅/下载得到的影像文件
 */
public class ElectronicFile {

    private String fileName;
    private String filePath;
    private String fileType;
    private String version;
    private byte[] fileByte;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }
}
