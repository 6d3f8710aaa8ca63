/*
 * A single enum constant holds the DBI and one open Handle for the log database, both created the
 * first time DB is used.
 */
package com.quaroria.rms.ds;

import com.quaroria.rms.utils.Log;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

public enum LogDS {
	DB;

	private DBI dbi;
	private Handle handle;

	private LogDS() {
		try {
			Class.forName( "org.sqlite.JDBC" );
		}
		catch( ClassNotFoundException ex ) {
			Log.error( ex );
		}
		this.dbi = new DBIHandler( "log" );
		this.handle = dbi.open();
	}

	public DBI getDBI() {
		return dbi;
	}

	public Handle getHandle() {
		return handle;
	}
}
