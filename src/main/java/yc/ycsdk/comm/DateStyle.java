/*
 * Holds SimpleDateFormat patterns; its single constant gives second-precision yyyyMMddHHmmss text.
 */
package yc.ycsdk.comm;

/**
 * 日期格式
 */
public enum DateStyle {
	YYYYMMDDHHMMSS("yyyyMMddHHmmss");

	private String value;
	DateStyle(String value){
		this.value = value;
	}
	public String getValue() {
		return value;
	}
}
