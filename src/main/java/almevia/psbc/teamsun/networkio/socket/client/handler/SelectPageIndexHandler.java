/*
 * Runs one page-index query exchange over an Apache MINA client session. On open, it sends the
 * "TransData" request's pickup JSON as UTF-8 with the FILE_ACCESS flag and reports progress 0.2 to
 * the request's callback if set. A reply with flag 105 or 104 is decoded as UTF-8 JSON. The whole
 * JSON text and its "result" value are stored in a SelectPageIndexResp under the "TransReturn"
 * attribute, and then the session is closed. exceptionCaught is inherited from IoHandlerAdapter.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.SelectPageIndexRequ;
import com.psbc.teamsun.bean.SelectPageIndexResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class SelectPageIndexHandler extends IoHandlerAdapter{
	private static final Logger logger = Logger.getLogger(SelectPageIndexHandler.class);
	/**
	 * Reassigned from "TransData" on every session open, so it holds the most recently opened
	 * session's request.
	 */
	private SelectPageIndexRequ selectPageIndexRequ;
	 
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		TransPojo tp = (TransPojo) message;
		SelectPageIndexResp selectPageIndexResp = new SelectPageIndexResp();//最终返回的文件对象
		logger.info("接收到后台返回信息：状态："+ tp.getTransFlag());
		// Only flags 105 and 104 are handled; any other flag stores nothing and leaves the session
		// open.
		if(tp.getTransFlag() == 105){
			logger.info("开始解析返回字节流>");
			IoBuffer b1 = IoBuffer.wrap(tp.getBody());
			String descString = getDesc(b1);//获取字节流中的报文
			logger.info("后台返回索引查询结果是:" + descString);
			JSONObject ecmParamJson = JSONObject.parseObject(descString);//转换为json对象
			String resultString = ecmParamJson.getString("result");//获取返回码result
			logger.info("获取索引查询返回结果result结果为：" + resultString);
		    //给最终返回的文件实体类赋值
		    selectPageIndexResp.setOpeDesc(descString);
		    selectPageIndexResp.setOpeResult(resultString);
			session.setAttribute("TransReturn", selectPageIndexResp);
			b1.clear();
			b1 = null;
			 session.close(false);
			 logger.info("查询结束！");
		 }else  if(tp.getTransFlag() == 104) {
				logger.info("ecm后台发生异常，开始解析异常信息>");
				// The body is decoded twice, once for this log line and again via getDesc.
				logger.info("异常信息:"+new String(tp.getBody(), "utf-8"));
				IoBuffer b1 = IoBuffer.wrap(tp.getBody());
				String descString = getDesc(b1);//获取字节流中的报文
				logger.info("后台返回索引查询结果是:" + descString);
				JSONObject ecmParamJson = JSONObject.parseObject(descString);//转换为json对象
				String resultString = ecmParamJson.getString("result");//获取返回码result
				logger.info("获取返回结果result结果为：" + resultString);
			    //给最终返回的文件实体类赋值
			    selectPageIndexResp.setOpeDesc(descString);
			    selectPageIndexResp.setOpeResult(resultString);
				session.setAttribute("TransReturn", selectPageIndexResp);
				session.close(false);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		logger.info("session 关闭！");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		super.sessionIdle(session, status);
		logger.info("响应超时.............");
		// An idle session is closed and reported as a response timeout. No "TransReturn" value is
		// set.
		session.close(false);
		throw new AlmeviaPsbcPluginException("", "响应超时....");
	}
	
	 /**
     * 发送文件索引号对应页码查询信息
     * 
     * @param session
     * @throws IOException
     */
    private void sendFileFirst(IoSession session) throws IOException{
    	// A SelectPageIndexRequ must be set under "TransData" before the session opens; if it is
    	// absent, getPickUpJson throws NullPointerException.
    	selectPageIndexRequ = (SelectPageIndexRequ)session.getAttribute("TransData");
    	TransPojo tp = new TransPojo(ConstantUtil.RequestMessage.FILE_ACCESS, (selectPageIndexRequ.getPickUpJson()).getBytes("utf-8"));
    	if (selectPageIndexRequ.getCallBakI()!= null) {
    		selectPageIndexRequ.getCallBakI().upadte("",0.2f);
		}
    	logger.info("发送文件索引号对应页码 查询：状态："+ ConstantUtil.RequestMessage.FILEID_SELECT +" 报文:"+selectPageIndexRequ.getPickUpJson());
        // The write is asynchronous and not awaited; the reply is handled in messageReceived.
        session.write(tp);
    }

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("session 打开！");
		// The request goes out as soon as the session opens, so no reply can precede it.
		sendFileFirst(session);
	}

	/**
	 * Reads a 4-byte length prefix and then that many UTF-8 bytes; a length of 0 or less returns
	 * "".
	 */
	public static String getString(IoBuffer io) throws UnsupportedEncodingException {
		String res = "";
		String encoding = "utf-8";
		// 数据长度
		int len = io.getInt();
		if (len > 0) {
			byte[] bs = new byte[len];
			io.get(bs);
			if (encoding == null) {
				res = new String(bs);
			} else {
				res = new String(bs, encoding);
			}
		}
		return res;
	}
	
	/**
	 * 获取返回的result结果
	 * @param io
	 * @return result结果值
	 * @throws UnsupportedEncodingException
	 */
	public static int getResult(IoBuffer io) throws UnsupportedEncodingException {
		// Needs the position at 0, because the array is sized by limit; a missing "result" key
		// throws NullPointerException when unboxed.
		byte[] bytes = new byte[io.limit()];
		io.get(bytes);
		String resultString = new String(bytes, "UTF-8");
		int result =  JSONObject.parseObject(resultString).getInteger("result");
		logger.info("获取后台返回的的result结果描述信息为："+ result);
		return result;
	}
	
	/**
	 * 读取字节流中String描述
	 * @param io
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getDesc(IoBuffer io) throws UnsupportedEncodingException {
		// Reads from the current position for limit bytes, so the position must be 0, as it is for
		// a freshly wrapped buffer.
		byte[] bytes = new byte[io.limit()];
		io.get(bytes);
		return new String(bytes, "UTF-8");
	}
	
	/**
	 * 获取批次查询得到的影像信息，只需影像ID和名称
	 * @param descString 从后台获取到的信息
	 * @return
	 */
	private List<Map<String, String>> downloadFileInfo(String descString) {
		JSONObject ecmParamJson = JSONObject.parseObject(descString);
		String desc = ecmParamJson.getString("desc");
		//获取desc里面的内容
		JSONArray files = JSONArray.parseArray(desc);
		List<Map<String, String>> filesInfo = new ArrayList<Map<String, String>>();
		Map<String, String> fileInfo = new HashMap<String, String>();
		// Every file goes into the single map, so the returned list has one element; duplicate
		// fileIds keep the last name, and a null "desc" throws here.
		for (Object file : files) {
			JSONObject obj = JSONObject.parseObject(file.toString());
			fileInfo.put(obj.getString("fileId"), obj.getString("fileName"));
		}
		filesInfo.add(fileInfo);
		return filesInfo;
	}
}
