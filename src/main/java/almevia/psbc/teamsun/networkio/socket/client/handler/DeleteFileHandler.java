/*
 * Drives a file-deletion exchange on a MINA session, and also offers static helpers that read
 * reply buffers and methods that pull file IDs out of JSON. When the session opens it sends the
 * DeleteFileRequ taken from the TransData attribute, keeps it in a field and reports early
 * progress through the request's callback. A reply flagged 105 or 104 has its whole body read as a
 * UTF-8 JSON string; its result and desc go into a DeleteFileResp, which is stored under
 * TransReturn before a graceful close. A read-idle timeout closes the session and raises the
 * plugin exception.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.bean.DeleteFileRequ;
import com.psbc.teamsun.bean.DeleteFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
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

public class DeleteFileHandler extends IoHandlerAdapter {
    private static final Logger logger = Logger.getLogger(DeleteFileHandler.class);
    private DeleteFileRequ deleteFileRequ;


    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
    	
    	TransPojo transPojo = (TransPojo) message;
     	DeleteFileResp deleteFileResp = new DeleteFileResp();
     	logger.info(new StringBuilder("接收到后台返回信息：状态：").append(transPojo.getTransFlag()).toString());
     	// Any flag other than 105 or 104 is ignored, leaving the session open until the read-idle
     	// timeout.
     	if (transPojo.getTransFlag() == 105) {
     		
     		logger.info("开始解析返回字节流>");
    		IoBuffer buffer = IoBuffer.wrap(transPojo.getBody()); 
    	
            //得到返回内容
            String desc = getDesc(buffer);
            logger.info(new StringBuilder("后台文件删除结果为:").append(desc).toString());
         	JSONObject ecmParamJson = JSONObject.parseObject(desc);
         	// result is read as a string here, so a missing key gives null rather than an
         	// exception.
         	String result = ecmParamJson.getString("result");
         	logger.info(new StringBuilder("文件删除result结果为：").append(result).toString());
       		String descN = ecmParamJson.getString("desc");
         	logger.info(new StringBuilder("文件删除desc描述为：").append(descN).toString());
       		deleteFileResp.setOpeResult(result);
       		deleteFileResp.setOpeDesc(descN);
       		session.setAttribute("TransReturn", deleteFileResp);
       		 buffer.clear();
       		 buffer = null;
       		session.close(false);
            logger.info("查询结束！");
         } else if (transPojo.getTransFlag() == 104) {
     		logger.info("ecm后台发生异常，开始解析异常信息>");
     		logger.info(new StringBuilder("异常信息:").append(new String(transPojo.getBody(), "utf-8")).toString());
     		IoBuffer buffer = IoBuffer.wrap(transPojo.getBody()); 
 				//得到返回内容
	            String desc = getDesc(buffer);
	            logger.info(new StringBuilder("后台返回索引查询结果是:").append(desc).toString());
	         	JSONObject ecmParamJson = JSONObject.parseObject(desc);
	         	String result = ecmParamJson.getString("result");
	         	logger.info(new StringBuilder("获取返回结果result结果为：").append(result).toString());
	         	logger.info(new StringBuilder("获取返回resultDesc：").append(desc).toString());
	         	String descN = ecmParamJson.getString("desc");
	         	deleteFileResp.setOpeDesc(descN);
	         	deleteFileResp.setOpeResult(result);
	             session.setAttribute("TransReturn", deleteFileResp);
	             session.close(false);
     	} 	
    }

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
     * sessionCreated:创建Socket. <br/>
     * 
     * @param session
     * @throws Exception
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);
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
        logger.info("响应超时.............");
        // The exception goes to exceptionCaught, which this handler does not override, so the
        // session is closed here.
        session.close(false);
        throw new AlmeviaPsbcPluginException("", "响应超时....");
    }

    /**
     * sendFileFirst:发送文件删除信息. <br/>
     * 
     * @param session
     * @throws IOException
     */
    private void sendFileFirst(IoSession session) throws IOException {
        deleteFileRequ = (DeleteFileRequ) session.getAttribute("TransData");
        TransPojo transPojo =
                new TransPojo(ConstantUtil.RequestMessage.FILE_ACCESS, deleteFileRequ
                        .getPickUpJson().getBytes("utf-8"));
        // Progress is reported only when a callback is set, and before the request frame is
        // written.
        if (deleteFileRequ.getCallBakI() != null)
          	        deleteFileRequ.getCallBakI().upadte("", 0.2f);
      	logger.info(new StringBuilder("发送文件删除信息：状态：").append(ConstantUtil.RequestMessage.FILE_DELETE).append(" 报文:")
        		.append(deleteFileRequ.getPickUpJson()).toString());
        // The frame carries the FILE_ACCESS flag with the request's pick-up JSON encoded as UTF-8.
        session.write(transPojo);
    }
   
    /**
     * sessionOpened:建立Socket链接. <br/>
     * 
     * @param session
     * @throws Exception
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("session 打开！");
        sendFileFirst(session);
    }

    /**
     * 取到字符串中的数据信息
     * 
     * @param buffer
     */
    public static String getString(IoBuffer buffer) throws UnsupportedEncodingException {
        // Reads a 4-byte big-endian length and then that many bytes as UTF-8, so 00 00 00 03
        // followed by abc yields abc. A length of zero or less returns an empty string without
        // reading more, and a length beyond the remaining bytes throws BufferUnderflowException.
        String res = "";
        String encoding = "utf-8";
        int len = buffer.getInt();
        if (len > 0) {
            if (len > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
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


    public static int getResult(IoBuffer buffer) throws UnsupportedEncodingException {
    	// The array is sized by limit, not remaining, so the buffer must sit at position 0 as a
    	// freshly wrapped one does; result must be present or unboxing throws.
    	byte[] bytes = new byte[buffer.limit()];
    	buffer.get(bytes);
    	String resultString = new String(bytes, "UTF-8");
        	//result
    	  int result = JSONObject.parseObject(resultString).getInteger("result");
          logger.info(new StringBuilder("获取后台返回的的result结果描述信息为：").append(result).toString());
        return result;
      }
    
  
  public static String getDesc(IoBuffer buffer) throws UnsupportedEncodingException {
  // Reads from position 0 up to the limit as one UTF-8 string; a buffer already partly read would
  // underflow.
  byte[] bytes = new byte[buffer.limit()];
  buffer.get(bytes);
  return new String(bytes, "UTF-8");
  }
 
  /**
   * Parses desc as a JSON array of objects and maps each fileId to its fileName in one shared map,
   * so the list holds exactly one map and a repeated fileId keeps the last name.
   */
  private List<Map<String, String>> downloadFileInfo(String descString) {	  
	  
	//解析成JSON取出文件ID列表
    JSONObject ecmParamJson = JSONObject.parseObject(descString);
    String desc = ecmParamJson.getString("desc");
    JSONArray files = JSONArray.parseArray(desc);
    List<Map<String,String >> filesInfo = new ArrayList<Map<String, String>>();
	//将files转换成Map存到List
    Map<String, String > fileInfo = new HashMap<String, String>();
	for (Object file : files) {
		JSONObject obj = JSONObject.parseObject(file.toString());
		fileInfo.put(obj.getString("fileId"),obj.getString("fileName"));
	}
	filesInfo.add(fileInfo);
	return filesInfo;
}

  public List<String> downloadFileByFileId(String descString){
	  
	  JSONObject ecmParamJson = JSONObject.parseObject(descString);
      String desc = ecmParamJson.getString("desc");
	  logger.info(new StringBuilder("获取返回结果desc内容为：").append(desc).toString());
	 // Splitting on commas and rejoining through Arrays.toString adds a space after each comma and
	 // wraps the text in brackets; substring from 2 drops that bracket plus desc's own opening
	 // bracket and cuts after the last closing brace.
	 String[] descs = desc.split(",");
	 //要下载的文件的list
	 String fileList =  Arrays.toString(descs).substring(2,Arrays.toString(descs).lastIndexOf("}")+1);
	 // With desc [{"fileId":"a"},{"fileId":"b"}] the cut text is {"fileId":"a"}, {"fileId":"b"};
	 // splitting on }, gives two pieces, and every piece but the last gets its closing brace back
	 // before parsing, yielding a and b.
	 String[] fileIds =  fileList.split("},");
	 List<String > listDownLoadJson = new LinkedList<String>();
  	 for (int i = 0; i < fileIds.length; i++) {
			String valueString = null;
			if (i != fileIds.length -1) {
				valueString = new StringBuilder(fileIds[i]).append("}").toString();
			} else {
				valueString = fileIds[i];
			}
			JSONObject fileIdS = JSONObject.parseObject(valueString);
			String fileId = fileIdS.getString("fileId");
			listDownLoadJson.add(fileId);
		}
		return listDownLoadJson;
	  
  }
    
}
