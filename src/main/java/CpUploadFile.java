/*
 * Takes a JSON request naming a directory, uploads every file found there in one call, and returns
 * the upload result joined with per-file details. Each file's base name (the text before ".jpg")
 * is matched against the CERT_NM of entries in the request's cutMsg array. The matches build the
 * vchType list sent with the upload and later enrich each returned file record. Any exception is
 * logged through wLog and then yields an empty string.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.entity.FileList;
import com.almevia.plugin.tygm.entity.UploadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.impl.DownloadClientImpl;
import com.almevia.plugin.tygm.impl.UploadCientImpl;
import com.almevia.plugin.tygm.interfase.CallBakI;
import com.almevia.plugin.tygm.interfase.DownloadClientI;
import com.almevia.plugin.tygm.interfase.UploadCientI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CpUploadFile {
	UploadCientI uploadCientI = new UploadCientImpl();
	DownloadClientI downloadClientI = new DownloadClientImpl();
	CallBakI callBakI = new CallBackImpl();

	public String upload(String requestMsg) {
		JSONArray array = new JSONArray();
		JSONArray arrayHandle = new JSONArray();
		String arr = "";
		
		try {
			JSONObject json = JSONObject.parseObject(requestMsg);
			String param = json.get("param") == null ? "" : json.get("param").toString();
			JSONObject params = JSONObject.parseObject(param);
			String path = (json.get("path") == null) ? "" : json.get("path").toString();
			// Backslashes become slashes first, then doubled slashes collapse in one pass, e.g.
			// "D:\img\\batch" becomes "D:/img//batch" and then "D:/img/batch".
			path = path.replaceAll("\\\\", "/");
			path = path.replaceAll("//", "/");
			
			List upload = new ArrayList();
			File file = new File(path);
			// listFiles gives null when the path is not a readable directory; the loop below then
			// throws and upload returns an empty string.
			File[] files = file.listFiles();

			int flag;
			JSONArray vchTypeArray = new JSONArray();
			for (File jpgFile:files) {
				flag = 0;
				upload.add(jpgFile.getAbsolutePath());
				
				// Only a lowercase ".jpg" is cut off: "ID01.jpg" gives "ID01", while "ID01.png"
				// stays whole and so matches a CERT_NM only if that holds the full name.
				String name = jpgFile.getName().split("\\.jpg")[0];
				// One TP_ID is appended for every cutMsg entry whose CERT_NM equals the name, and
				// "0" when none does; a missing cutMsg array or a null CERT_NM throws.
				for(int j=0;j<json.getJSONArray("cutMsg").size();j++){
					JSONObject cutMsg = json.getJSONArray("cutMsg").getJSONObject(j);
					
					if (cutMsg.getString("CERT_NM").equals(name)) {
						vchTypeArray.add(cutMsg.getString("TP_ID"));
						flag = 1;
					}
				}
				if (flag == 0) {
					vchTypeArray.add("0");
				}
			}
			params.put("vchType", vchTypeArray);
			wLog("上传信息：" + params);
			UploadFileResp resp = uploadCientI.uploadFile(params.toString(), upload, callBakI);

			List<FileList> fileLists = resp.getOpeResp();
			String result = resp.getOpeResult();
			for(FileList fileList : fileLists){
				JSONObject retJson = new JSONObject();
				JSONObject retJsonHandle = new JSONObject();
				
				retJson.put("fileId", fileList.getFileId());
				retJson.put("fileName", fileList.getFileName().split("\\.jpg")[0]);
				retJson.put("pageIndex", fileList.getPageIndex());
				retJsonHandle.putAll(retJson);
				
				int flag1 = 0;
				String name = fileList.getFileName().split("\\.jpg")[0];
				// When several cutMsg entries match, later puts overwrite earlier ones, so the
				// last match supplies the fields.
				for(int i=0;i<json.getJSONArray("cutMsg").size();i++){
					JSONObject cutMsg = json.getJSONArray("cutMsg").getJSONObject(i);
					
					if (cutMsg.getString("CERT_NM").equals(name)) {
						retJsonHandle.put("TP_ID", cutMsg.getString("TP_ID"));
						retJsonHandle.put("CERT_SEQ", cutMsg.getString("CERT_SEQ"));
						retJsonHandle.put("A4_FG", cutMsg.getString("A4_FG"));
						retJsonHandle.put("IDENT_FG", cutMsg.getString("IDENT_FG"));
						retJsonHandle.put("CAP_FG", cutMsg.getString("CAP_FG"));
						flag1 = 1;
					}
				}
				
				if (flag1 == 0) {
					retJsonHandle.put("TP_ID", "0");
					retJsonHandle.put("CERT_SEQ", "");
					retJsonHandle.put("A4_FG", "");
					retJsonHandle.put("IDENT_FG", "0");
					retJsonHandle.put("CAP_FG", "");
				}

				array.add(retJson);
				arrayHandle.add(retJsonHandle);
				wLog("明细：" + array);
				
			}
			arr = result + "|" + array.toString() + "|" + arrayHandle.toString();
			// 格式：opeResult|[{fileId,fileName,pageIndex}]|[{fileId,fileName,pageIndex,TP_ID,CERT_SEQ,A4_FG,IDENT_FG,CAP_FG}]
			
		}catch(Exception e){
			
			wLog(e.getMessage());
		
		}
		return arr;
	}

	/**
	 * Appends to javaDebug1.log in the working directory, opening and closing the file on every
	 * call; write errors are only printed.
	 */
	public static void wLog(String log) {
		File f1 = new File("javaDebug1.log");
		try {
			FileWriter fw1 = new FileWriter(f1,true);
			fw1.write(log+"\r\n");
			fw1.flush();
			fw1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
