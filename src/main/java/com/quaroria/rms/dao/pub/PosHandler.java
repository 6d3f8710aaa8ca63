/*
 * Binds each new handler to the handle obtained from PosDS.DB.
 */
package com.quaroria.rms.dao.pub;

import com.quaroria.rms.ds.PosDS;

public class PosHandler extends DaoHandler {

	/**
	 * Construct a PosHandler.
	 */
	public PosHandler() {
		super();
		setHandle(PosDS.DB.getHandle());
	}

}
