/*
 * Tests OSSFileUtil uploads against a StandIn server that keeps each PUT body in a temporary
 * folder, so the stored bytes can be read back. OSSFileUtil is configured statically through its
 * constructor, so the failure test points it at a dead port and restores it afterwards.
 * checkUpload checks the result map, the key layout prodType/yyyy/MM/dd/id plus extension, and the
 * content.
 */
package yc.ycsdk.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import yc.ycsdk.stubs.StandIn;

/** 所有上传测试共用一个替身 */
public class OSSFileUtilTest {
	private static Path store;
	private static HttpServer server;
	private static String endpoint;

	@BeforeClass
	public static void start() throws Exception {
		store = Files.createTempDirectory("oss");
		server = StandIn.start(0, store.toString(), "key", "secret");
		endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
		// The object is dropped; the static upload calls use the endpoint and bucket it
		// configures.
		new OSSFileUtil(endpoint, "id", "idSecret", "bucket");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static byte[] stored(String fileUri) throws Exception {
		// StandIn names each file after the PUT path, which starts with the bucket.
		return Files.readAllBytes(store.resolve("bucket/" + fileUri));
	}

	/** 三个文件（一个无后缀）、一个文本域、一个空文件域 */
	private static MockHttpServletRequest multipart() {
		// The arguments are field name, extra disposition text and content; each part ends in CRLF
		// before the next boundary.
		String part = "--xyz\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
		// The note part has no filename and f3 has an empty one, so only f1, f2 and f4 are
		// expected back, in that order.
		String body = String.format(part, "f1", "; filename=\"a.png\"", "first")
				+ String.format(part, "note", "", "text")
				+ String.format(part, "f2", "; filename=\"b.txt\"", "second")
				+ String.format(part, "f3", "; filename=\"\"", "")
				+ String.format(part, "f4", "; filename=\"readme\"", "third") + "--xyz--\r\n";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=xyz");
		req.setContent(body.getBytes(StandardCharsets.UTF_8));
		return req;
	}

	private static void checkUpload(Map<String, String> map, String prodType) throws Exception {
		assertEquals("success", map.get("resultNode"));
		JSONArray fes = JSON.parseArray(map.get("fes"));
		assertEquals(3, fes.size());
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		String[][] files = {{"a.png", ".png", "first"}, {"b.txt", ".txt", "second"}, {"readme", "", "third"}};
		for (int i = 0; i < 3; i++) {
			JSONObject fe = fes.getJSONObject(i);
			assertEquals(files[i][0], fe.getString("oldName"));
			// For readme, which has no extension, the expected key is prodType/day/id with nothing
			// after the id.
			assertEquals(prodType + "/" + day + "/" + fe.getString("id") + files[i][1], fe.getString("file_uri"));
			assertArrayEquals(files[i][2].getBytes(StandardCharsets.UTF_8), stored(fe.getString("file_uri")));
		}
	}

	@Test
	public void uploadImg2OssStoresEachFile() throws Exception {
		checkUpload(OSSFileUtil.uploadImg2Oss(multipart(), "goods"), "goods");
		// An empty prodType is expected to fall back to ycfq.
		checkUpload(OSSFileUtil.uploadImg2Oss(multipart(), ""), "ycfq");
	}

	@Test
	public void uploadImgs2OssStoresEachFileThroughThePool() throws Exception {
		// A null prodType is expected to fall back to ycfq as well.
		checkUpload(OSSFileUtil.uploadImgs2Oss(multipart(), null), "ycfq");
	}

	@Test
	public void uploadImgs2OssReportsAFailedUpload() throws Exception {
		// Binding and then closing a socket yields a port nobody listens on, so every connection
		// is refused.
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		new OSSFileUtil("http://127.0.0.1:" + port, "id", "idSecret", "bucket");
		try {
			assertEquals("上传失败", OSSFileUtil.uploadImgs2Oss(multipart(), "goods").get("resultNode"));
		} finally {
			// Restores the shared endpoint even on failure, since test order is not fixed.
			new OSSFileUtil(endpoint, "id", "idSecret", "bucket");
		}
	}

	@Test
	public void uploadBase642OssStoresTheDecodedBytes() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps, e.g. i=20 gives 140, which is stored as -116, so bytes above 127 are
			// covered.
			data[i] = (byte) (i * 7);
		}
		// The MIME encoder breaks the 136 characters after 76 with CRLF, which the upload must
		// accept; the empty type and null prodType are expected to give .jpg under ycfq.
		Map<String, String> map = OSSFileUtil.uploadBase642OSS(Base64.getMimeEncoder().encodeToString(data), "", null);
		assertEquals("success", map.get("resultNode"));
		// Here fes is a single JSON object, not an array.
		String uri = JSON.parseObject(map.get("fes")).getString("file_uri");
		assertTrue(uri, uri.startsWith("ycfq/") && uri.endsWith(".jpg"));
		assertArrayEquals(data, stored(uri));
		// Text that is not Base64 is expected to give an empty map.
		assertTrue(OSSFileUtil.uploadBase642OSS("not base64!", "png", "goods").isEmpty());
	}

	@Test
	public void uploadFile2OssReturnsTheETag() throws Exception {
		byte[] data = "<p>page</p>".getBytes(StandardCharsets.UTF_8);
		String etag = OSSFileUtil.uploadFile2OSS(new ByteArrayInputStream(data), "doc/page.html", "page.html");
		// StandIn sends the MD5 in quotes; the returned ETag is expected without them.
		assertEquals("13042C92F147D59FACDE444FEEACB8CD", etag);
		// The given key is used as is, with no prefix or date.
		assertArrayEquals(data, stored("doc/page.html"));
	}

	@Test
	public void getcontentTypeByExtension() {
		// Matching ignores case, docx maps to the Word type, and an unknown extension falls back
		// to image/jpeg.
		assertEquals("image/png", OSSFileUtil.getcontentType("PNG"));
		assertEquals("image/gif", OSSFileUtil.getcontentType("gif"));
		assertEquals("application/msword", OSSFileUtil.getcontentType("docx"));
		assertEquals("text/xml", OSSFileUtil.getcontentType("xml"));
		assertEquals("image/jpeg", OSSFileUtil.getcontentType("zip"));
	}
}
