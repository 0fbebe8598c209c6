/*
 * Mutable request bean for deleting files. It holds only the request JSON and a progress callback,
 * with no server address.
 */
package com.psbc.teamsun.bean;

import com.almevia.plugin.tygm.interfase.CallBakI;

/**
 * 文件删除请求对象
 */
public class DeleteFileRequ {

    private String pickUpJson;
    private CallBakI callBakI;

    public String getPickUpJson() {
        return pickUpJson;
    }

    public void setPickUpJson(String pickUpJson) {
        this.pickUpJson = pickUpJson;
    }

    public CallBakI getCallBakI() {
        return callBakI;
    }

    public void setCallBakI(CallBakI callBakI) {
        this.callBakI = callBakI;
    }
}
