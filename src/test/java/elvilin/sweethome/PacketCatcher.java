/*
 * Installs, once per JVM, a factory for DatagramSocket implementations, so sockets made afterwards
 * record each sent datagram in SENT rather than sending it. install can run before every test:
 * each call empties SENT, but the factory is set only on the first call. Receiving or peeking
 * through such a socket fails with an IOException.
 */
package elvilin.sweethome;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catches every UDP datagram this JVM would send, so that no wake-on-LAN packet leaves the
 * machine; the packets are kept for the tests.
 */
public class PacketCatcher {
	/**
	 * Shared by sending threads and tests; send and install both lock on PacketCatcher.class.
	 */
	public static final List<DatagramPacket> SENT = new ArrayList<>();
	private static boolean mbInstalled = false;

	public static synchronized void install() throws IOException {
		// The list is cleared before the guard, so each test starts empty even though the factory
		// stays in place.
		SENT.clear();
		if (mbInstalled)
			return;
		// The JDK lets the factory be set only once per JVM, and a second call throws.
		mbInstalled = true;
		DatagramSocket.setDatagramSocketImplFactory(() -> new DatagramSocketImpl() {
			@Override protected void create() {}
			@Override protected void bind(int lport, InetAddress laddr) {}
			@Override protected void send(DatagramPacket p) {
				synchronized (PacketCatcher.class) {
					// Only the packet's own range is copied, because the sender may reuse its
					// buffer: offset 4 and length 102 keep bytes 4 to 105.
					SENT.add(new DatagramPacket(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()),
						p.getLength(), p.getAddress(), p.getPort()));
				}
			}
			// Receive-side calls fail at once, so no read waits for a packet that will never come.
			@Override protected int peek(InetAddress i) throws IOException { throw new IOException("caught"); }
			@Override protected int peekData(DatagramPacket p) throws IOException { throw new IOException("caught"); }
			@Override protected void receive(DatagramPacket p) throws IOException { throw new IOException("caught"); }
			@Override protected void setTTL(byte ttl) {}
			@Override protected byte getTTL() { return 0; }
			@Override protected void setTimeToLive(int ttl) {}
			@Override protected int getTimeToLive() { return 0; }
			@Override protected void join(InetAddress inetaddr) {}
			@Override protected void leave(InetAddress inetaddr) {}
			@Override protected void joinGroup(SocketAddress a, NetworkInterface n) {}
			@Override protected void leaveGroup(SocketAddress a, NetworkInterface n) {}
			@Override protected void close() {}
			@Override public void setOption(int optID, Object value) {}
			@Override public Object getOption(int optID) { return null; }
		});
	}
}
