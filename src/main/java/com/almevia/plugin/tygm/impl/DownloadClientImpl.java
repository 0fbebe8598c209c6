/*
 * Downloads every image of a batch into a local folder. The request JSON supplies location and
 * areaCode, which select the server address. The same JSON is also sent unchanged as the pick-up
 * JSON, with pick-up type "1". The network-layer download client does the transfer, and its
 * numeric result is turned into a string for the caller.
 */
package com.almevia.plugin.tygm.impl;

import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.entity.DownLoadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.interfase.CallBakI;
import com.almevia.plugin.tygm.interfase.DownloadClientI;
import com.almevia.plugin.tygm.util.ServerConfig;
import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import org.apache.log4j.Logger;

/**
 * 影像下载：按请求报文中的批次号把全部影像下载到本地目录
 */
public class DownloadClientImpl implements DownloadClientI {
    private static final Logger logger = Logger.getLogger(DownloadClientImpl.class);

    @Override
    public DownLoadFileResp downloadAllTheImage(String param, CallBakI callBakI, String path)
            throws AlmeviaPluginException {
        JSONObject request = JSONObject.parseObject(param);
        ServerConfig server = ServerConfig.of(request.getString("location"), request.getString("areaCode"));
        PickUpFileRequ pickUpFileRequ = new PickUpFileRequ();
        pickUpFileRequ.setServerIP(server.getIp());
        pickUpFileRequ.setPort(server.getPort());
        // Type "1" marks this request as a download, so the files are written to downLoadPath.
        pickUpFileRequ.setPickUpType("1");
        pickUpFileRequ.setPickUpJson(param);
        pickUpFileRequ.setCallBakI(callBakI);
        pickUpFileRequ.setDownLoadPath(path);
        logger.info("开始下载影像到：" + path);
        try {
            PickUpFileResp pickUpFileResp =
                    new almevia.psbc.teamsun.networkio.impl.DownloadClientImpl().downloadFile(pickUpFileRequ);
            // A null reply is treated as a failure instead of being passed on.
            if (pickUpFileResp == null) {
                throw new AlmeviaPluginException("下载无返回结果");
            }
            return new DownLoadFileResp(String.valueOf(pickUpFileResp.getResult()));
        } catch (AlmeviaPsbcPluginException e) {
            throw new AlmeviaPluginException(e.getMessage());
        }
    }
}
