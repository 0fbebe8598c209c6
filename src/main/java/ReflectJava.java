/*
 * Dispatches a JSON request to a named bridge class: only names in BRIDGE_CLASSES are loaded, and
 * a new instance is made through the public no-argument constructor. The public method named by
 * "method" that takes one String then receives the whole original request. Any failure is printed
 * and yields an empty string.
 */
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ReflectJava {
	//浏览器可调用的桥接类
	private static final List<String> BRIDGE_CLASSES = Arrays.asList("UploadFile", "CpUploadFile", "CutResultSelect", "ImgHandle");
	//通用反射机制类
	public String reflectCall(String param){
		String retStr = "";
		System.err.println("ReflectJava: " + param);
		try{
			JSONObject json = JSONObject.parseObject(param);
			String className = json.get("className") == null ? "" : json.get("className").toString();
			if (!BRIDGE_CLASSES.contains(className)) {
				return retStr;
			}
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();  // 通过无参构造器创建实例
			String methodValue  = json.get("method")  == null ? "" : json.get("method").toString();
			Method method = cls.getMethod(methodValue, String.class);
			// A method returning a non-String throws and gives ""; a void one such as wLog yields
			// null.
			retStr = (String) method.invoke(obj, param);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return retStr;
	}
	public static String main (String[] args){
		ReflectJava rj = new ReflectJava();
		return rj.reflectCall(args[0]);
	}
}
