/*
 * Declares the content-operation client: contentOperate returns a response for a request, while
 * sentMessageContent sends one and returns nothing; both can raise the plugin exception.
 */
package almevia.psbc.teamsun.networkio.interfase;

import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.bean.ContentOperateResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

public interface ContentOperateClientI {

    public abstract ContentOperateResp contentOperate(ContentOperateRequ obj)
            throws AlmeviaPsbcPluginException ;

    public abstract void sentMessageContent(ContentOperateRequ coRequ)
            throws AlmeviaPsbcPluginException ;

}
