/*
 * Builds signed requests to a remote server and verifies the signatures of incoming ones, using an
 * app key and secret known to both sides. pageExecute signs the request, wraps the fields in a
 * JSON body and posts it with StringUtil.Http. signCheck recomputes the same signature and
 * compares it with the sign given at construction. Both paths go through the private sign method,
 * so the fields it covers must match on each side.
 */
package yc.ycsdk.encrypt;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TreeMap;

import yc.ycsdk.comm.DateStyle;
import yc.ycsdk.comm.DateUtil;
import yc.ycsdk.comm.StringUtil;

public class DefaultYcTechoClient implements YcTechoClient{
	
	private String serverUrl;
	private String appKey;
	private String appSecrect;
	private String signType = "MD5";/**签名类型*/
	private String sign;
	private String timeSpan;		//yyyyMMddHHmmss
	private String protocol = "httpPost";
	/**
	 * Used for outgoing calls: timeSpan is set to the current time and sign stays null.
	 */
	public DefaultYcTechoClient(String serverUrl,String appKey,String appSecrect){
		this.serverUrl = serverUrl;
		this.appKey = appKey;
		this.appSecrect = appSecrect;
		this.timeSpan = DateUtil.DateToString(new Date(), DateStyle.YYYYMMDDHHMMSS);
	}
	/**
	 * Used for checking a received request: timeSpan and sign come from the caller and are what
	 * signCheck tests.
	 */
	public DefaultYcTechoClient(String serverUrl,String appKey,String appSecrect,String timeSpan,String sign){
		this.serverUrl = serverUrl;
		this.appKey = appKey;
		this.appSecrect = appSecrect;
		this.timeSpan = timeSpan;
		this.sign = sign;
	}
	@Override
	public String pageExecute(YcTechoTradeRequest req) {
		
		try {
			// This local shadows the sign field; only signCheck reads the field.
			String sign = sign(req);
			JSONObject json = new JSONObject();
			json.put("protocol", protocol);
			
			json.put("signType", signType);
			json.put("appKey", appKey);
			json.put("param", req.getBizContent());
			json.put("timeSpan", timeSpan);
			json.put("sign", sign);
			return StringUtil.Http(serverUrl, json.toJSONString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Reached only when URL encoding fails, and the caller then gets "{}".
		return new JSONObject().toJSONString() ;
	}
	/**
	 * 按参数名排序后拼接密钥，计算MD5签名
	 */
	private String sign(YcTechoTradeRequest req) throws UnsupportedEncodingException {
		//对参数值进行urlEnCode编码
		TreeMap<String,String> map = new TreeMap<String,String>();
		// TreeMap sorts its keys, so map.toString() is always "{appKey=..., bizContent=...,
		// protocol=..., serverUrl=..., signType=..., timeSpan=...}" whatever the put order, and
		// the secret is appended before hashing.
		map.put("serverUrl", req.isNeedEncrypt() ? URLEncoder.encode(this.serverUrl, "utf-8") : this.serverUrl);
		map.put("appKey", req.isNeedEncrypt() ? URLEncoder.encode(this.appKey, "utf-8") : this.appKey);
		// An empty bizContent drops that key from the signed string entirely.
		if(!StringUtil.isEmpty(req.getBizContent())){
			map.put("bizContent",req.isNeedEncrypt() ? URLEncoder.encode(req.getBizContent(), "utf-8") : req.getBizContent());
		}
		map.put("timeSpan", req.isNeedEncrypt() ? URLEncoder.encode(this.timeSpan, "utf-8") : this.timeSpan);
		map.put("protocol", req.isNeedEncrypt() ? URLEncoder.encode(this.protocol, "utf-8") : this.protocol);
		map.put("signType", req.isNeedEncrypt() ? URLEncoder.encode(this.signType, "utf-8") : this.signType);
		return StringUtil.MD5(map.toString() + appSecrect);
	}
	/**
	 * 签名验证
	 */
	@Override
	public boolean signCheck(YcTechoTradeRequest req) {
		try {
			// If StringUtil.TimeIsInOrNot rejects the stored timeSpan, the check fails before any
			// hashing.
			boolean canSign = StringUtil.TimeIsInOrNot(timeSpan, new Date());
			if(!canSign){
				return false;
			}
			String sign = sign(req);
			// If no sign was stored, the field is null and equalsIgnoreCase returns false.
			if(sign.equalsIgnoreCase(this.sign)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
