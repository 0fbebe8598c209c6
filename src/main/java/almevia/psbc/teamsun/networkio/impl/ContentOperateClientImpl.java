/*
 * Runs a content-operation request as one blocking socket exchange. A new connector to the
 * request's server IP and port is given a handler and connected with the request, and the caller
 * waits until the session closes. contentOperate then reads the reply from the session attribute
 * "TransReturn", while sentMessageContent only waits for the close and returns nothing.
 */
package almevia.psbc.teamsun.networkio.impl;

import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.bean.ContentOperateResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import almevia.psbc.teamsun.networkio.interfase.ContentOperateClientI;
import almevia.psbc.teamsun.networkio.socket.client.connector.AINioSocketConnector;
import almevia.psbc.teamsun.networkio.socket.client.handler.ContentOperateHandler;
import almevia.psbc.teamsun.networkio.socket.client.handler.SentMessageHandler;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端交易（内容操作类型交易）请求处理类
 */
public class ContentOperateClientImpl implements ContentOperateClientI {
    private static Logger logger = LoggerFactory.getLogger(ContentOperateClientImpl.class);

    @Override
    public ContentOperateResp contentOperate(ContentOperateRequ contentOperateRequ) throws AlmeviaPsbcPluginException {
        logger.info("进入到IO内容相关模块-->");
        logger.info("接收到的请求对象：" + JSONObject.toJSONString(contentOperateRequ));

        // 创建客户端启动类
        AINioSocketConnector client = new AINioSocketConnector(contentOperateRequ.getServerIP(),
                contentOperateRequ.getPort());
        logger.info("开始进行内容操作>");
        client.setHandler(new ContentOperateHandler());

        // awaitUninterruptibly blocks the calling thread until the session closes, with no
        // timeout, so the result attribute is read only after the exchange has ended.
        IoSession session = client.connect(contentOperateRequ, true);
        session.getCloseFuture().awaitUninterruptibly();
        ContentOperateResp contentOperateResp = (ContentOperateResp) session.getAttribute("TransReturn");
        client.close();
        // A missing reply becomes an exception whose message is the text of the "TransError"
        // attribute, or a fixed no-result message when that attribute is absent too.
        if (contentOperateResp == null) {
            Object error = session.getAttribute("TransError");
            throw new AlmeviaPsbcPluginException("", error == null ? "内容处理无返回结果" : error.toString());
        }
        logger.info("返回内容处理对象：操作：" + contentOperateResp.getResult() + " 描述：" + contentOperateResp.getDesc());

        logger.info("执行IO内容处理相关模块结束");
        return contentOperateResp;
    }

    @Override
    public void sentMessageContent(ContentOperateRequ contentOperateRequ) throws AlmeviaPsbcPluginException {
        logger.info("进入到发送通知模块-->");
        logger.info("接收到的请求对象：" + JSONObject.toJSONString(contentOperateRequ));

        // 创建客户端启动类
        AINioSocketConnector client = new AINioSocketConnector(contentOperateRequ.getServerIP(),
                contentOperateRequ.getPort());
        logger.info("开始进行内容操作>");
        client.setHandler(new SentMessageHandler());

        // Same connect-and-wait as contentOperate; no session attribute is read, and the method
        // returns once the session has closed.
        IoSession session = client.connect(contentOperateRequ, true);
        session.getCloseFuture().awaitUninterruptibly();
        client.close();
        logger.info("执行IO内容处理相关模块结束");
    }
}
