/*
 * Tests a key-value server by starting it through its own main method in a background thread, once
 * in "ts" mode over TCP and once in "us" mode over UDP, then sending it text commands over
 * loopback. Each network test finds a free port by briefly binding port 0, then keeps trying until
 * the server responds. Server.data is static state shared by all tests. The last test calls
 * Server.process directly with malformed argument arrays.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.Test;

public class ServerTest {
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@Before
	public void clear() {
		// Server.data is static, so entries left by an earlier test would otherwise appear in the
		// "store" listings.
		Server.data.clear();
	}

	/** 在守护线程中按用户的方式启动服务器 **/
	private static void start(String mode, int port) {
		Thread t = new Thread(() -> {
			try {
				Server.main(new String[] { mode, String.valueOf(port) });
			} catch (Exception e) {
			}
		});
		// A daemon thread lets the JVM exit even though the server stays blocked waiting for
		// clients.
		t.setDaemon(true);
		t.start();
	}

	@Test(timeout = 20000)
	public void tcpJob() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port, which is released again before the server
		// binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start("ts", port);
		Socket client = null;
		while (client == null) {// 等待服务器开始监听
			try {
				client = new Socket(LOCAL, port);
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		try (Socket c = client) {
			// A missing reply then fails with a timeout exception instead of hanging until the 20
			// s test limit.
			c.setSoTimeout(5000);
			PrintStream out = new PrintStream(c.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			out.println("put a 1");
			assertEquals("put key = a", in.readLine());
			out.println("put b 2");
			assertEquals("put key = b", in.readLine());
			out.println("get a");
			assertEquals("get key = a get val = 1", in.readLine());
			out.println("del a");
			assertEquals("delete key = a", in.readLine());
			out.println("get a");
			assertEquals("get key = a get val = null", in.readLine());
			out.println("store");
			// Only b is left after deleting a, and over TCP the listing ends each entry with a
			// comma.
			assertEquals("key:b-value:2,", in.readLine());
			out.println("put c");
			assertEquals("wrong parameter!", in.readLine());
			out.println();
			assertEquals("No input", in.readLine());
			// After answering an empty line the server closes the connection, so readLine reaches
			// end of stream.
			assertNull(in.readLine());
		}
	}

	@Test(timeout = 20000)
	public void udpJob() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, LOCAL)) {
			port = free.getLocalPort();
		}
		start("us", port);
		try (DatagramSocket ds = new DatagramSocket(1235, LOCAL)) {// 服务器向端口1235回复
			ds.setSoTimeout(500);
			String reply = null;
			while (reply == null) {// 重发直到服务器开始接收
				try {
					reply = ask(ds, port, "put a 1");
				} catch (SocketTimeoutException e) {
				}
			}
			assertEquals("put key = a", reply);
			ds.setSoTimeout(5000);
			assertEquals("put key = b", ask(ds, port, "put b 2"));
			assertEquals("get key = b get val = 2", ask(ds, port, "get b"));
			// Over UDP each stored entry comes back as its own datagram, without commas, a first
			// and then b.
			assertEquals("key:a-value:1", ask(ds, port, "store"));
			assertEquals("key:b-value:2", receive(ds));
			assertEquals("wrong parameter!", ask(ds, port, "list"));
		}
	}

	private static String ask(DatagramSocket ds, int port, String command) throws IOException {
		byte[] bytes = command.getBytes();
		ds.send(new DatagramPacket(bytes, bytes.length, LOCAL, port));
		return receive(ds);
	}

	private static String receive(DatagramSocket ds) throws IOException {
		// Replies longer than 1024 bytes would be cut off at the buffer size.
		DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
		ds.receive(dp);
		return new String(dp.getData(), 0, dp.getLength());
	}

	@Test
	public void missingKeyOrUnknownCommand() {
		// Commands missing their key and unknown command names get the same error text as a short
		// put.
		assertEquals("wrong parameter!", Server.process(new String[] { "get" }));
		assertEquals("wrong parameter!", Server.process(new String[] { "del" }));
		assertEquals("wrong parameter!", Server.process(new String[] { "list", "a" }));
	}
}
