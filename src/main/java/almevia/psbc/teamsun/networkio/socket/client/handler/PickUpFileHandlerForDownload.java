/*
 * Downloads one or more files over an Apache MINA session, writing each to disk under the
 * request's download path, and builds a PickUpFileResp. sessionOpened sends the request JSON from
 * the "TransData" attribute as a FILE_DOWNLOAD TransPojo. messageReceived acts as a state machine
 * over frame flags: 106 gives result, description and file count, then each file arrives as 107
 * (name), 111 (size), a run of 108 chunks and 109 (end). Counters, the open FileOutputStream and
 * the current name live in session attributes, while the file list lives in the handler's
 * pickUpFileResp field, so frames must arrive in that order and one instance serves one download.
 * After the last 109, or on a 104 error, the response is stored under "TransReturn" and the
 * session closes.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.ElectronicFile;
import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class PickUpFileHandlerForDownload extends IoHandlerAdapter {

	private static final Logger logger = Logger.getLogger(PickUpFileHandlerForDownload.class);
	/**
	 * Assigned in sendFileFirst; the 108 and 109 branches read it, so sessionOpened must run
	 * before data frames arrive.
	 */
	private PickUpFileRequ pickUpFileRequ;
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		session.close(false);
		logger.error("下载过程中系统出现异常:"+cause.getMessage());
		throw new AlmeviaPsbcPluginException("",cause.getMessage());
	}
	/**
	 * 结果对象
	 */
	PickUpFileResp pickUpFileResp = new PickUpFileResp();
	/**
	 * 输出文件流对象存放在session属性OutPutStream中
	 * 106 为此次下载的信息包
	 * 107 开始传送文件的包（文件名）
	 * 111 文件大小
	 * 108 传送文件中
	 * 109 结束文件传输
	 * 104 后台异常信息
	 */
	@Override
	public void messageReceived(IoSession session, Object object)
			throws Exception {
		
		TransPojo transPojo=(TransPojo)object;		
		if(transPojo.getTransFlag()==106){
			logger.info("开始解析返回字节流>");
			IoBuffer buffer = IoBuffer.wrap(transPojo.getBody());
			int result = buffer.getInt();
			logger.info("处理结果:"+result);
			//结果描述
			String desc = getString(buffer);
			logger.info("结果描述:"+desc);
			//下载总文件数
			int totalFiles = buffer.getInt();
			
			List<ElectronicFile> list =  new ArrayList<ElectronicFile>();
			pickUpFileResp.setFileList(list);
			pickUpFileResp.setTotalPage(totalFiles);
			logger.info("下载总文件数:"+totalFiles);
			// Result and description are held in the session until the last file ends, then copied
			// into the response.
			session.setAttribute("result", result);
			session.setAttribute("desc", desc);
			session.setAttribute("receiveFinishedCount", 0);
			session.setAttribute("totalFiles", totalFiles);
			session.setAttribute("receiveFinishedCount", 0);
		}else if(transPojo.getTransFlag()==107){ 
			//解析这次下载文件名
			String fileName = new String(transPojo.getBody(),"utf-8");
			ElectronicFile file = new ElectronicFile();
			file.setFileName(fileName);
			pickUpFileResp.getFileList().add(file);
			logger.info("开始接收文件:"+fileName);
			//创建接收文件字节流对象
			PickUpFileRequ pickUpFileRequ=(PickUpFileRequ)session.getAttribute("TransData");
			String filePath = pickUpFileRequ.getDownLoadPath()+"/"+fileName;
			file.setFilePath(filePath);
			// The false flag truncates an existing file of the same name; the stream stays open
			// across frames until a 109 frame or sessionClosed closes it.
			FileOutputStream out = new FileOutputStream(resolveDownloadFile(pickUpFileRequ.getDownLoadPath(), fileName),false);			
			logger.info("文件保存路径:"+pickUpFileRequ.getDownLoadPath()+"/"+fileName);
			session.setAttribute("OutPutStream", out);
			session.setAttribute("fileName", fileName);
		}else if(transPojo.getTransFlag()==111){ 
			//解析这次下载文件大小
			String fileSizeStr = new String(transPojo.getBody());
			long fileSize = Long.valueOf(fileSizeStr);
			session.setAttribute("fileSize", fileSize);
			// Resets per-file progress so each file's fraction starts from zero.
			session.setAttribute("receivedFileSize", 0L);
			logger.info("文件大小："+fileSize);
		}else if(transPojo.getTransFlag()==108){
			//取出输出文件流
			FileOutputStream out = (FileOutputStream)session.getAttribute("OutPutStream");
			out.write(transPojo.getBody());
			// Progress is tracked only when a callback exists; e.g. 512 of 2048 bytes received
			// reports 0.25 with tag "0".
			if(pickUpFileRequ!=null&&pickUpFileRequ.getCallBakI()!=null){
				long fileSize = Long.valueOf(session.getAttribute("fileSize").toString());
				long receivedFileSize = Long.valueOf(session.getAttribute("receivedFileSize").toString());
				receivedFileSize = receivedFileSize +transPojo.getBody().length;
				session.setAttribute("receivedFileSize", receivedFileSize);
				pickUpFileRequ.getCallBakI().upadte("0",(float)((double)receivedFileSize/fileSize));
			}	
		}else if(transPojo.getTransFlag()==109){
			// Closes the current file before counting it as finished.
			FileOutputStream out = (FileOutputStream)session.getAttribute("OutPutStream");
			out.close();
			int totalFiles = Integer.valueOf(session.getAttribute("totalFiles").toString());
			int receiveFinishedCount = Integer.valueOf(session.getAttribute("receiveFinishedCount").toString());
			receiveFinishedCount++;
			// Example: with totalFiles 3, the first two 109 frames raise the stored count to 1 and
			// 2, and the third reaches 3 and completes the download.
			if(totalFiles==receiveFinishedCount){				
				String fileName = (String)session.getAttribute("fileName");
				logger.info("文件:"+fileName+"接收完成！");				
				int result = Integer.valueOf(session.getAttribute("result").toString());
				String desc = (String)session.getAttribute("desc");				
				pickUpFileResp.setResult(result);
				pickUpFileResp.setDesc(desc);	
				// The last list entry, at index totalFiles - 1, gets its path set again from the
				// request's download path and the final file name.
				ElectronicFile efile = pickUpFileResp.getFileList().get(totalFiles - 1);
				efile.setFilePath(pickUpFileRequ.getDownLoadPath()+"/"+fileName);
				session.setAttribute("TransReturn",pickUpFileResp);
				logger.info("下载完成！");				
				//通讯结束，释放资源
				session.close(false);
			}else{								
				session.setAttribute("receiveFinishedCount", receiveFinishedCount);
			}
		}else if(transPojo.getTransFlag() == 104){
			logger.info("ecm后台异常,异常信息:"+new String(transPojo.getBody(),"utf-8"));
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
		//未接收完的文件也关闭输出流
		FileOutputStream out = (FileOutputStream)session.getAttribute("OutPutStream");
		if(out!=null){
			out.close();
		}
		logger.info("session 关闭！");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}


	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// A timeout here only closes the session without throwing, so sessionClosed releases any
		// open file.
		super.sessionIdle(session, status);
		System.err.println("响应超时.............");
		logger.info("响应超时.............");		
		//超时，释放通道资源
		session.close(false);
		
	}

	private void sendFileFirst(IoSession session ) throws IOException{
		
		pickUpFileRequ = (PickUpFileRequ)session.getAttribute("TransData");
		TransPojo transPojo  = new TransPojo(ConstantUtil.RequestMessage.FILE_DOWNLOAD,pickUpFileRequ.getPickUpJson().getBytes("utf-8"));
		session.write(transPojo);
		logger.info("发送下载信息 状态："+ConstantUtil.RequestMessage.FILE_DOWNLOAD+" 报文："+pickUpFileRequ.getPickUpJson());	
		
	}
	
	/**
	 * Canonicalises both the download folder and folder/fileName, resolving ".." and links, and
	 * rejects a target equal to the folder or outside it; e.g. with folder /d, "a.pdf" resolves to
	 * /d/a.pdf and passes, while "../x" resolves to /x and throws IOException.
	 */
	private static File resolveDownloadFile(String downLoadPath, String fileName) throws IOException {
		File base = new File(downLoadPath + "/").getCanonicalFile();
		File target = new File(downLoadPath + "/" + fileName).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("文件名不合法:" + fileName);
		}
		return target;
	}
	
	@Override  
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("session 打开！");	
		sendFileFirst(session);
	}


	 // 读取以int长度为前缀的utf-8字符串
	 public static String getString(IoBuffer buffer){
	  String encoding = "utf-8";
	   String res = "";
	     int len = buffer.getInt();
	     if (len > 0) {
	      byte[] bs = new byte[len];
	      buffer.get(bs);
	      try {
	    	  if (encoding == null) {
		       res = new String(bs);
		      } else {
		       res = new String(bs, encoding);
		      }
		} catch (UnsupportedEncodingException e) {		
			e.printStackTrace();
		}
	     }
	     return res;
	    }
}
