/*
 * Static helpers: a JSON POST that returns the answer text, null and empty checks, lowercase hex
 * MD5, a ten-minute check on a yyyyMMddHHmmss timestamp, and random alphanumeric strings drawn
 * from one shared Random.
 */
package yc.ycsdk.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class StringUtil {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new Random();

	/**
	 * POST 提交JSON，返回应答内容；连接失败返回空串
	 */
	public static String Http(String url, String body){
		// A null body, an unreachable host or a status of 400 or more (getInputStream then throws)
		// is printed and gives the empty string, the same value an empty answer gives.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = conn.getInputStream();
			String answer = IOUtils.toString(in, StandardCharsets.UTF_8);
			in.close();
			return answer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isEmpty(String str){
		return str == null || "".equals(str);
	}

	public static String nvl(String str){
		return str == null ? "" : str;
	}

	/**
	 * 32位小写MD5
	 */
	public static String MD5(String str){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number non-negative and %032x restores leading zeros, so a digest
			// starting with byte 0x0f still gives 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * timeSpan(yyyyMMddHHmmss) 是否在 date 前后十分钟内
	 */
	public static boolean TimeIsInOrNot(String timeSpan, Date date) throws ParseException{
		// Parses leniently in the default time zone, needing only a leading match; text that
		// cannot be parsed throws ParseException.
		Date time = new SimpleDateFormat(DateStyle.YYYYMMDDHHMMSS.getValue()).parse(timeSpan);
		// Inclusive both ways: against 12:00:00, both 11:50:00 and 12:10:00 differ by 600000 ms
		// and pass, while 11:49:59 fails.
		return Math.abs(time.getTime() - date.getTime()) <= 10 * 60 * 1000L;
	}

	/**
	 * n位随机字母和数字
	 */
	public static String getRandomStr(int n){
		StringBuilder sb = new StringBuilder();
		// An n of zero or less gives an empty string.
		for (int i = 0; i < n; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
