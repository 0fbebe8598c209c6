/*
 * Turns each outbound message into bytes by casting it to AbstractTransPojo and writing its
 * transfer buffer; a message of any other type fails with ClassCastException.
 */
package almevia.psbc.teamsun.networkio.socket.client.coder;

import almevia.psbc.teamsun.networkio.bean.AbstractTransPojo;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class TransEncoder implements ProtocolEncoder {

	@Override
	public void dispose(IoSession ioSession) throws Exception {

	}

	@Override
	public void encode(IoSession ioSession, Object message,
			ProtocolEncoderOutput out) throws Exception {
		out.write(((AbstractTransPojo) message).toTransBuffer());

	}

}
