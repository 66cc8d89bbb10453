/*
 * Plain holder of a request's business content text and a needEncrypt flag that stays false until
 * set.
 */
package yc.ycsdk.encrypt;

/**
 * 请求参数
 */
public class YcTechoTradeRequest {
	private String bizContent;
	private boolean needEncrypt = false;/**参数值是否先urlEnCode编码再签名*/

	public String getBizContent() {
		return bizContent;
	}
	public void setBizContent(String bizContent) {
		this.bizContent = bizContent;
	}
	public boolean isNeedEncrypt() {
		return needEncrypt;
	}
	public void setNeedEncrypt(boolean needEncrypt) {
		this.needEncrypt = needEncrypt;
	}
}
