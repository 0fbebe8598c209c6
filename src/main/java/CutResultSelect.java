/*
 * Forwards a slice-result query to CutResultImpl and flattens its answer to "result|desc", e.g.
 * result 0 with desc "ok" gives "0|ok". Failures building the client or running the query are
 * logged to javaDebug2.log and return an empty string.
 */
import ImageCut.tygm.impl.CutResultImpl;

import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.psbc.teamsun.bean.ContentOperateResp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CutResultSelect {
	
	// 调用接口，对切片结果进行查询
	public String cutResultSelect(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		String param = ((json.get("param") == null) ? "" : json.get("param")
				.toString());
		
		wLog("获取到的切片查询请求数据:" + param);
		// areaCode and location are read outside any try block, so a missing key throws a
		// NullPointerException to the caller.
		String areaCode = json.get("areaCode").toString();
		String location =json.get("location").toString();
		String opeSys = "99710640000";
		CutResultImpl impl = null ;
		//获取切片回调接口
		CallBackImpl callBakI = new CallBackImpl();
		try {
		 impl = new CutResultImpl(location, areaCode,
				opeSys);
		 
		} catch (AlmeviaPluginException e1) {
			wLog("获取到的切片查询CutResultImpl结果异常"+e1.getMessage());
			e1.printStackTrace();
			// Without a client no query can run, so the method stops here.
			return "";
		}
		try {
			ContentOperateResp selectCutResult = impl.selectCutResult(param, callBakI);
			//获得返回结果
			int opeResult = selectCutResult.getResult();
			String cutDesc = selectCutResult.getDesc();
			return "" + opeResult + "|" + cutDesc;
		} catch (AlmeviaPluginException e) {
			wLog("获取到的切片查询结果异常"+e.getMessage());
			e.printStackTrace();
		}
		// Reached only when selectCutResult throws.
		return "";
	}
	
	public static void wLog(String log) {
		File f1 = new File("javaDebug2.log");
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
