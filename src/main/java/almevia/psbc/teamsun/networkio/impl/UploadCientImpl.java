/*
 * Uploads a request by opening a new connector to its server IP and port with an
 * UploadFileHandler, connecting with the request and blocking until the session closes. The
 * response is whatever the session holds under "TransReturn" at that point. rate and
 * uploadFileRequ are simple get/set properties.
 */
package almevia.psbc.teamsun.networkio.impl;

import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.bean.UploadFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import almevia.psbc.teamsun.networkio.interfase.UploadCientI;
import almevia.psbc.teamsun.networkio.socket.client.connector.AINioSocketConnector;
import almevia.psbc.teamsun.networkio.socket.client.handler.UploadFileHandler;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端上传请求处理类
 */
public class UploadCientImpl implements UploadCientI {
    private static final Logger logger = Logger.getLogger(UploadCientImpl.class);
    private float rate;
    private UploadFileRequ uploadFileRequ;
    private static AINioSocketConnector client = null;

    /**
     * <b>{@code 压缩文件进行上传}</b>
     *
     * @throws AlmeviaPsbcPluginException
     */
    @Override
    public UploadFileResp uploadTheFileOfZIP(UploadFileRequ uploadFileRequ) throws AlmeviaPsbcPluginException {
        logger.info("进入到IO上传模块");

        // 创建客户端启动类
        AINioSocketConnector client = new AINioSocketConnector(uploadFileRequ.getServerIP(),
                uploadFileRequ.getPort());
        client.setHandler(new UploadFileHandler());
        IoSession session = client.connect(uploadFileRequ, true);
        session.getCloseFuture().awaitUninterruptibly();
        // Null is returned, not thrown, when the session holds no reply.
        UploadFileResp uploadFileResp = (UploadFileResp) session.getAttribute("TransReturn");
        client.close();
        logger.info("结束IO上传模块");
        return uploadFileResp;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public UploadFileRequ getUploadFileRequ() {
        return uploadFileRequ;
    }

    public void setUploadFileRequ(UploadFileRequ uploadFileRequ) {
        this.uploadFileRequ = uploadFileRequ;
    }

}
