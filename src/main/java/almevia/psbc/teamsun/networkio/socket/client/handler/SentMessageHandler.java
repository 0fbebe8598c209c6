/*
 * Sends a content-operate notice over MINA and reads nothing back. When the session opens, it
 * takes the ContentOperateRequ stored under the session attribute TransData and writes its JSON as
 * a UTF-8 frame flagged CONTENT_OPERATE. It closes the session as soon as MINA reports that write
 * as sent.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送通知：session打开时发送内容处理报文，发送完成即关闭，不读取返回信息
 */
public class SentMessageHandler extends IoHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SentMessageHandler.class);

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("session 打开！");
        // The connector must set TransData before the session opens, because this is the only
        // place the request is read.
        ContentOperateRequ contentOperateRequ = (ContentOperateRequ) session.getAttribute("TransData");
        session.write(new TransPojo(ConstantUtil.RequestMessage.CONTENT_OPERATE,
                contentOperateRequ.getOperateJson().getBytes("utf-8")));
        logger.info("发送通知信息 状态：" + ConstantUtil.RequestMessage.CONTENT_OPERATE + " 报文："
                + contentOperateRequ.getOperateJson());
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        logger.info("通知发送完成！");
        // close(false) lets any queued writes flush before the session closes.
        session.close(false);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.error("发送通知出现异常:" + cause.getMessage());
        // On an error, close(true) closes the session at once and drops anything still queued.
        session.close(true);
    }
}
