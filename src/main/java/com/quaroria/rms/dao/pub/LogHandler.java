/*
 * Binds each new handler to the handle obtained from LogDS.DB.
 */
package com.quaroria.rms.dao.pub;

import com.quaroria.rms.ds.LogDS;

public class LogHandler extends DaoHandler {

	/**
	 * Construct a LogHandler.
	 */
	public LogHandler() {
		super();
		setHandle(LogDS.DB.getHandle());
	}

}
