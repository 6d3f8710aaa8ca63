package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

/**
 * <p>
 * 汉语转拼音的类
 * </p>
 * 
 * 
 */
public class Pinyin {

	/**
	 * <p>
	 * 不允许被实例化
	 * </p>
	 */
	private Pinyin() {
		throw new RtException("constructor is not permitted.");
	}

	/**
	 * <p>
	 * 获取字符串中汉字的拼音首字母（目前未实现，始终返回null）
	 * </p>
	 * 
	 * @param chinese
	 * @return
	 */
	public static String getFirstLetters(String chinese) {
		// This always returns null, so callers must handle a null result.
		return null;
	}
}
