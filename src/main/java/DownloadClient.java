/*
 * Downloads all images for a file ID into a local path and returns the service's opeResult, or
 * "failed" on any exception.
 */
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.impl.DownloadClientImpl;
import com.almevia.plugin.tygm.interfase.DownloadClientI;

public class DownloadClient {
	
	/**
	 * Returns a String, so it is called directly rather than as a program entry point; s needs at
	 * least two elements, path then file ID.
	 */
	public  static String main(String[] s) throws AlmeviaPluginException{
		System.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~DownloadClient::main");
			return new DownloadClient().downLoadFile(s[0],s[1]);
	}
	
	
	public String downLoadFile(String path,String fileId) {
		
		DownloadClientI downloadClient =new DownloadClientImpl();
		CallBackImpl call = new CallBackImpl();
		try{
			// The library call takes the file ID first and the path last.
			String result = downloadClient.downloadAllTheImage(fileId, call,path).getOpeResult();
	
			System.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~" +result);
			 return result;
		}catch(AlmeviaPluginException e){
			System.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~" +"downLoadFile");
			e.printStackTrace();
			return "failed";
		}catch(Exception e){
			System.err.println("~~~~~~~~~~~~~~~~~~~~~~~~~" +"downLoadFile"+e.toString());
			e.printStackTrace();
			return "failed";
		}
}

}
