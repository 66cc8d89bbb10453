/*
 * A Callable that OSSFileUtil.uploadImgs2Oss runs on the shared pool for one multipart file part.
 * It builds the same dated key as the single-threaded path and uploads the part's stream through
 * uploadFile2OSS. It then returns the JSON entry with file_uri, id and oldName.
 */
package yc.ycsdk.oss;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.fileupload.FileItem;

import yc.ycsdk.comm.StringUtil;

class UploadThread implements Callable<JSONObject>{
	private FileItem fitem;
	private String prodType;
	private String date;
	public UploadThread(FileItem fitem,String prodType,String date){
		this.fitem = fitem;
		this.prodType = prodType;
		this.date =date;
	}
	@Override
	public JSONObject call() throws Exception {
		String filename = fitem.getName();
		//获取后缀名
		int dot = filename.lastIndexOf(".");
		String extname = dot < 0 ? "" : filename.substring(dot);
		String newname = String.valueOf(new Date().getTime()) + StringUtil.getRandomStr(6);
		//拼装新的URL
		String newUrl = prodType+"/"+date.substring(0,4)+"/"+date.substring(4,6)+"/"+date.substring(6,8)+"/"+ newname + extname;
		// An exception from getInputStream ends the task and surfaces at the caller's Future.get,
		// which records the upload as failed.
		OSSFileUtil.uploadFile2OSS(fitem.getInputStream(),newUrl,filename);
		JSONObject fe = new JSONObject();
		fe.put("file_uri", newUrl);
		fe.put("id", newname);
		fe.put("oldName", filename);
		return fe;
	}


}
