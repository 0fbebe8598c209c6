/*
 * Opens client socket connections to one host and port through Apache MINA, building the connector
 * on the first connect. init wires the frame codec, the handler given to setHandler and an ordered
 * thread pool, so the handler and buffer or pool sizes must be set before that first connect. Each
 * connect attaches the request object, and optionally a wait flag, to the new session, where the
 * handler reads them; the reply comes back through session attributes, not through this class.
 * close tears down the connector and pool, and the next connect rebuilds them.
 */
package almevia.psbc.teamsun.networkio.socket.client.connector;

import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import almevia.psbc.teamsun.networkio.socket.client.coder.TransCoderFactory;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class AINioSocketConnector {
	private static final Logger logger = Logger
			.getLogger(AINioSocketConnector.class);
	/**
	 * Static, so this one lock guards lazy setup across every instance, not just this one.
	 */
	private static Object lock = new Object();
	private String ip;
	private int port;
	private int minReadBufferSize = 512;
	private int maxReadBufferSize = 2048;
	private int sendBufferSize = 2048;
	private int corePoolSize = 1;
	private int maxPoolSize = 1;
	private NioSocketConnector connector = null;
	private OrderedThreadPoolExecutor executor = null;
	private IoHandler handler = null;


	public AINioSocketConnector(String ip, int port) {
		super();
		this.ip = ip;
		this.port = port;
	}
	
	public void setMinReadBufferSize(int minReadBufferSize) {
		this.minReadBufferSize = minReadBufferSize;
	}
	public void setMaxReadBufferSize(int maxReadBufferSize) {
		this.maxReadBufferSize = maxReadBufferSize;
	}
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}
	private void init() {
		// One I/O processor thread serves every session of this connector.
		connector = new NioSocketConnector(1);
		connector.getSessionConfig().setMinReadBufferSize(
				minReadBufferSize);// 设置最小读缓冲区大小
		connector.getSessionConfig().setMaxReadBufferSize(
				maxReadBufferSize);// 设置最大读缓冲区大小
		connector.getSessionConfig().setSendBufferSize(sendBufferSize);
		// 设置自定义协议解析编码和解码器
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new TransCoderFactory()));
		// 注册自定义的handler
		connector.setHandler(handler);

		// Added after the codec, so handler callbacks run on the pool with decoded objects,
		// ordered per session. The filter does not shut down a pool it is given: close() does.
		executor = new OrderedThreadPoolExecutor(corePoolSize, maxPoolSize);
		connector.getFilterChain().addLast(
				"threadPool",// 使用线程池处理
				new ExecutorFilter(executor));
		connector.setConnectTimeoutMillis(30000);// 连接超时30秒

		// Sixty seconds without inbound data fires the handler's sessionIdle callback.
		connector.getSessionConfig().setReaderIdleTime(60);// 读超时1分钟

		// Runs after the earlier setSendBufferSize call, so this 10485760-byte value is the one
		// left in the session config.
		connector.getSessionConfig().setSendBufferSize(10485760);
	}


	public IoSession connect(final Object transData,
			final boolean wait_return) throws AlmeviaPsbcPluginException {
		synchronized (lock) {
			if (connector == null) {
				init();
			}
		}
		logger.info(new StringBuilder("开始建立连接,IP:").append(ip)
				.append(" 端口：").append(port).toString());

		IoSession ioSession=null;
		try {

			ConnectFuture connectFuture = connector.connect(
					new InetSocketAddress(ip, port),
					new IoSessionInitializer<ConnectFuture>() {

						@Override
						public void initializeSession(IoSession ioSession,
								ConnectFuture cf) {
							// Set before the session opens, so the handler can read the request
							// when it sends its first frame.
							ioSession.setAttribute("TransData", transData);
							if (wait_return)
								ioSession.setAttribute("WaitReturn", "TRUE");
						}
					});

			// Without waiting, null is returned at once and the connection completes in the
			// background; waiting covers only connection setup, not the reply, and a failed
			// connect throws from getSession into the catch below.
			if (wait_return) {
				connectFuture.awaitUninterruptibly();
				ioSession = connectFuture.getSession();
			}
	
		}catch (Exception e) {
			// Tears down the connector so the next connect starts from a fresh init.
			close();
			throw new AlmeviaPsbcPluginException("",new StringBuilder("建立连接,IP:")
					.append(ip).append("  端口:").append(port).append("  失败！ ").toString());
		}

		return ioSession;
	}

	/**
	 * Expects init to have run; afterwards connector is null, which makes the next connect rebuild
	 * both connector and pool.
	 */
	public void close() {
		connector.dispose(true);
		executor.shutdown();
		connector = null;
	}

}
