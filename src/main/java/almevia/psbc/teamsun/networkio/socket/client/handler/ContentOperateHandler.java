/*
 * Drives one content-operation exchange on a MINA session. When the session opens it sends the
 * request found under the TransData attribute; when a reply frame arrives it turns the JSON body
 * into a ContentOperateResp, stores it under TransReturn and closes the session. Errors and
 * read-idle timeouts close the session at once, and errors leave their text under TransError.
 * Callers therefore read the outcome from session attributes once the session ends.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.bean.ContentOperateResp;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.IOException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentOperateHandler extends IoHandlerAdapter{

    private static final Logger logger = LoggerFactory.getLogger(ContentOperateHandler.class);

    /**
     * messageSent：消息发送完成. <br/>
     * 
     * @param session
     * @param message
     * @throws Exception
     */
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
    }

    /**
     * messageReceived:接收返回信息. <br/>
     * 
     * @param session
     * @param message
     * @throws Exception
     */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {

        TransPojo transPojo = (TransPojo) message;
        ContentOperateResp contentOperateResp = new ContentOperateResp();
        logger.info(new StringBuilder("接收到后台返回信息：状态：").append(transPojo.getTransFlag()).toString());
        // Flags 110 and 104 take the same path: the UTF-8 body is JSON with an integer result and
        // a string desc, so a body of {"result":0,"desc":"ok"} yields result 0 and desc ok.
        if (transPojo.getTransFlag() == 110) {
            logger.info("开始解析返回字节流>");
            logger.info(new StringBuilder("后台返回信息:").append(new String(transPojo.getBody(), "utf-8"))
                    .toString());
            JSONObject errJson = JSONObject.parseObject(new String(transPojo.getBody(), "utf-8"));
            // getInteger yields null when result is absent, and unboxing that into int throws,
            // which sends control to exceptionCaught.
            int result = errJson.getInteger("result");
            logger.info(new StringBuilder("操作结果：").append(result).toString());
            String desc = errJson.getString("desc");
            logger.info(new StringBuilder("结果描述:").append(desc).toString());
            contentOperateResp.setResult(result);
            contentOperateResp.setDesc(desc);
            session.setAttribute("TransReturn", contentOperateResp);
            // A graceful close flushes pending writes first, unlike the immediate close used for
            // errors and timeouts.
            session.close(false);
        }else if (transPojo.getTransFlag() == 104) {
            logger.info("ecm后台发生异常，开始解析异常信息>");
            logger.info(new StringBuilder("异常信息:").append(new String(transPojo.getBody(), "utf-8"))
                    .toString());
            JSONObject errJson = JSONObject.parseObject(new String(transPojo.getBody(), "utf-8"));
            int result = errJson.getInteger("result");
            logger.info(new StringBuilder("操作结果：").append(result).toString());
            String desc = errJson.getString("desc");
            logger.info(new StringBuilder("结果描述:").append(desc).toString());
            contentOperateResp.setResult(result);
            contentOperateResp.setDesc(desc);
            session.setAttribute("TransReturn", contentOperateResp);
            session.close(false);
        } else {
            logger.info("ecm后台发生异常>");
            logger.info(new StringBuilder("ecm后台返回状态:").append(transPojo.getTransFlag())
                            .toString());
        }
    }

    /**
     * exceptionCaught:捕获异常信息. <br/>
     * 
     * @param session
     * @param cause
     * @throws Exception
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        cause.printStackTrace();
        // The caller reads the cause from this attribute when no reply was stored.
        session.setAttribute("TransError", cause.toString());
        session.close(true);
    }


    /**
     * sessionIdle:session闲置. <br/>
     * 
     * @param session
     * @param status
     * @throws Exception
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        super.sessionIdle(session, status);
        System.err.println("响应超时.............");
        logger.info("响应超时.............");
        // Closes immediately without storing anything, so after a timeout the session holds
        // neither TransReturn nor TransError.
        session.close(true);
    }

    /**
     * sessionClosed:关闭Socket. <br/>
     * 
     * @param session
     * @throws Exception
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
        logger.info("session 关闭！");
    }

    /**
     * sessionOpened:建立Socket链接. <br/>
     * 
     * @param session
     * @throws Exception
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
        logger.info("session 打开！");
        sendFileFirst(session);
    }

    /**
     * Encodes the request's operateJson as UTF-8 and sends it with the CONTENT_OPERATE flag;
     * TransData must hold a ContentOperateRequ or the cast fails.
     */
    private void sendFileFirst(IoSession session) throws IOException {
        ContentOperateRequ contentOperateRequ = (ContentOperateRequ) session.getAttribute("TransData");
        TransPojo transPojo =
                new TransPojo(ConstantUtil.RequestMessage.CONTENT_OPERATE, contentOperateRequ
                        .getOperateJson().getBytes("utf-8"));
        session.write(transPojo);
        logger.info(new StringBuilder("发送内容处理信息 状态：").append(ConstantUtil.RequestMessage.CONTENT_OPERATE)
                .append(" 报文：utf-8===").append(contentOperateRequ.getOperateJson()).toString());
    }

    /**
     * sessionCreated:创建Socket. <br/>
     * 
     * @param session
     * @throws Exception
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);
    }
}
