/*
 * Supplies the MINA protocol codec for frames made of a length, a flag and a body. Each session
 * gets the same encoder and decoder instances.
 */
package almevia.psbc.teamsun.networkio.socket.client.coder;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 自定义协议编解码工厂（长度 + 标志位 + 数据体）
 */
public class TransCoderFactory implements ProtocolCodecFactory {

	/**
	 * Created once per factory, so any per-session state the coders need has to live in the
	 * session, not in these objects.
	 */
	private final TransEncoder encoder = new TransEncoder();
	private final TransDecoder decoder = new TransDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

}
