/*
 * Holds one shared JsonConfig for each of four settings files, all built when the class first
 * loads.
 */
package com.quaroria.rms.config;

/**
 * The JSON settings in the working folder.
 */
public class Config {

	public static final JsonConfig RMS = new JsonConfig("rms.config");

	public static final JsonConfig RES = new JsonConfig("res.config");

	public static final JsonConfig API = new JsonConfig("api.config");

	public static final JsonConfig SERVER = new JsonConfig("server.config");

	private Config() {
	}
}
