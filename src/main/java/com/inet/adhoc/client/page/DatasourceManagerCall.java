package com.inet.adhoc.client.page;

import com.inet.adhoc.base.model.DatasourceVO;

import java.awt.Window;

/**
 * Config can have a DatasourceManagerCall to open a datasource manager with the current datasource selected in the
 * DatasourcePage
 */
public interface DatasourceManagerCall {
	/**
	 * 
	 * @param w Window owner
	 * @param selectedDatasource datsource to be shown as selected in the datasource manager
	 */
	public void callDatasourceManager( Window w, DatasourceVO selectedDatasource );

}
