package com.quaroria.rms.utils;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;

/**
 * <p>
 * 文字转图片
 * </p>
 * 
 * 
 */
public abstract class TextImage {

	/**
	 * <p>
	 * 图片的宽度
	 * </p>
	 */
	public static final int width = 364;
	/**
	 * <p>
	 * 每行的高度
	 * </p>
	 */
	public static final int lineHeight = 30;
	/**
	 * <p>
	 * 临时图片的目录
	 * </p>
	 */
	public static final String directory = System.getProperty("user.dir") + System.getProperty("file.separator")
			+ "tmp_img";

	/**
	 * <p>
	 * 输入一个字符串文字内容，返回生成的图片路径
	 * </p>
	 * <p>
	 * 每隔\n会换行
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public static String createImage(String text) {
		// 生成的路径
		File file = new File(directory, "tmp." + RandomUtils.nextLong() + ".png");
		// If creating the directory fails, the error is only printed; the later write then fails
		// as well and throws, so no path of an unwritten image is returned.
		try {
			// 创建路径
			FileUtils.forceMkdirParent(file);
		} catch (IOException e) {
			// 打印报错信息
			e.printStackTrace();
		}
		// 创建图片
		createImage(text, file);
		// 返回路径的字符串形式
		return file.getPath();
	}

	/**
	 * <p>
	 * 直接传一个文件的绝对路径（不是目录路径），便可以将String的信息输入到图片中
	 * </p>
	 * 
	 * @param text
	 * @param filePath
	 */
	public static void createImage(String text, String filePath) {
		// 调用createImage(String text, File file)
		createImage(text, new File(filePath));
	}

	/**
	 * <p>
	 * 借助File文件名称，和对应的文件内容来生成图片
	 * </p>
	 * 
	 * @param text
	 * @param file
	 */
	public static void createImage(String text, File file) {
		// 文件内容按"\n"来生成数组
		String[] rows = text.split("\n");
		// 行数
		int rowNum = rows.length;
		// 确定高度
		int height = rowNum * lineHeight;
		// 开始设置图片的宽高
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// 图片对象。
		Graphics2D graphics = image.createGraphics();
		// 抗锯齿功能
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// 图片大小
		graphics.setClip(0, 0, width, height);
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, width, height);
		// The background is filled white first, because TYPE_INT_RGB starts out black and black
		// text would otherwise not show.
		graphics.setColor(Color.black);
		// 文字的字体、格式、大小
		graphics.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.PLAIN, 22));
		// The index starts at 1 because drawString takes the baseline y coordinate, so line i sits
		// at i*30 (line 1 at y=30) and the first line does not run above the top edge.
		for (int i = 1; i <= rowNum; i++) {
			String row = rows[i - 1];
			// 写信息到图片中
			graphics.drawString(row, 0, i * lineHeight);
		}
		// The graphics context is released before writing, since all drawing on the image is
		// complete at this point.
		graphics.dispose();
		try {
			// 创建路径
			FileUtils.forceMkdirParent(file);
			// 输出流
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			throw new RtException(e);
		}
	}
}
