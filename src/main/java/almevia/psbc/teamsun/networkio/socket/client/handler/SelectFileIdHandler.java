/*
 * Runs one query exchange over an Apache MINA client session. When the session opens, it reads the
 * request from the "TransData" attribute and sends its pickup JSON as UTF-8 in a TransPojo with
 * the FILE_ACCESS flag. It also reports progress 0.2 to the request's callback if one is set. A
 * reply with flag 105 or 104 is decoded as JSON, and its "result" plus the file ids parsed from
 * "desc" go into a SelectFileIdResp under the session attribute "TransReturn". After that the
 * session is closed; a 105 reply also stores a fileId-to-fileName map.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.SelectFileIdRequ;
import com.psbc.teamsun.bean.SelectFileIdResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class SelectFileIdHandler  extends IoHandlerAdapter{
	private static final Logger logger = Logger.getLogger(SelectFileIdHandler.class);
	/**
	 * Reassigned from the session's "TransData" attribute whenever a session opens, so it holds
	 * the request of the most recently opened session.
	 */
	private SelectFileIdRequ selectFileIdRequ;
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		// Logs, closes the session after queued writes flush, then rethrows as a plugin exception
		// with an empty first argument; no "TransReturn" value is set on this path.
		logger.error("根据批次号查询文件索引号出现异常:" + cause.getMessage());
		session.close(false);
		throw new AlmeviaPsbcPluginException("", cause.getMessage());
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		TransPojo tp = (TransPojo) message;
		SelectFileIdResp selectFileIdResp = new SelectFileIdResp();//最终返回的文件对象
		logger.info("接收到后台返回信息：状态："+ tp.getTransFlag());
		// Only flags 105 and 104 are handled; any other flag sets no "TransReturn" value and
		// leaves the session open.
		if(tp.getTransFlag() == 105) {
			logger.info("开始解析返回字节流>");
			// A freshly wrapped buffer has position 0 and limit equal to the body length, which
			// getDesc needs to read the whole body.
			IoBuffer b1 = IoBuffer.wrap(tp.getBody());
			String descString = getDesc(b1);//获取字节流中的报文
			logger.info("后台返回索引查询结果是:" + descString);
			JSONObject ecmParamJson = JSONObject.parseObject(descString);//转换为json对象
			String resultString = ecmParamJson.getString("result");//获取返回码result
			logger.info("获取索引查询返回结果result结果为：" + resultString);
			// Both helpers re-parse the same JSON text; downloadFileInfo additionally needs "desc"
			// to be a JSON array or it throws.
			List<String> resultDesc = downloadFileByFileId(descString);//获取文件索引号列表
			List<Map<String, String>> fileLists = downloadFileInfo(descString);//获取查询到的文件信息
			logger.info("获取索引查询返回文件索引号为：" + resultDesc);
			logger.info("获取索引查询返回文件信息为："+fileLists);
		    //给最终返回的文件实体类赋值
		    selectFileIdResp.setOpeDesc(resultDesc);
		    selectFileIdResp.setOpeResult(resultString);
		    selectFileIdResp.setFileLists(fileLists);
		    // The result is stored before closing so it is already on the session when the close
		    // completes.
		    session.setAttribute("TransReturn", selectFileIdResp);
		    // clear only resets position and limit; it does not erase the body bytes.
		    b1.clear();
			b1 = null;
			session.close(false);
			logger.info("查询结束！");
		}else  if(tp.getTransFlag() == 104) {
			logger.info("ecm后台发生异常，开始解析异常信息>");
			// The body is decoded twice, once here for logging and again through getDesc.
			logger.info("异常信息:"+new String(tp.getBody(), "utf-8"));
			IoBuffer b1 = IoBuffer.wrap(tp.getBody());
			String descString = getDesc(b1);//获取字节流中的报文
			logger.info("后台返回索引查询结果是:" + descString);
			JSONObject ecmParamJson = JSONObject.parseObject(descString);//转换为json对象
			String resultString = ecmParamJson.getString("result");//获取返回码result
			logger.info("获取返回结果result结果为：" + resultString);
			List<String> resultDesc = downloadFileByFileId(descString);//获取文件索引号列表
			logger.info("获取返回resultDesc："+resultDesc);
			//给最终返回的文件实体类赋值
		    selectFileIdResp.setOpeDesc(resultDesc);
		    selectFileIdResp.setOpeResult(resultString);
			session.setAttribute("TransReturn", selectFileIdResp);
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
		throw new AlmeviaPsbcPluginException("", "响应超时....");
	}
	
	 /**
     * 发送调阅信息
     * 
     * @param session
     * @throws IOException
     */
    private void sendFileFirst(IoSession session) throws IOException{
    	// The session must carry a SelectFileIdRequ under "TransData" before opening; a missing
    	// attribute fails with a NullPointerException on getPickUpJson.
    	selectFileIdRequ = (SelectFileIdRequ)session.getAttribute("TransData");
    	TransPojo tp = new TransPojo(ConstantUtil.RequestMessage.FILE_ACCESS, (selectFileIdRequ.getPickUpJson()).getBytes("utf-8"));
    	if (selectFileIdRequ.getCallBakI()!= null) {
    		selectFileIdRequ.getCallBakI().upadte("",0.2f);
		}
    	logger.info("发送调阅信息：状态："+ ConstantUtil.RequestMessage.FILE_ACCESS +" 报文:"+selectFileIdRequ.getPickUpJson());
        // MINA writes asynchronously; the returned future is not awaited, so the reply arrives
        // later in messageReceived.
        session.write(tp);
    }

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("session 打开！");
		sendFileFirst(session);
	}

	/**
	 * Reads a 4-byte length prefix, then that many bytes as UTF-8; e.g. 00 00 00 03 'a' 'b' 'c'
	 * gives "abc", and a length of 0 or less gives "".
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
		// The array is sized by limit, so the position must be 0 or get throws
		// BufferUnderflowException; a missing "result" makes the unboxing throw
		// NullPointerException.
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
		// Same precondition as getResult: the position must be 0, because the whole limit is read.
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
		// All files go into one map, so the list always holds exactly one map; a repeated fileId
		// keeps the last fileName, and an empty array yields one empty map.
		for (Object file : files) {
			JSONObject obj = JSONObject.parseObject(file.toString());
			fileInfo.put(obj.getString("fileId"), obj.getString("fileName"));
		}
		filesInfo.add(fileInfo);
		return filesInfo;
	}
	
	
	/**
	 * Extracts ids by string splitting rather than JSON array parsing; a missing "desc" throws
	 * NullPointerException at the split.
	 */
	public List<String> downloadFileByFileId(String descString) {
		JSONObject ecmParamJson = JSONObject.parseObject(descString);
		String desc = ecmParamJson.getString("desc");//获取desc里面的内容
		logger.info("获取返回结果desc内容为：" + desc);
		//取出desc中各文件的fileId
		String[] descs = desc.split(",");
		// No file object in desc (an empty array, or the error text of a 104): no file ids.
		if (desc.lastIndexOf("}") < 0) {
			return new LinkedList<String>();
		}
		// Example: desc [{"fileId":"a","fileName":"x"},{"fileId":"b","fileName":"y"}] splits on
		// commas, Arrays.toString rejoins with ", " inside another pair of brackets, and
		// substring(2, …) drops both leading "[" to leave {"fileId":"a", "fileName":"x"},
		// {"fileId":"b", "fileName":"y"}.
		String fileList = Arrays.toString(descs).substring(2, Arrays.toString(descs).lastIndexOf("}")+1);//获取desc中arry字串
		// Continuing the example, this gives two pieces; after the brace is restored, they parse
		// to ids a and b.
		String [] fileIds = fileList.split("},");//分割队列
		List<String> listDownLoadJson = new LinkedList<String>();//待下载文件队列
		for (int i= 0;i <fileIds.length;i++) {
			String valueString = null;	
			// 按"},"分割会去掉}，除最后一个元素外把}补回来
			if (i!=fileIds.length-1)
				valueString = fileIds[i] + "}";
			else valueString = fileIds[i];
			// An element without "fileId" adds a null entry to the list.
			JSONObject fileIdS = JSONObject.parseObject(valueString);
			String fileId = fileIdS.getString("fileId");
			listDownLoadJson.add(fileId);
		}
		return listDownLoadJson;
	}
}
