/*
 * Mutable reply bean for a content-operate exchange, holding a numeric result code and a
 * description text.
 */
package com.psbc.teamsun.bean;

/**
 * 内容操作返回对象
 */
public class ContentOperateResp {

    private int result;
    private String desc;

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
}
