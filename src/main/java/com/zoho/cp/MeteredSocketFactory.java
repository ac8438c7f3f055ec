/*
 * Builds MeteredSockets for a JDBC driver that loads its socket factory by class name, and records
 * the most recent socket made on each thread in a ThreadLocal so that LogicalConnection can pick
 * it up with take() right after opening a connection. Every connecting createSocket overload goes
 * through connect(), which calls the no-argument createSocket(), so each socket this factory
 * returns has been recorded.
 */
package com.zoho.cp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import javax.net.SocketFactory;

// The socket factory that a JDBC driver is given by name: it makes MeteredSockets and keeps the last one of each thread for LogicalConnection.
public class MeteredSocketFactory extends SocketFactory {
	/**
	 * One slot per thread, holding the last socket made on that thread since the previous take();
	 * a newer socket replaces an older one.
	 */
	private static final ThreadLocal<MeteredSocket> CREATED = new ThreadLocal<MeteredSocket>();

	/**
	 * Returns null when no socket was made on this thread since the last take(), and clears the
	 * slot either way.
	 */
	static MeteredSocket take() {
		MeteredSocket socket = CREATED.get();
		CREATED.remove();
		return socket;
	}

	@Override
	public Socket createSocket() {
		MeteredSocket socket = new MeteredSocket();
		CREATED.set(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return connect(new InetSocketAddress(host, port), null);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return connect(new InetSocketAddress(host, port), null);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
	}

	/**
	 * When local is given, the socket is bound to it before connecting; connect() is called
	 * without a timeout, so it blocks as the platform's default connect does.
	 */
	private Socket connect(InetSocketAddress endpoint, InetSocketAddress local) throws IOException {
		Socket socket = createSocket();
		if (local != null) {
			socket.bind(local);
		}
		socket.connect(endpoint);
		return socket;
	}
}
