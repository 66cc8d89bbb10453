/*
 * Uploads files to an object storage bucket under date-based keys and reports what was stored.
 * Servlet multipart requests are parsed with the handler from mkSFU. Each file part gets a new key
 * of the form prodType/yyyy/MM/dd/<millis><6 random chars><ext>, and uploadFile2OSS puts the
 * stream with metadata derived from the extension. uploadImgs2Oss does the same work in parallel
 * through UploadThread tasks, while uploadStream2OSS and uploadBase642OSS store a single stream or
 * Base64 string. The client and bucket are static and shared, so an instance must be constructed
 * before any static upload method is called.
 */
package yc.ycsdk.oss;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nutz.json.Json;

import java.util.Base64;

import yc.ycsdk.comm.StringUtil;
import yc.ycsdk.comm.ThreadPoolUtil;

public class OSSFileUtil {
	
	static Log log = LogFactory.getLog(OSSFileUtil.class);
	
	private static String bucketName; // 文件上传的空间名称


	/**
	 * Shared by all instances and threads; it is replaced only when the constructor sees different
	 * settings.
	 */
	private static OSSClient ossClient;
	
	private static String clientConf; // 客户端所用的 endpoint 与密钥
	
	public OSSFileUtil(String endpoint,String accessKeyId,String accessKeySecret,String bucketName ){
		OSSFileUtil.bucketName = bucketName;
		// The newline-joined settings act as a key for reusing the existing client, so
		// constructing again with the same values keeps it.
		String conf = endpoint+"\n"+accessKeyId+"\n"+accessKeySecret;
		if(ossClient == null || !conf.equals(clientConf)){
			ossClient = new OSSClient(endpoint+"/",
					accessKeyId, accessKeySecret);
			clientConf = conf;
		}
	}
	/**创建 上传文件处理器*/
	public static ServletFileUpload mkSFU(String date){
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts larger than 5 * 1024 = 5120 bytes are written to the dated repository directory
		// instead of being held in memory.
		factory.setSizeThreshold(5 * 1024);
		String zjuri = "/fileUpload/upload/"+date+"/";
		File nfile = new File(zjuri);
		if(!nfile.isDirectory()){
			nfile.mkdirs();
		}
		factory.setRepository(nfile);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// The limit is 20 * 1024 * 1000 = 20,480,000 bytes, both per file and per whole request.
		// Larger input makes parseRequest throw, which the callers turn into a failure result.
		upload.setFileSizeMax(20*1024*1000);
		upload.setSizeMax(20*1024*1000);
		upload.setHeaderEncoding("UTF-8");
		return upload;
	}
	/**
	 * 上传文件处理，上传到OSS
	 * @param req
	 * @return
	 */
	public static Map<String,String> uploadImg2Oss(HttpServletRequest req,String prodType){
		
		Map<String, String> map = new HashMap<String,String>();
		//文件信息，存放文件处理后的url集合
		List<JSONObject> fes = new ArrayList<JSONObject>();
		try {
			String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
			// A null or empty prodType falls back to "ycfq" as the key prefix.
			if("".equals(StringUtil.nvl(prodType))){
				prodType = "ycfq";
			}
			ServletFileUpload upload = mkSFU(date);
			List<FileItem> items = upload.parseRequest(req);
			Iterator<FileItem> itr = items.iterator();
			while (itr.hasNext()) {
				FileItem fitem = itr.next();
				// 检查是否为普通域(text)
				if (!fitem.isFormField()) {
					String filename = fitem.getName();

					long size = fitem.getSize();
					// 判断域名是否为空，和是否有文件
					if (filename != null && !filename.equals("") && size != 0 ) {
						
						//获取后缀名
						int dot = filename.lastIndexOf(".");
						// The extension keeps its dot: "photo.PNG" gives ".PNG", and a name
						// without a dot gives "".
						String extname = dot < 0 ? "" : filename.substring(dot);
						// For example, date 20170823 with prodType ycfq yields
						// ycfq/2017/08/23/<millis><6 random chars>.PNG.
						String newname = String.valueOf(new Date().getTime()) + StringUtil.getRandomStr(6);
						//拼装新的URL
						String newUrl = prodType+"/"+date.substring(0,4)+"/"+date.substring(4,6)+"/"+date.substring(6,8)+"/"+ newname + extname;
						// The returned ETag is not used; the entry records the key, the generated
						// id and the client's file name.
						uploadFile2OSS(fitem.getInputStream(),newUrl,filename);
						
						JSONObject fe = new JSONObject();
						fe.put("file_uri", newUrl);
						fe.put("id", newname);
						fe.put("oldName", filename);
						fes.add(fe);
					}

				}

			}
			// "fes" holds a JSON array with one object per stored file, in request order. On any
			// exception it is absent and resultNode carries the failure text.
			map.put("fes", Json.toJson(fes));
			map.put("resultNode", "success");
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			map.put("resultNode", "上传失败");
		}
		
		return map;

	}
	/**
	 * 采用多线程进行图片处理
	 * @param req
	 * @return
	 */
	public static Map<String,String> uploadImgs2Oss(HttpServletRequest req,String prodType){
		
		Map<String, String> map = new HashMap<String,String>();
		//文件信息，存放文件处理后的url集合
		List<JSONObject> fes = new ArrayList<JSONObject>();
		try {
			String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
			if("".equals(StringUtil.nvl(prodType))){
				prodType = "ycfq";
			}
			//线程池处理
			List<Future<JSONObject>> list = new ArrayList<Future<JSONObject>>();
			ServletFileUpload upload = mkSFU(date);
			List<FileItem> items = upload.parseRequest(req);
			Iterator<FileItem> itr = items.iterator();
			while (itr.hasNext()) {
				FileItem fitem = itr.next();
				// 检查是否为普通域(text)
				if (!fitem.isFormField()) {
					String filename = fitem.getName();

					long size = fitem.getSize();
					// 判断域名是否为空，和是否有文件
					if (filename != null && !filename.equals("") && size != 0 ) {
						// Each file part becomes a task on the shared pool, and the futures are
						// kept in submission order.
						Future<JSONObject> res = ThreadPoolUtil.sub(new UploadThread(fitem, prodType,date));
						list.add(res);
					}

				}

			}
			for (Future<JSONObject> fu : list) {
				try {
					// The waits run one after another, each up to 5 seconds, so the total wait
					// grows with the file count. A timed-out or failed task is cancelled and left
					// out of fes.
					fes.add(fu.get(5, TimeUnit.SECONDS));
				} catch (Exception e) {
					log.error("uploadImg2OssPool-->"+"文件上传超时");
					fu.cancel(true);
					map.put("resultNode", "上传失败");
				}
			}
			
			map.put("fes", Json.toJson(fes));
			// putIfAbsent keeps a failure set by any task rather than overwriting it with success.
			map.putIfAbsent("resultNode", "success");
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			map.put("resultNode", "上传失败");
			log.error("uploadImg2OssPool-->"+e);
		}
		
		return map;

	}

	
	/**
	 * 上传文件公共部分，提交到OSS
	 * @param instream 流数据
	 * @param fileUri 文件存储URI
	 * @param fileName 文件名
	 * @return
	 */
	public static String uploadFile2OSS(InputStream instream ,String fileUri,String fileName){
		String ret = "";
		try {
			ObjectMetadata objectMetadata = new ObjectMetadata();
			// The length is whatever available() reports at this point; for a ByteArrayInputStream
			// that is all remaining bytes.
			objectMetadata.setContentLength(instream.available());
			objectMetadata.setCacheControl("no-cache");
			objectMetadata.setHeader("Pragma", "no-cache");
			// The text after the last dot picks the type. With no dot, the whole key is passed and
			// the default image/jpeg applies.
			String contentType = getcontentType(fileUri.substring(fileUri.lastIndexOf(".") + 1));
			objectMetadata.setContentType(contentType);
			// HTML and XML objects are served as downloads; everything else, images included, is
			// shown inline.
			String disposition = isMarkupType(contentType) ? "attachment" : "inline";
			objectMetadata.setContentDisposition(disposition + ";filename=" + fileName);
			// 上传文件
			PutObjectResult putResult = ossClient.putObject(bucketName, fileUri, instream, objectMetadata);
			ret = putResult.getETag();
		} catch (IOException e) {
			e.printStackTrace();
			log.error("uploadFile2OSS-->"+e);
		}finally {
			// The stream is closed here whether or not the upload succeeded, so callers must not
			// reuse it.
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Holds the ETag on success, or "" if an IOException was caught.
		return ret;
	}
	/**
	 * 处理图片流，然后上传到oss文件服务器
	 * @param instream
	 * @param extname
	 * @param prodType
	 * @return
	 */
	public static Map<String,String> uploadStream2OSS(InputStream instream,String extname,String prodType){
		Map<String,String> map = new HashMap<String,String>();
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// extname is expected without a dot; null or empty becomes "jpg".
		if("".equals(StringUtil.nvl(extname))){
			extname = "jpg";
		}
		if("".equals(StringUtil.nvl(prodType))){
			prodType = "ycfq";
		}
		// No client file name exists here, so this generated name also serves as id and oldName.
		String newname = String.valueOf(new Date().getTime()) + StringUtil.getRandomStr(6)+"."+extname;
		//拼装新的URL
		String newUrl = prodType+"/"+date.substring(0,4)+"/"+date.substring(4,6)+"/"+date.substring(6,8)+"/"+ newname ;
		try {
			uploadFile2OSS(instream,newUrl,newname);
			JSONObject fe = new JSONObject();
			fe.put("file_uri", newUrl);
			fe.put("id", newname);
			fe.put("oldName", newname);
			// Unlike in the multipart methods, "fes" here is a single JSON object, not an array.
			map.put("fes", Json.toJson(fe));
			map.put("resultNode", "success");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("uploadStream2OSS-->"+e);
		}
		return map;
	}
	public static Map<String,String> uploadBase642OSS(String data,String extname,String prodType){
		try {
			// The MIME decoder skips line separators, so wrapped Base64 text is accepted.
			// Malformed input throws IllegalArgumentException, and an empty map is returned.
			byte[] buffer = Base64.getMimeDecoder().decode(data);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
			return uploadStream2OSS(inputStream,extname,prodType);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return new HashMap<String,String>();
	}
	/**
	 * 判断是否为浏览器会解析执行的标记类型
	 */
	private static boolean isMarkupType(String contentType) {
		// Only these two types count as markup.
		return "text/html".equals(contentType) || "text/xml".equals(contentType);
	}
	/**
	 * 通过文件的后缀名判断文件的格式
	 * @param filenameExtension
	 * @return
	 */
	public static String getcontentType(String filenameExtension) {
		// Matching ignores case. doc/docx and ppt/pptx each share one type, and any unlisted
		// extension, including an empty one, falls through to image/jpeg.
		if (filenameExtension.equalsIgnoreCase("jpeg")||filenameExtension.equalsIgnoreCase("jpg")) {
			return "image/jpeg";
		}
		if (filenameExtension.equalsIgnoreCase("png")) {
			return "image/png";
		}
		if (filenameExtension.equalsIgnoreCase("bmp")) {
			return "image/bmp";
		}
		if (filenameExtension.equalsIgnoreCase("gif")) {
			return "image/gif";
		}
		if (filenameExtension.equalsIgnoreCase("html")) {
			return "text/html";
		}
		if (filenameExtension.equalsIgnoreCase("txt")) {
			return "text/plain";
		}
		if (filenameExtension.equalsIgnoreCase("vsd")) {
			return "application/vnd.visio";
		}
		if (filenameExtension.equalsIgnoreCase("pptx") || filenameExtension.equalsIgnoreCase("ppt")) {
			return "application/vnd.ms-powerpoint";
		}
		if (filenameExtension.equalsIgnoreCase("docx") || filenameExtension.equalsIgnoreCase("doc")) {
			return "application/msword";
		}
		if (filenameExtension.equalsIgnoreCase("xml")) {
			return "text/xml";
		}
		return "image/jpeg";
	}
	
	/**
	 * Manual round trip: reads a local image, Base64-encodes it with the MIME encoder, decodes it
	 * again and uploads the bytes under a fixed key.
	 */
	public static void main(String args[]){

		byte[] data = null;
		try {
			InputStream  inputStream= new FileInputStream(new File("C:\\Users\\Administrator\\Desktop\\75bOOOPICd3_1024.jpg"));
			// available() is taken as the whole file size, and a single read fills the buffer.
			data = new byte[inputStream.available()];
			inputStream.read(data);
			inputStream.close();
			String base64 = Base64.getMimeEncoder().encodeToString(data);
			System.out.println(base64);
			byte[] buffer = Base64.getMimeDecoder().decode(base64);
			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
			uploadFile2OSS(in,"other/20170823/aaa2.jpg","中午.jpg");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		

	}
	
	

}
