/*
 * Mutable reply bean of the network-layer upload. It holds an int result, where UploadCientImpl
 * treats 0 as success, a description that is logged on failure, and a string map.
 */
package com.psbc.teamsun.bean;

import java.util.Map;

/**
 * 上传返回对象
 */
public class UploadFileResp {

    private int result;
    private String desc;
    private Map<String, String> map;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
