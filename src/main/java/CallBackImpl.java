import ImageCut.tygm.interfase.CutCallBakI;

import com.almevia.plugin.tygm.interfase.CallBakI;

/**
 * 回调接口实现类
 */
public class CallBackImpl implements CallBakI,CutCallBakI{
	/**
	 *进度回调方法
	 *@param statu上传状态
	 *@param rate上传进度
	 **/

	@Override
	public void upadte(String statu, float rate) {
		
	}

}
