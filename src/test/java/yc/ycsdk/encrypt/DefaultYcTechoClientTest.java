/*
 * Tests DefaultYcTechoClient in two ways. signCheck runs against a sign computed here by the rule,
 * with the content, age and format of the inputs varied. pageExecute runs against a StandIn
 * server, started once per class on a free loopback port, which checks the posted request with the
 * same key and secret and answers JSON.
 */
package yc.ycsdk.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import yc.ycsdk.stubs.StandIn;

public class DefaultYcTechoClientTest {
	/**
	 * URL only enters the signed text; the signCheck tests never connect to it.
	 */
	private static final String URL = "http://yc.test/api", KEY = "key1", SECRET = "secret1";
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.start(0, Files.createTempDirectory("oss").toString(), KEY, SECRET);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** 按规则签名：排序后的参数表文本接密钥，取MD5 */
	private static String sign(String timeSpan, String bizContent, boolean encode) throws Exception {
		// TreeMap sorts the keys, and its toString followed by SECRET is what gets hashed, e.g.
		// {appKey=key1, protocol=httpPost, serverUrl=..., signType=MD5, timeSpan=...}secret1 when
		// bizContent is empty.
		TreeMap<String, String> map = new TreeMap<String, String>();
		String[][] params = {{"serverUrl", URL}, {"appKey", KEY}, {"bizContent", bizContent}, {"timeSpan", timeSpan}, {"protocol", "httpPost"}, {"signType", "MD5"}};
		for (String[] p : params) {
			if (p[1] != null && !p[1].isEmpty()) {
				// With encode, each value is URL-encoded first, e.g. a b/c becomes a+b%2Fc.
				map.put(p[0], encode ? URLEncoder.encode(p[1], "utf-8") : p[1]);
			}
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest((map + SECRET).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, md5));
	}

	private static boolean check(String timeSpan, String signedBiz, String sentBiz, boolean encode) throws Exception {
		YcTechoTradeRequest req = new YcTechoTradeRequest();
		req.setBizContent(sentBiz);
		req.setNeedEncrypt(encode);
		// Signing signedBiz but sending sentBiz lets a test model content that changed after
		// signing.
		return new DefaultYcTechoClient(URL, KEY, SECRET, timeSpan, sign(timeSpan, signedBiz, encode)).signCheck(req);
	}

	@Test
	public void signCheckAcceptsOnlyAnUnchangedRecentSign() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String now = f.format(new Date());
		assertTrue(check(now, "{\"id\":1}", "{\"id\":1}", false));
		assertFalse(check(now, "{\"id\":1}", "{\"id\":2}", false));
		// A timeSpan eleven minutes old must fail.
		assertFalse(check(f.format(new Date(System.currentTimeMillis() - 11 * 60 * 1000)), "{\"id\":1}", "{\"id\":1}", false));
		// A timeSpan that does not parse must give false rather than throw.
		assertFalse(check("not a time", "{\"id\":1}", "{\"id\":1}", false));
		// Empty content is dropped from the signed map and must still pass.
		assertTrue(check(now, "", "", false));
		assertTrue(check(now, "{\"name\":\"a b/c\"}", "{\"name\":\"a b/c\"}", true));
	}

	@Test
	public void pageExecuteIsCheckedByTheServer() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
		YcTechoTradeRequest req = new YcTechoTradeRequest();
		req.setBizContent("{\"orderNo\":\"42\"}");
		// StandIn checks against a serverUrl rebuilt from the Host header and request path, which
		// here equals url.
		JSONObject answer = JSONObject.parseObject(new DefaultYcTechoClient(url, KEY, SECRET).pageExecute(req));
		assertTrue(answer.getBooleanValue("signCheck"));
		assertEquals("{\"orderNo\":\"42\"}", answer.getString("param"));
		// StandIn holds SECRET, so a client signing with another secret must be refused.
		answer = JSONObject.parseObject(new DefaultYcTechoClient(url, KEY, "other").pageExecute(req));
		assertFalse(answer.getBooleanValue("signCheck"));
	}
}
