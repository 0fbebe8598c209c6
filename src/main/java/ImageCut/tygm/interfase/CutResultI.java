/*
 * Contract for querying a batch's cut result: param is the busi JSON, and the reply is the
 * server's content-operate response.
 */
package ImageCut.tygm.interfase;

import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.psbc.teamsun.bean.ContentOperateResp;

/**
 * 切片结果查询接口：param为busi（batchId）
 */
public interface CutResultI {

    ContentOperateResp selectCutResult(String param, CutCallBakI cutCallBakI) throws AlmeviaPluginException;
}
