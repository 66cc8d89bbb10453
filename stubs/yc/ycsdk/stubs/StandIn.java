/*
 * Stand-in, for tests and tries only: on one loopback port it plays the Aliyun OSS store
 * (PUT /<bucket>/<key> keeps the body at <folder>/<bucket>/<key>, answers the MD5 as ETag)
 * and the server behind serverUrl (a POST is checked with the SDK's own signCheck).
 */
package yc.ycsdk.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import yc.ycsdk.encrypt.DefaultYcTechoClient;
import yc.ycsdk.encrypt.YcTechoTradeRequest;

public class StandIn {
	/** args: port folder appKey appSecret */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", files in " + args[1]);
	}

	public static HttpServer start(int port, String folder, String appKey, String appSecret) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				byte[] body = IOUtils.toByteArray(ex.getRequestBody());
				// PUTs are stored with no check of signature or bucket, unlike Aliyun OSS, which
				// refuses a wrongly signed request.
				if ("PUT".equals(ex.getRequestMethod())) {
					Path file = Paths.get(folder, ex.getRequestURI().getPath());
					Files.createDirectories(file.getParent());
					Files.write(file, body);
					String etag = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
					ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
					send(ex, new byte[0]);
				} else {
					JSONObject env = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
					String serverUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
					YcTechoTradeRequest req = new YcTechoTradeRequest();
					req.setBizContent(env.getString("param"));
					boolean ok = new DefaultYcTechoClient(serverUrl, appKey, appSecret, env.getString("timeSpan"), env.getString("sign")).signCheck(req);
					JSONObject answer = new JSONObject();
					answer.put("signCheck", ok);
					answer.put("param", env.getString("param"));
					send(ex, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange ex, byte[] data) throws Exception {
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
