/*
 * Holds one upload reply from the ECM server: a numeric result code, the upload point reached, a
 * description and a map of extra string values. It is a plain mutable bean with no checks. Each
 * field keeps its Java default (0, 0, null, null) until it is set.
 */
package almevia.psbc.teamsun.networkio.bean;

import java.util.Map;

/**
 * ECM后台上传应答（101/103/104）
 */
public class UploadResultOpe {

    private int result;
    private long upLoadPoint;
    private String desc;
    private Map<String, String> map;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getUpLoadPoint() {
        return upLoadPoint;
    }

    public void setUpLoadPoint(long upLoadPoint) {
        this.upLoadPoint = upLoadPoint;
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
