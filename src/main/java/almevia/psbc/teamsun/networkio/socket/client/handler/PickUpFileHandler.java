/*
 * Runs one client-side retrieval exchange over an Apache MINA session and turns the server's
 * binary reply into a PickUpFileResp. When the session opens, sessionOpened calls sendFileFirst.
 * That method reads the PickUpFileRequ from the "TransData" session attribute, keeps it in a
 * field, reports 0.2 progress and writes the request's JSON as a FILE_ACCESS TransPojo.
 * messageReceived then handles flag 105, a length-prefixed body with result, description, page
 * count, format, version and file blobs. It also handles flag 104, a UTF-8 JSON error, and in
 * either case stores the response under "TransReturn" and closes the session. Errors and idle
 * timeouts are logged and rethrown as AlmeviaPsbcPluginException.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.ElectronicFile;
import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class PickUpFileHandler extends IoHandlerAdapter {

	private static final Logger logger = Logger.getLogger(PickUpFileHandler.class);
	/**
	 * Set only by sendFileFirst, so messageReceived relies on sessionOpened having run first on
	 * this handler instance, and each instance holds one request at a time.
	 */
	private PickUpFileRequ pickUpFileRequ;
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		logger.error("调阅过程中系统出现异常:"+cause.getMessage());
		// close(false) lets pending writes flush before the session closes; the exception is still
		// raised afterwards.
		session.close(false);
		throw new AlmeviaPsbcPluginException("",cause.getMessage());
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		TransPojo transPojo = (TransPojo)message;
		PickUpFileResp pickUpFileResp = new PickUpFileResp();
		logger.info("接收到后台返回信息：状态："+transPojo.getTransFlag());
		// A flag other than 105 or 104 falls through both branches, so no response is stored and
		// the session stays open.
		if(transPojo.getTransFlag() == 105){
			logger.info("开始解析返回字节流>");
			IoBuffer buffer = IoBuffer.wrap(transPojo.getBody());
			int result = buffer.getInt();
			logger.info("处理结果:"+result);
			String desc = getString(buffer);
			logger.info("结果描述:"+desc);
			int totalPage = 0;
			String fileType = "";
			String version = "";
			// A non-zero result means the body ends after the description, so only result and desc
			// are filled in the response.
			if(result==0){
				totalPage = buffer.getInt();
				logger.info("总页数:"+totalPage);
				fileType = getString(buffer);
				logger.info("文件格式:"+fileType);
				// For "mp4" the body carries no version string, so version stays "" and the next
				// int read is the first file's size.
				if(fileType.equals("mp4")){
					logger.info("版本号:"+version);
				}else{
					version = getString(buffer);
					logger.info("版本号:"+version);
				}
				int fileNum = 0;
				List<ElectronicFile> list =  new ArrayList<ElectronicFile>();
				// Each remaining record is a 4-byte size followed by that many bytes; e.g. sizes
				// 10 and 20 yield two ElectronicFile entries and fileNum 2, and a size larger than
				// what remains makes get throw.
				while (buffer.hasRemaining()) {
					logger.info("循环当次解析>>>>>");
					int fileSize = buffer.getInt();
					byte[] file = new byte[fileSize];
					buffer.get(file);
					ElectronicFile efile = new ElectronicFile();
					efile.setVersion(version);
					efile.setFileType(fileType);
					efile.setFileByte(file);
					list.add(efile);
					fileNum++;
					// The callback receives 1.0 after every file rather than a running fraction.
					if(pickUpFileRequ.getCallBakI()!=null){
						pickUpFileRequ.getCallBakI().upadte("",1.0f);
					}
					logger.info("循环当次解析结束<<<");
					logger.info("第"+fileNum+" 张,文件大小："+fileSize);
				} 
				logger.info("解析文件流完成>");
				logger.info("实际调阅张数:"+fileNum);
				pickUpFileResp.setTotalPage(totalPage);
				pickUpFileResp.setFileType(fileType);
				pickUpFileResp.setFileNum(fileNum);
				pickUpFileResp.setFileList(list);
			}
			pickUpFileResp.setResult(result);
			pickUpFileResp.setDesc(desc);
			// The response is stored on the session before close so it can still be read once the
			// session has ended.
			session.setAttribute("TransReturn",pickUpFileResp);
			buffer.clear();
			buffer =null;
			session.close(false);
			logger.info("调阅结束！");
		}else if(transPojo.getTransFlag() == 104){
			logger.info("ecm后台发生异常，开始解析异常信息>");
			logger.info("异常信息:"+new String(transPojo.getBody(),"utf-8"));
			JSONObject errJson = JSONObject.parseObject(new String(transPojo.getBody(),"utf-8"));
			int result = errJson.getInteger("result");
			String desc = errJson.getString("desc");
			pickUpFileResp.setResult(result);
			pickUpFileResp.setDesc(desc);
			session.setAttribute("TransReturn",pickUpFileResp);
			session.close(false);
		}
		
	}

	@Override
	public void messageSent(IoSession ioSession, Object object)
	          throws Exception {
		super.messageSent(ioSession, object); 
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
		throw new AlmeviaPsbcPluginException("","响应超时....");
	}

	private void sendFileFirst(IoSession session ) throws IOException{
		
		pickUpFileRequ = (PickUpFileRequ)session.getAttribute("TransData");
		TransPojo transPojo  = new TransPojo(ConstantUtil.RequestMessage.FILE_ACCESS,pickUpFileRequ.getPickUpJson().getBytes("utf-8"));
		if(pickUpFileRequ.getCallBakI()!=null){
			pickUpFileRequ.getCallBakI().upadte("",0.2f);
		}
		logger.info("发送调阅信息：状态："+ConstantUtil.RequestMessage.FILE_ACCESS+" 报文:"+pickUpFileRequ.getPickUpJson());
		session.write(transPojo);
	}
	
	@Override  
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("session 打开！");	
		sendFileFirst(session);
	}
	 // 读取以int长度为前缀的utf-8字符串
	 public static String getString(IoBuffer buffer)throws UnsupportedEncodingException{
		   String res = "";
		   String encoding = "utf-8";
		     int len = buffer.getInt();
		     if (len > 0) {
		      byte[] bs = new byte[len];
		      buffer.get(bs);
		      if (encoding == null) {
		       res = new String(bs);
		      } else {
		       res = new String(bs, encoding);
		      }
		     }
		     return res;
		    }
}
