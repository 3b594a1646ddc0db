/*
 * Receives market tag arrays, and adds an onError overload that also passes the request involved.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ifx.controller.BaseRequest;

public interface TagsListListener extends BaseListener {

	public void updateTagsList(ApiMarketTagDTO[] pTags);
	
	public void onError(Throwable pE, BaseRequest mBaseRequest);

}
