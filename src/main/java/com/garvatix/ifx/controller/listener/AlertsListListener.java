/*
 * Callbacks for alert changes: a delete outcome flag, one alert by object or by id, or a full
 * array.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.AlertDTO;

public interface AlertsListListener extends BaseListener {

	public void onDeleteAlert(boolean isDeleteOk);
	
	public void updateAlert(AlertDTO mAlertDTO);
	
	public void updateAlert(Integer mAlertID);

	public void updateAlerts(AlertDTO[] mAlerts);

}
