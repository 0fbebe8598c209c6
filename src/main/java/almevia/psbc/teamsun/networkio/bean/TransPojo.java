/*
 * Carries a raw byte body unchanged: toTransBuffer sends exactly these bytes, or a header-only
 * frame when the body is null, and bytesToBody stores the given bytes and returns this instance
 * cast to the caller's type.
 */
package almevia.psbc.teamsun.networkio.bean;

/**
 * 内容操作相关类抽象雏形
 */
public class TransPojo extends AbstractTransPojo {

	private byte[] body;

	public TransPojo() {
		super();

	}

	public TransPojo(int transFlag) {
		super(transFlag);
	}

	public TransPojo(int transFlag, byte[] body) {
		super(transFlag);
		this.body = body;
	}

	@Override
	public byte[] bodyToBytes() throws Exception {
		return body;
	}

	@Override
	public <T> T bytesToBody(byte[] bytes) {
		this.body = bytes;
		return (T) this;
	}

	public byte[] getBody() {
		return body;
	}

}
