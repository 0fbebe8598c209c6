/*
 * Performs one blocking file pick-up exchange per call. The request's pick-up type chooses the
 * handler, the connector connects with the request, and the thread waits for the session to close
 * before returning the "TransReturn" attribute.
 */
package almevia.psbc.teamsun.networkio.impl;

import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import almevia.psbc.teamsun.networkio.interfase.DownloadClientI;
import almevia.psbc.teamsun.networkio.socket.client.connector.AINioSocketConnector;
import almevia.psbc.teamsun.networkio.socket.client.handler.PickUpFileHandler;
import almevia.psbc.teamsun.networkio.socket.client.handler.PickUpFileHandlerForDownload;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端下载请求处理类
 */
public class DownloadClientImpl implements DownloadClientI {
    private static final Logger logger = Logger.getLogger(DownloadClientImpl.class);

    @Override
    public PickUpFileResp downloadFile(PickUpFileRequ pickUpFileRequ) throws AlmeviaPsbcPluginException {
        logger.info("进入到IO下载相关模块-->");
        // 创建客户端启动类
        AINioSocketConnector client = new AINioSocketConnector(pickUpFileRequ.getServerIP(), pickUpFileRequ.getPort());

        // Type "0" uses PickUpFileHandler and "1" uses PickUpFileHandlerForDownload; putting the
        // constant first keeps a null type from throwing, and any other value sets no handler
        // here.
        if ("0".equals(pickUpFileRequ.getPickUpType())) {
            logger.info("开始进行文件调阅>");
            client.setHandler(new PickUpFileHandler());
        } else if ("1".equals(pickUpFileRequ.getPickUpType())) {
            logger.info("开始进行文件下载>");
            client.setHandler(new PickUpFileHandlerForDownload());
        }

        IoSession session = client.connect(pickUpFileRequ, true);
        session.getCloseFuture().awaitUninterruptibly();
        // No exception is raised when the attribute is absent; the caller receives null.
        PickUpFileResp pickUpFileResp = (PickUpFileResp) session.getAttribute("TransReturn");
        client.close();
        logger.info("执行IO下载相关模块结束");
        return pickUpFileResp;
    }

}
