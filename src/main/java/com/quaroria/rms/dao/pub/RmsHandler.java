/*
 * Binds each new handler, and its subclasses, to RmsDS.DB's handle.
 */
package com.quaroria.rms.dao.pub;

import com.quaroria.rms.ds.RmsDS;

public class RmsHandler extends DaoHandler {

	/**
	 * Construct a RmsHandler.
	 */
	public RmsHandler() {
		super();
		setHandle(RmsDS.DB.getHandle());
	}

}
