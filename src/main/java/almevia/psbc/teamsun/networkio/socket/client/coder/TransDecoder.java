/*
 * Splits the inbound byte stream into frames made of a 4-byte length, a 4-byte flag and a body,
 * and emits one TransPojo per complete frame.
 */
package almevia.psbc.teamsun.networkio.socket.client.coder;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class TransDecoder extends CumulativeProtocolDecoder{

	
	@Override
	protected boolean doDecode(IoSession ioSession, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
	// Checks the length prefix without consuming it; returning false leaves the bytes buffered
	// until the rest of the frame arrives.
	if(in.prefixedDataAvailable(4)){
            int dataLength = in.getInt();
            if (dataLength < 4) {
                throw new ProtocolDecoderException("Invalid data length: " + dataLength);
            }
            int transFlag = in.getInt();
            // The length counts the flag as well as the body, so a length of 10 gives a 6-byte
            // body.
            byte[] transBodyBytes = new byte[dataLength - 4];
            in.get(transBodyBytes);
            TransPojo transPojo = new TransPojo(transFlag, transBodyBytes);
            out.write(transPojo);
            return true;
        }
        return false;
	}

}
