/*
 * Shows README usage against a running server given as args[0]: it points OSSFileUtil at that
 * address, uploads a Base64-encoded text and a stream with type txt under prefix demo, then sends
 * a business request to args[0]/gateway with appKey args[1] and appSecret args[2], printing each
 * result. Fewer than three arguments throw ArrayIndexOutOfBoundsException.
 */
package yc.ycsdk;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import yc.ycsdk.encrypt.DefaultYcTechoClient;
import yc.ycsdk.encrypt.YcTechoTradeRequest;
import yc.ycsdk.oss.OSSFileUtil;

/** README 示例，对着运行中的替身。参数：地址 appKey appSecret */
public class Example {
	public static void main(String[] args) {
		new OSSFileUtil(args[0], "accessKeyId", "accessKeySecret", "example");
		String base64 = Base64.getEncoder().encodeToString("hello base64".getBytes(StandardCharsets.UTF_8));
		System.out.println("base64: " + OSSFileUtil.uploadBase642OSS(base64, "txt", "demo"));
		ByteArrayInputStream stream = new ByteArrayInputStream("hello stream".getBytes(StandardCharsets.UTF_8));
		System.out.println("stream: " + OSSFileUtil.uploadStream2OSS(stream, "txt", "demo"));
		YcTechoTradeRequest req = new YcTechoTradeRequest();
		req.setBizContent("{\"orderNo\":\"1001\"}");
		System.out.println("pageExecute: " + new DefaultYcTechoClient(args[0] + "/gateway", args[1], args[2]).pageExecute(req));
	}
}
