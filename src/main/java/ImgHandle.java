/*
 * Local file helpers driven by JSON request strings: reading an image as Base64, writing a Base64
 * data URL back to disk, deleting one file, a folder's files or a folder, listing names, checking
 * existence and appending timestamped browser log lines. Every public method parses its argument
 * with JSONObject outside its try block, so malformed JSON throws, while file errors mostly come
 * back as fixed status strings. The log helpers append CRLF-terminated lines to files in the
 * working directory: webLog to webLog.log and wLog to javaDebug4.log.
 */
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class ImgHandle {
	//读取本地文件图片，转换为Base64字符串
	/**
	* @param filepath:filepath-->本地图片路径
	* @return base64编码字符串
	*/
	public String imgLoad(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		String filepath = ((json.get("filepath") == null) ? "" : json.get("filepath").toString());
		
		
		  InputStream in = null;
		  byte[] data = null;
		  //读取图片字节数组
		  try 
		  {
		  in = new FileInputStream(filepath);//待处理的图片
		  // The bytes are later encoded with the MIME encoder, whose output breaks lines every 76
		  // characters.
		  data = new byte[in.available()];
		  in.read(data);
		  in.close();
		  } 
		  catch (IOException e) 
		  {
		  e.printStackTrace();
		  return "";
		  }
		  //对字节数组Base64编码
		  Base64.Encoder encoder = Base64.getMimeEncoder();
		  //返回Base64编码过的字节数组字符串
		  return encoder.encodeToString(data);
	}
	
	//接收前台传来的图片字节码字符串，转换为图片保存在本地
	/**
	* @param filepath:filepath-->保存图片本地路径，包括保存图片的文件夹名称以及图片名称.jpg ; imgSrc-->图片字节码
	* @return 成功或错误提示
	*/
	public String imgDown(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		try{
			String filepath = ((json.get("filepath") == null) ? "" : json.get("filepath").toString());
			// imgSrc is expected as a data URL such as "data:image/jpeg;base64,..." and only the
			// part after the first comma is kept; without a comma the index throws and "img down
			// false!" is returned.
			String imgStr = ((json.get("imgSrc") == null) ? null : json.get("imgSrc").toString().split(",")[1]);
			System.out.print("已经收到了把字节码转化为图片的方法");
			if(imgStr == null) //图像数据为空
				return "imgStr null!";
			// The MIME decoder skips characters outside the Base64 alphabet, so line breaks like
			// those imgLoad produces decode cleanly.
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] b = decoder.decode(imgStr); //Base64解码
			for(int i = 0; i < b.length; ++i)  
			{  
			if(b[i] < 0)  
			{//调整异常数据
			b[i] += 256; 
			}  
			}
			// An existing file at filepath is overwritten; a missing parent folder makes this
			// throw.
			OutputStream out = new FileOutputStream(filepath); //新生成的图片
			out.write(b);  
			out.flush();
			out.close(); 
			return "img down success!";
		}catch(Exception e){
			return "img down false!";
		}	
	}
	//删除本地文件图片
	/**
	* @param filepath:删除图片的路径，包括要删除的文件夹名称以及图片名称.jpg
	* @return
	*/
	public String imgDelete(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		try{
			String filepath = ((json.get("filepath") == null) ? "" : json.get("filepath").toString());
			File file = new File(filepath);
			// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除   
			 if (file.exists() && file.isFile()) {   
		            // The delete result is not checked, so success is reported even when nothing
		            // existed or removal failed.
		            file.delete();
		        }  
			 return "img delete success!";
		}catch(Exception e){
			return "img delete false!";
		}
		
	}
	
	//删除整个文件夹中所有图片
	public String deleteAllImg(String requestMsg){

		JSONObject json = JSONObject.parseObject(requestMsg);
		
		try{
			String dir = ((json.get("dir") == null) ? "" : json.get("dir").toString());
			// unDeleteNames is a plain string searched with indexOf, so any substring match
			// protects a file: with "a1.jpg|b.jpg", both "a1.jpg" and "1.jpg" are kept.
			String unDeleteNames = ((json.get("unDeleteNames") == null) ? "" : json.get("unDeleteNames").toString());
			
			// 如果dir不以文件分隔符结尾，自动添加文件分隔符   
	        if (!dir.endsWith(File.separator))   
	            dir = dir + File.separator;   
	        File dirFile = new File(dir);   
	        // 如果dir对应的文件不存在，或者不是一个目录，则退出   
	        if (!dirFile.exists() || !dirFile.isDirectory()) {   
	            return "dir is not exist!";   
	        }   
	        // 删除文件夹下的所有文件（不在unDeleteNames中的）   
	        File[] files = dirFile.listFiles();   
	        // Subfolders are skipped; the first exception stops the loop, and files already
	        // removed stay deleted, while a false return from delete is ignored.
	        for (int i = 0; i < files.length; i++) { 
	        	try{
	        		//删除子文件  
		            File file  = new File(files[i].getAbsolutePath());
		            if (file.exists() && file.isFile() && unDeleteNames.indexOf(file.getName()) == -1) {  
		                    file.delete();  
		            }
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		return "img delete fail!";
	        	}
	            
	        } 
		        
	        return "success";
		}catch(Exception e){
			e.printStackTrace();
			return "img delete fail!";
			
		}
		
	}

	
	//删除整个文件夹
	public String deleteDirectory(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		
		try{
			String dir = ((json.get("dir") == null) ? "" : json.get("dir").toString());
			
			
			// 如果dir不以文件分隔符结尾，自动添加文件分隔符   
	        if (!dir.endsWith(File.separator))   
	            dir = dir + File.separator;   
	        File dirFile = new File(dir);   
	        // 如果dir对应的文件不存在，或者不是一个目录，则退出   
	        if (!dirFile.exists() || !dirFile.isDirectory()) {   
	            return "dir is not exist!";   
	        }   
	        
	        // 删除文件夹下的所有文件   
	        File[] files = dirFile.listFiles();   
	        // Only plain files are removed, so a folder holding subfolders stays non-empty and the
	        // final directory delete returns "img delete fail!".
	        for (int i = 0; i < files.length; i++) { 
	        	try{
	        		//删除子文件  
		            File file  = new File(files[i].getAbsolutePath());
		            if (file.exists() && file.isFile()) {  
		                    file.delete();  
		            }
	        	}catch(Exception e){
	        		e.printStackTrace();
	        		return "img delete fail!";
	        	}
	               
	        } 
	        //删除目录
	        return dirFile.delete() ? "success" : "img delete fail!";
		}catch(Exception e){
			e.printStackTrace();
			return "img delete fail!";
			
		}
	}
	
	
	//获取本地路径下的全部的文件名(图片)
	/**
	* @param filepath,要列出文件的目录路径
	* @return 以|分隔的文件名
	*/
	public String getFileName(String requestMsg){
	
		JSONObject json = JSONObject.parseObject(requestMsg);
		String filepath = ((json.get("filepath") == null) ? "" : json.get("filepath").toString());
		String str = "";
		try{		
			//定义一个类对象f
			File f = new File(filepath);
			// When filepath names a file, listFiles gives null, the loop throws, and the
			// still-empty str is returned after the catch.
			if(!f.exists()){	
				return "";
			}
			//定义一个数组fa存储其下的文件
			File fa[] = f.listFiles();
			//用for循环遍历每个文件
			for(int i=0;i<fa.length;i++){
				File fs = fa[i];
				//将文件名存入str并用|区隔
				if(i == fa.length-1){
					// The last name gets no trailing separator, e.g. a.jpg and b.jpg give
					// "a.jpg|b.jpg"; order follows listFiles, which is not sorted, and folder
					// names are included.
					str += fs.getName();					
				}else{
					str += fs.getName() + "|" ;
				}
			}
			return str;
		}catch(Exception e){
			e.getMessage();
		}
		
		return str;
	}
	
	//判断文件是否存在
	/**
	* @param fileName,要判断的文件全路径，@之后的部分忽略
	* @return
	*/
	public String fileIsExists(String requestMsg){
	
		JSONObject json = JSONObject.parseObject(requestMsg);
		String filepath = ((json.get("fileName") == null) ? "" : json.get("fileName").toString());
		
		// Everything from the first "@" is dropped: "D:/img/a.jpg@2" checks "D:/img/a.jpg".
		filepath = filepath.split("@",-1)[0];
		String str = "";
		try{		
			//定义一个类对象f
			File f = new File(filepath);
			if(f == null || !f.exists()){	
				return "false";
			}	
			// Directories count as existing too.
			return "true";
		}catch(Exception e){
			e.getMessage();
		}
		
		return str;
	}
	
	public String logDebug(String requestMsg){
		JSONObject json = JSONObject.parseObject(requestMsg);
		String log = ((json.get("log") == null) ? "" : json.get("log").toString());
		String retStr = "true";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		// Each logged line starts with local time in yyyy-MM-dd HH:mm:ss form and a space; an
		// empty log writes nothing and still returns "true".
		String date = format.format(new Date()) + " ";
		if(log != null && !"".equals(log))
			retStr = webLog(date + log);
		return retStr;
	}
	
	public static String webLog(String log) {
		File f1 = new File("webLog.log");
		try {
			FileWriter fw1 = new FileWriter(f1,true);
			fw1.write(log+"\r\n");
			fw1.flush();
			fw1.close();
			// Returns "true" or "false" so the caller learns whether the append succeeded.
			return "true";
		} catch (IOException e) {
		}
		return "false";
	}
	
	public static void wLog(String log) {
		File f1 = new File("javaDebug4.log");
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
