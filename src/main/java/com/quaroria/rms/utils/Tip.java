/*
 * Shows info, warning and error notifications as RmsBallonTip balloons attached to a Swing
 * component. Calls without an owner fall back to the component stored by setDefaultOwner, so that
 * must be called first or tip throws RtException. Calls without a delay pass 3.
 */
package com.quaroria.rms.utils;

import com.quaroria.rms.components.RmsBallonTip;
import com.quaroria.rms.exception.RtException;

import javax.swing.JComponent;

/**
 * <p>
 * 提示类，用于显示“通知”
 * </p>
 * 
 * 
 */
public class Tip {

	/**
	 * Shared by every owner-less call. It stays null until setDefaultOwner runs, and passing null
	 * there clears it again.
	 */
	private static JComponent defaultOwner;

	/**
	 * <p>
	 * 不允许被实例化
	 * </p>
	 */
	private Tip() {
		throw new RtException("constructor is not permitted.");
	}

	public static void setDefaultOwner(JComponent owner) {
		defaultOwner = owner;
	}

	public static void info(String text) {
		info(null, text);
	}

	public static void info(JComponent owner, String text) {
		info(owner, text, 3);
	}

	public static void info(JComponent owner, String text, int delay) {
		tip(owner, text, delay, RmsBallonTip.TipType.INFO);
	}

	public static void warn(String text) {
		warn(null, text);
	}

	public static void warn(JComponent owner, String text) {
		warn(owner, text, 3);
	}

	public static void warn(JComponent owner, String text, int delay) {
		tip(owner, text, delay, RmsBallonTip.TipType.WARN);
	}

	public static void error(String text) {
		error(null, text);
	}

	public static void error(JComponent owner, String text) {
		error(owner, text, 3);
	}

	public static void error(JComponent owner, String text, int delay) {
		tip(owner, text, delay, RmsBallonTip.TipType.ERROR);
	}

	public static void tip(JComponent owner, String text, int delay, RmsBallonTip.TipType type) {
		if (owner == null) {
			if (defaultOwner == null) {
				throw new RtException("the default owner is required.");
			} else {
				owner = defaultOwner;
			}
		}
		// The tip is only constructed here; no reference to it is kept.
		new RmsBallonTip(owner, text, delay, type);
	}
}
