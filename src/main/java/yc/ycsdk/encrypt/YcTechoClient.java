/*
 * Contract for sending a signed request and verifying a request's signature.
 */
package yc.ycsdk.encrypt;

public interface YcTechoClient {
	/**
	 * http 请求
	 */
	public String pageExecute(YcTechoTradeRequest req);
	/**
	 * 签名验证
	 */
	public boolean signCheck(YcTechoTradeRequest req);
}
