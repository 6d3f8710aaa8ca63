/*
 * Builds a JDBI instance whose every connection opens a SQLite file named after the given database
 * name plus ".db", resolved against the working directory, printing that absolute path first.
 */
package com.quaroria.rms.ds;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.tweak.ConnectionFactory;

public class DBIHandler extends DBI {
	/**
	 * 定制JDBI的connection工厂
	 * @param dbName 连接的数据库名称
	 */
	public DBIHandler( final String dbName ) {
		super( new ConnectionFactory() {
			@Override
			public Connection openConnection() throws SQLException {
				File f = new File( dbName + ".db" );
				System.out.println( "db file path : " + f.getAbsolutePath() );
				return DriverManager.getConnection( "jdbc:sqlite:" + f.getAbsolutePath() );
			}
		} );
	}
}
