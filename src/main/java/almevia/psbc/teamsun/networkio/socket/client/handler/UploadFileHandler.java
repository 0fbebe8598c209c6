/*
 * Client-side MINA handler that uploads one file and supports resuming. When the session opens it
 * reads the request stored under "TransData", resets progress, loads the retry budget and sends a
 * header with the zip name and the stream's available byte count, kept as "fileSize". A 101 reply
 * with result 0 gives the resume offset, and the handler then streams the rest in 30720-byte
 * chunks with progress callbacks, followed by an end-of-file marker. A 103 reply or a failure
 * stores an UploadFileResp under "TransReturn" and closes the session, while a 104 reply or an
 * exception resends the header until retries run out.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.FileUploadHead;
import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.bean.UploadFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;
import almevia.psbc.teamsun.networkio.bean.UploadResultOpe;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class UploadFileHandler extends IoHandlerAdapter {
	private static final Logger logger = Logger.getLogger(UploadFileHandler.class);
	// 客户端自动续传次数
	private int repeat_num;

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		logger.info("上传过程中系统出现异常,异常信息为:" + cause.getMessage());
		// repeat_num is shared by this handler across retries; each exception or server code 104
		// consumes one retry, and a retry starts again from sendFileFirst with the whole stream.
		if (repeat_num > 0) {
			logger.info("系统自动再次上传");
			repeat_num--;
			sendFileFirst(session);
		} else {
			logger.info("上传失败,异常信息：" + cause.getMessage());
			session.close(false);
			cause.printStackTrace();
			// This is reached only when no retries remain, and the session is closed before the
			// cause's message is rethrown as a plugin exception.
			throw new AlmeviaPsbcPluginException("", cause.getMessage());
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		TransPojo resTransPojo = (TransPojo) message;
		// The body is UTF-8 JSON, parsed once for logging and then again into UploadResultOpe.
		JSONObject resultOpeJson = JSONObject.parseObject(new String(resTransPojo.getBody(), "utf-8"));
		logger.info("ecm后台返回信息:" + resultOpeJson);
		UploadResultOpe resultOpe = JSONObject.parseObject(resultOpeJson.toString(),UploadResultOpe.class);
		UploadFileResp uploadFileResp = null;
		// Flag 101 is the server's answer to the header sent by sendFileFirst.
		if (resTransPojo.getTransFlag() == 101) {
			logger.info("开始上传>");
			int result = resultOpe.getResult();
			if (result == 0) {
				long point = resultOpe.getUpLoadPoint();
				//初始化进度条
				UploadFileRequ uploadFileRequ = (UploadFileRequ) session.getAttribute("TransData");
				InputStream in = uploadFileRequ.getUploadFileInputStream();
				int fileLong = in.available();
				// This is the number of bytes left after the resume point. For example, 100000
				// available with point 40000 gives 60000.
				long needWrite = fileLong - point ;//需要写入的文件大小
				long fileSize = Long.valueOf(String.valueOf(session.getAttribute("fileSize")));
				// When point has already reached fileSize, nothing is sent: progress is set to 1
				// and the session closes without this branch setting "TransReturn".
				if (point < fileSize) {
					in.skip(point);// 读取文件的指定位置 
					int sentNum = 30720;
					byte[] bs = new byte[sentNum];
					int len = 0;
					long uploadTotalCount = point;//已上传总量
					// The first report reflects what the server already holds. For example, point
					// 40000 of fileSize 100000 reports 0.4.
					float benginRate = (float) (uploadTotalCount / (double)fileSize);
					uploadFileRequ.getCallBakI().upadte("0", benginRate);
					long start = session.getWrittenBytes();
					WriteFuture lastWrite = null;
					while ((len = in.read(bs, 0, bs.length)) > 0) {// 读到流的末端，则返回-1. 
						// A full read sends bs as it is. A shorter read is copied into an array of
						// exactly len bytes, so the message carries no leftover bytes from an
						// earlier read.
						if (len == sentNum) {
							TransPojo tp = new TransPojo(ConstantUtil.RequestMessage.FILE_BYTES, bs);
							lastWrite = session.write(tp);
							uploadTotalCount += sentNum;
						} else {
							byte[] bbs = new byte[len];
							System.arraycopy(bs, 0, bbs, 0, len);
							TransPojo tp = new TransPojo(ConstantUtil.RequestMessage.FILE_BYTES, bbs);
							lastWrite = session.write(tp);
							uploadTotalCount += len;
						}
						
						// Progress counts bytes the session reports as written rather than bytes
						// read, so it can lag behind the read loop.
						long writeFileData = session.getWrittenBytes() - start;// 当前已经发送的字节数 
						float rate = (float) ((point + writeFileData) / (double)fileSize);
						uploadFileRequ.getCallBakI().upadte("0", rate);
					}
					 // written-bytes is a plain field of the I/O thread: the loop below reads its final
					 // count only after the last chunk's write is awaited, else it can spin forever
					 lastWrite.awaitUninterruptibly();
					 long writeFile = 0L;
					 // This keeps polling the written count and reporting rates below 1 until more
					 // than needWrite bytes have been written since start.
					 do { 
						 writeFile = session.getWrittenBytes() - start; 
						 float rate = (float) ((point + writeFile) / (double)fileSize); 
						 if (rate < 1) { 
							uploadFileRequ.getCallBakI().upadte("0", rate);
						} else { 
							logger.info("上传文件发送完成！"); 
						} 
					} while (writeFile <= needWrite);
					 writeFile = session.getWrittenBytes() - start;
					in.close();
					// The end-of-file message is queued only after the polling loop, so it follows
					// all chunk data on the session.
					TransPojo resEndTransPojo = new TransPojo(ConstantUtil.RequestMessage.FILE_EOF);
					session.write(resEndTransPojo);
					uploadFileRequ.getCallBakI().upadte("0", 1);
				} else {
					in.close();
					uploadFileRequ.getCallBakI().upadte("0", 1);
					session.close(false);
				}
			} else {
				logger.info("上传失败：" + JSONObject.toJSONString(resultOpe));
				uploadFileResp = new UploadFileResp();
				uploadFileResp.setResult(resultOpe.getResult());
				uploadFileResp.setDesc(resultOpe.getDesc());
				session.setAttribute("TransReturn", uploadFileResp);
				session.close(false);
			}
		} else if (resTransPojo.getTransFlag() == 103) {
			uploadFileResp = new UploadFileResp();
			uploadFileResp.setDesc(resultOpe.getDesc());
			uploadFileResp.setResult(resultOpe.getResult());
			uploadFileResp.setMap(resultOpe.getMap());
			// 将结果保存到session属性中。
			session.setAttribute("TransReturn", uploadFileResp);

			session.close(false);

		} else if (resTransPojo.getTransFlag() == 104) {
			if (repeat_num > 0) {
				repeat_num--;
				sendFileFirst(session);
			} else {
				logger.info("ecm后台出现异常:" + JSONObject.toJSONString(resultOpe));
				uploadFileResp = new UploadFileResp();
				uploadFileResp.setResult(resultOpe.getResult());
				uploadFileResp.setDesc(resultOpe.getDesc());
				session.setAttribute("TransReturn", uploadFileResp);
				session.close(false);
			}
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
		// Any idle status closes the session, and nothing is stored under "TransReturn" here.
		System.err.println("响应超时.............");
		logger.info("响应超时.............");
		session.close(false);
	}

	/**
	 * Sends the UP_MESSAGE header. "TransData" must already be set, and this must run before any
	 * 101 reply is handled, because messageReceived reads the "fileSize" value stored here.
	 */
	private void sendFileFirst(IoSession session) throws IOException {
		/**
		 * @param UploadFileRequ
		 *            uploadFileRequ:封装的上传文件请求实体，开始上传前客户端构造。
		 */
		UploadFileRequ uploadFileRequ = (UploadFileRequ) session.getAttribute("TransData");
		// A retry comes after the stream has been read: it starts again from the stream's start.
		if (session.containsAttribute("fileSize")) {
			uploadFileRequ.getUploadFileInputStream().reset();
		}
		// The size is the stream's available() count at this moment. It goes into the header as a
		// string and is stored for the progress calculations.
		long fileSize = uploadFileRequ.getUploadFileInputStream().available();
		FileUploadHead fileUploadHead = new FileUploadHead(uploadFileRequ.getZipName(),String.valueOf(fileSize));
		session.setAttribute("fileSize", fileSize);
		JSONObject fileUploadHeadJson = (JSONObject) JSONObject.toJSON(fileUploadHead);
		TransPojo transPojo = new TransPojo(ConstantUtil.RequestMessage.UP_MESSAGE, fileUploadHeadJson.toJSONString().getBytes("utf-8"));
		logger.info("发送上传信息 状态：" + ConstantUtil.RequestMessage.UP_MESSAGE+";文件头信息："+fileUploadHeadJson.toString());
		session.write(transPojo);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		UploadFileRequ uploadFileRequ = (UploadFileRequ) session.getAttribute("TransData");
		uploadFileRequ.getCallBakI().upadte("0", 0);
		// The retry budget is set once from the request when the session opens, and retries reuse
		// this same session.
		repeat_num = uploadFileRequ.getRepeat_num();
		logger.info("session 打开！");
		sendFileFirst(session);
	}
}
