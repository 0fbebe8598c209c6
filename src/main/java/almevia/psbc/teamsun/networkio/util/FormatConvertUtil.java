/*
 * Converts ints and strings into fixed-width byte fields for the wire frames.
 */
package almevia.psbc.teamsun.networkio.util;

import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 定长字节转换工具类
 */
public class FormatConvertUtil {

	/**
	 * int转为length个字节（高位在前），不足4字节时截取低位，超过4字节时前补0
	 */
	public static byte[] intToByte(int inInt, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length && i < 4; i++) {
			// Byte i, counted from the right, takes bits 8i to 8i+7. For example, 258 with length
			// 2 gives {0x01, 0x02}. With length 6 it gives four leading zero bytes, because only
			// the low four positions are written.
			bytes[length - 1 - i] = (byte) (inInt >>> (8 * i));
		}
		return bytes;
	}

	/**
	 * 字符串转为length个utf-8字节，不足部分右补空格
	 */
	public static byte[] stringToByte(String inStr, int length) throws AlmeviaPsbcPluginException {
		byte[] strBytes = inStr.getBytes(StandardCharsets.UTF_8);
		// The limit is checked in UTF-8 bytes, not characters: a two-character Chinese string
		// needs 6 bytes.
		if (strBytes.length > length) {
			throw new AlmeviaPsbcPluginException("", "字符串[" + inStr + "]超过定长" + length + "字节");
		}
		byte[] bytes = new byte[length];
		// The field is pre-filled with spaces, so every byte after the string becomes padding;
		// "ab" at length 4 gives a, b, space, space.
		Arrays.fill(bytes, (byte) ' ');
		System.arraycopy(strBytes, 0, bytes, 0, strBytes.length);
		return bytes;
	}
}
