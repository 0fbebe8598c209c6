/*
 * Queries the ECM server for the cut result of a batch through one content-operate exchange. The
 * constructor resolves the server address once, from a location and an area code. Each
 * selectCutResult call nests the caller's busi JSON under a fresh sysHead that carries the
 * operating-system code, the CUT_RESULT operation code and the current time. It then hands the
 * request to the network client and returns that client's response as it comes back.
 */
package ImageCut.tygm.impl;

import ImageCut.tygm.interfase.CutCallBakI;
import ImageCut.tygm.interfase.CutResultI;

import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.util.ServerConfig;
import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.bean.ContentOperateResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.impl.ContentOperateClientImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 切片结果查询：通过内容操作交易（CUT_RESULT）查询批次各文件的凭证类型
 */
public class CutResultImpl implements CutResultI {

    /**
     * Resolved in the constructor, so a missing configuration entry fails when the object is built
     * rather than on each query.
     */
    private final ServerConfig server;
    private final String opeSys;

    public CutResultImpl(String location, String areaCode, String opeSys) throws AlmeviaPluginException {
        this.server = ServerConfig.of(location, areaCode);
        this.opeSys = opeSys;
    }

    @Override
    public ContentOperateResp selectCutResult(String param, CutCallBakI cutCallBakI) throws AlmeviaPluginException {
        JSONObject sysHead = new JSONObject();
        sysHead.put("opeSys", opeSys);
        sysHead.put("opeType", ConstantUtil.OpeType.CUT_RESULT);
        // The local time is formatted as a 14-digit stamp, from the year down to the second.
        sysHead.put("opeTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        JSONObject operate = new JSONObject();
        operate.put("sysHead", sysHead);
        // param must be a JSON object string, for example {"batchId":"B1"}. It becomes busi
        // without any change.
        operate.put("busi", JSONObject.parseObject(param));
        ContentOperateRequ contentOperateRequ = new ContentOperateRequ();
        contentOperateRequ.setServerIP(server.getIp());
        contentOperateRequ.setPort(server.getPort());
        contentOperateRequ.setOperateJson(operate.toJSONString());
        try {
            return new ContentOperateClientImpl().contentOperate(contentOperateRequ);
        } catch (AlmeviaPsbcPluginException e) {
            throw new AlmeviaPluginException(e.getMessage());
        }
    }
}
