/*
 * Runs an in-memory key-value store over TCP or UDP, picked by the first program argument ("ts" or
 * "us"), with the port as the second argument. Each request is a space-separated line whose first
 * word selects put, get, del or store. Both transports pass it to the synchronized process method,
 * which changes the shared static map through Operations. TCP serves each connection on its own
 * thread, line by line. UDP handles one datagram at a time and replies to port 1235 at the
 * sender's address.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class Server {
	public static HashMap<String, String> data = new HashMap<>();// 键值对存储数据
	private static Operations operation = new Operations();

	public static void main(String[] args) throws Exception {
		// Any other first argument makes main return without opening a socket.
		if ("ts".equals(args[0])) {
			int port = Integer.valueOf(args[1]);
			try (ServerSocket server = new ServerSocket(port)) {
				Socket client = null;
				boolean listen = true;
				System.out.println("server is on，waiting for client to send data......");
				while (listen) {// 循环监听等待客户端的连接
					client = server.accept();// 调用accept方法，表示等待客户端连接
					// The constructor starts its own thread, so the loop goes straight back to
					// accept.
					new ServerThread(client);// 使用新的线程接处理客户端数据
				}
			}
		} else if ("us".equals(args[0])) {
			int port = Integer.valueOf(args[1]);
			String str_send = "";
			byte[] buf = new byte[1024];
			try (DatagramSocket ds = new DatagramSocket(port)) {// 定义服务器的端口

				DatagramPacket dp_receive = new DatagramPacket(buf, 1024);// 定义客户端发送的数据报
				System.out.println("server is on, waiting for client to send data......");
				boolean flag = true;
				while (flag) {
					ds.receive(dp_receive);
					String str_receive = new String(dp_receive.getData(), 0, dp_receive.getLength());// 服务器端接收来自客户端的数据
					String[] para = str_receive.split(" ");
					str_send = process(para);
					// For store, the reply is split on commas and each pair goes out as its own
					// datagram. For example, "key:a-value:1,key:b-value:2," gives two datagrams,
					// because split drops the trailing empty piece. An empty map still sends one
					// empty datagram.
					if (para[0].equals("store")) {
						String[] send = str_send.split(",");
						for (String s : send) {
							byte[] bytes = s.getBytes();
							DatagramPacket dp_send = new DatagramPacket(bytes,
								bytes.length,dp_receive.getAddress(), 1235);// 创建发送类的数据报
							ds.send(dp_send);// 服务器端向客户端发送数据
						}
					} else {
						byte[] bytes = str_send.getBytes();
						DatagramPacket dp_send = new DatagramPacket(bytes,
								bytes.length,dp_receive.getAddress(), 1235);// 创建发送类的数据报
						ds.send(dp_send);// 服务器端向客户端发送数据
					}
					// receive shrinks the packet length to the size of the last datagram, so it is
					// reset here to let a longer next datagram be read in full.
					dp_receive.setLength(1024);
				}
			}
		}
	}

	/** 处理请求 **/
	public static synchronized String process(String[] para) {
		// Being static synchronized, calls from every TCP thread and the UDP loop run one at a
		// time on the shared HashMap.
		String res = "";
		if (null != para[0]) {
			switch (para[0]) {
			case "put":
				// Words after the value are ignored, so "put a 1 2" stores a -> 1 and values
				// cannot contain spaces.
				if (para.length < 3) {
					res = "wrong parameter!";
					break;
				}
				operation.insert(para[1], para[2]);
				res = "put key = " + para[1];
				break;
			case "get":
				if (para.length < 2) {
					res = "wrong parameter!";
					break;
				}
				// A missing key shows as "null" in the reply, because the null return is
				// concatenated into the string.
				res = "get key = " + para[1] + " get val = " + operation.get(para[1]);
				break;
			case "del":
				if (para.length < 2) {
					res = "wrong parameter!";
					break;
				}
				operation.delete(para[1]);
				res = "delete key = " + para[1];
				break;
			case "store":
				res = operation.store();
				break;
			default:
				res = "wrong parameter!";
				break;
			}
		}
		return res;
	}

	/** 内部类：线程类，处理多线程 **/
	private static class ServerThread implements Runnable {
		private Socket client = null;// 客户端对象

		public ServerThread(Socket client) {
			this.client = client;
			new Thread(this).start();
		}

		@Override
		public void run() {
			try {
				PrintStream out = new PrintStream(client.getOutputStream());// 获取客户端输出流，向客户端响应数据
				BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));// 存放客户端传输的数据
				boolean flag = true;
				while (flag) {
					String str = buf.readLine();
					// An empty line or end of stream ends the session after replying "No input".
					if (str == null || "".equals(str)) {
						out.println("No input");
						flag = false;
					} else {// 处理客户发送的请求
						String[] para = str.split(" ");
						out.println(Server.process(para));
					}
				}
				out.close();// 关闭服务器响应流
				client.close();// 关闭客户端套接字

			} catch (IOException e) {
				try {
					client.close();// 出错时也关闭客户端套接字
				} catch (IOException e1) {
				}
			}
		}
	}

	private static class Operations {
		/** Put key - value pair **/
		public void insert(String key, String val) {
			data.put(key, val);
		}

		/** Get item by key **/
		public String get(String key) {
			return data.get(key);
		}

		/** Delete the specific key in the map **/
		public void delete(String key) {
			data.remove(key);
		}

		/** Get all the key-value pairs **/
		public String store() {
			String res = "";
			for (String key : data.keySet()) {
				// A comma follows every pair, the last one included. The order follows HashMap
				// iteration and is not fixed.
				res += "key:" + key + "-value:" + data.get(key) + ",";
			}
			return res;
		}
	}
}
