/*
 * Base for messages sent over MINA: subclasses turn their body into bytes, and toTransBuffer
 * frames it as a length, an integer flag and the body. getString reads length-prefixed strings
 * back from a received IoBuffer.
 */
package almevia.psbc.teamsun.networkio.bean;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 实现了网络传输类中通信的共同内容
 */
public abstract class AbstractTransPojo {

	// 用于处理人员判断处理对象类型的标志位
	private int transFlag;

	public AbstractTransPojo() {
		super();
	}

	public int getTransFlag() {
		return transFlag;
	}

	public void setTransFlag(int transFlag) {
		this.transFlag = transFlag;
	}

	public AbstractTransPojo(int transFlag) {
		super();
		this.transFlag = transFlag;
	}

	/**
	 * 处理实现类自身数据对象转化为byte[]
	 */
	public abstract byte[] bodyToBytes() throws Exception;

	/**
	 * 处理实现类自身数据将byte[]转化为对象数据
	 */
	public abstract <T> T bytesToBody(byte[] bytes);

	/**
	 * 将对象转化成传输用的IoBuffer（长度 + 标志位 + 数据体）
	 */
	public IoBuffer toTransBuffer() throws Exception {
		IoBuffer buffer = null;
		byte[] bodyBytes = this.bodyToBytes();
		// The length field counts the 4-byte flag plus the body but not itself: a 10-byte body
		// gives an 18-byte buffer whose first int is 14, and a null body gives 8 bytes with length
		// 4.
		if (bodyBytes == null) {
			buffer = IoBuffer.allocate(8);
			buffer.putInt(4);
			buffer.putInt(this.transFlag);
		} else {
			buffer = IoBuffer.allocate(8 + bodyBytes.length, false);
			buffer.putInt(4 + bodyBytes.length);
			buffer.putInt(this.transFlag);
			buffer.put(bodyBytes);
		}
		// flip sets the limit to the bytes written and the position to 0, so the buffer is sent
		// from its start.
		buffer.flip();
		return buffer;
	}

	protected String getString(IoBuffer buffer) {
		return getString(buffer, null);
	}

	protected String getString(IoBuffer buffer, String encoding) {
		String res = "";
		// Zero or negative length returns an empty string; a length beyond the remaining bytes
		// throws BufferUnderflowException; a null encoding decodes with the platform default
		// charset.
		int len = buffer.getInt();
		if (len > 0) {
			if (len > buffer.remaining()) {
				throw new BufferUnderflowException();
			}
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
