/*
 * Declares a single client call that turns a pick-up request into its response, reporting failure
 * through the plugin exception.
 */
package almevia.psbc.teamsun.networkio.interfase;

import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

public interface DownloadClientI {

    /**
     * 
     * downloadFile:提取文件.<br/>
     * 
     */
    public abstract PickUpFileResp downloadFile(PickUpFileRequ obj)
            throws AlmeviaPsbcPluginException;
}
