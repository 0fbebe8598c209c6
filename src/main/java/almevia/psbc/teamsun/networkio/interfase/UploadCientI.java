/*
 * Declares one client call that takes an upload request and returns its response, failing with the
 * plugin exception.
 */
package almevia.psbc.teamsun.networkio.interfase;

import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.bean.UploadFileResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

public interface UploadCientI {
    public abstract UploadFileResp uploadTheFileOfZIP(UploadFileRequ obj)
            throws AlmeviaPsbcPluginException;
}
