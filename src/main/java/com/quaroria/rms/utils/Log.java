/*
 * Writes error-level entries through SLF4J. Every overload ends in error(Object, Throwable,
 * String), which picks a logger named after the class of the given object, or after Log itself
 * when the object is null.
 */
package com.quaroria.rms.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 日志
 * </p>
 * 
 */
public class Log {

	public static void error(String msg) {
		error(null, msg);
	}

	public static void error(Throwable throwable) {
		error(null, throwable);
	}

	public static void error(Object o, String msg) {
		error(o, null, msg);
	}

	public static void error(Object o, Throwable throwable) {
		error(o, throwable, null);
	}

	public static void error(Object o, Throwable throwable, String msg) {
		Logger logger = getLogger(o);
		logger.error(msg, throwable);
	}

	/**
	 * <p>
	 * 获取日志管理器
	 * </p>
	 * 
	 * @param o
	 *            根据这个对象的类型返回对应的日志管理器
	 * @return
	 */
	public static Logger getLogger(Object o) {

		if (o != null) {
			return LoggerFactory.getLogger(o.getClass());
		}
		return LoggerFactory.getLogger(Log.class);
	}

}
