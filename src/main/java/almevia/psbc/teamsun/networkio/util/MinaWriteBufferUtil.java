package almevia.psbc.teamsun.networkio.util;

import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/***********************************************************************
 * <pre>
 * 项目名称：CPECM协议插件
 * 文件名：MinaWriteBufferUtil.java
 * 文件功能描述：mina socket框架 字节写工具类
 * 
 ***********************************************************************/
public class MinaWriteBufferUtil {
	

	/**
	 * 
	 * @param inInt	int
	 * @param blength
	 * @param session
	 */
	public static void writeInt(int inInt,int blength,IoSession session){
		// Each writer allocates exactly blength bytes, so the converted bytes must fit that length
		// or put overflows the buffer.
		IoBuffer buffer = IoBuffer.allocate(blength);
		byte[] bytes = FormatConvertUtil.intToByte(inInt, blength);
		buffer.put(bytes);
		// flip sets the limit to the bytes just put so the write sends only those bytes.
		buffer.flip();
		session.write(buffer);
		
	}
	
	/**
	 * 
	 * @param inStr	String
	 * @param blength
	 * @param session
	 */
	public static void writeString(String inStr,int blength,IoSession session) throws AlmeviaPsbcPluginException{
		IoBuffer buffer = IoBuffer.allocate(blength);
		byte[] bytes = FormatConvertUtil.stringToByte(inStr, blength);
		buffer.put(bytes);
		buffer.flip();
		session.write(buffer);
	}
	
	/**
	 * 
	 * @param inStr	String int
	 * @param blength
	 * @param session
	 */
	public static void writeIntAsString(int inStr,int blength,IoSession session) throws AlmeviaPsbcPluginException{
		IoBuffer buffer = IoBuffer.allocate(blength);
		// The integer is sent as its decimal text, padded or fitted to blength by stringToByte
		// rather than as binary.
		byte[] bytes = FormatConvertUtil.stringToByte(String.valueOf(inStr), blength);
		buffer.put(bytes);
		buffer.flip();
		session.write(buffer);
	}
	
	/**
	 * 
	 * @param inStr	String int
	 * @param blength
	 * @param buffer
	 */
	public static void writeIntAsString(int inStr,int blength,IoBuffer buffer) throws AlmeviaPsbcPluginException{
		byte[] bytes = FormatConvertUtil.stringToByte(String.valueOf(inStr), blength);
		buffer.put(bytes);
	}
	
	/**
	 * 
	 * @param inStr	String long
	 * @param blength
	 * @param buffer
	 * @throws AlmeviaPsbcPluginException 
	 */
	public static void writeLongAsString(long inStr,int blength,IoBuffer buffer) throws AlmeviaPsbcPluginException{
		byte[] bytes = FormatConvertUtil.stringToByte(String.valueOf(inStr), blength);
		buffer.put(bytes);
	}
	
	/*******************************************************************
	 * 与java NIO联合使用，将要读入的文件直接读入目标buffer即可
	 * @param file
	 * @param session
	 */
	public static void writeFile(File file,IoSession session) {
		// The cast truncates files of 2 GB or more; the length is then sent as a 4-byte prefix
		// ahead of the file itself.
		int flength = (int)file.length();
		writeInt(flength, 4, session);
		session.write(file);
	}
	
	/**
	 * Buffer写入整数
	 * @param inInt
	 * @param blength
	 * @param ioBuffer
	 */
	public static void writeInt(int inInt,int blength,IoBuffer ioBuffer){
		// Staged through a temporary buffer, then copied into ioBuffer at its current position,
		// advancing it by blength.
		IoBuffer buffer = IoBuffer.allocate(blength);
		byte[] bytes = FormatConvertUtil.intToByte(inInt, blength);
		buffer.put(bytes);
		buffer.flip();
		ioBuffer.put(buffer);
	}
	
	/**
	 * Buffer写入字符串
	 * @param inStr	String
	 * @param blength
	 * @param ioBuffer
	 */
	public static void writeString(String inStr,int blength,IoBuffer ioBuffer) throws AlmeviaPsbcPluginException{
		byte[] bytes = FormatConvertUtil.stringToByte(inStr, blength);
		ioBuffer.put(bytes);
	}
	
	/**
	 * Buffer写入Json字串
	 * @param JsonString
	 * @param ioBuffer
	 */
	public static void writeJsonString(String JsonString,IoBuffer ioBuffer){
		// Encoded as UTF-8 and written with no length prefix, so the reader must know where the
		// JSON ends.
		byte[] bytes = JsonString.getBytes(StandardCharsets.UTF_8);
		IoBuffer buffer = IoBuffer.allocate(bytes.length);
		buffer.put(bytes);
		buffer.flip();
		ioBuffer.put(buffer);
	}
}
