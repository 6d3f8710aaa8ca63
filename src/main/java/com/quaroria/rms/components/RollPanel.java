/*
 * Cycles through an array of images, drawing one per paint and stretching it to fill the panel.
 * Each paint first checks that icons and a non-zero time are set, throwing RtException otherwise.
 * When there is more than one icon, it starts a Swing Timer that repaints every time milliseconds.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.exception.RtException;

import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.Timer;

public class RollPanel extends RmsPanel {

	private ImageIcon[] icons; // 放要显示的图片数组
	private int index = 0; // 图片当前显示序号
	private javax.swing.Timer timer;
	private int time;

	public void setIcons(ImageIcon[] icons) {
		this.icons = icons;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public void paint(Graphics g) {
		init();
		super.paint(g);
		if (icons.length == 0) {
			return;
		}
		// The image advances on every paint, not just on timer ticks: with 3 icons and index 4,
		// icon 1 is drawn and index becomes 5.
		g.drawImage(icons[index % icons.length].getImage(), 0, 0, getWidth(),
				getHeight(), this);
		index++;
	}

	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
	}

	@Override
	public void removeNotify() {
		// Stops the timer when the panel leaves its window; the next paint starts a new one.
		super.removeNotify();
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	private void init() {
		if (icons == null) {
			throw new RtException("Icons is null.Please set icons.");
		}
		if (time == 0) {
			throw new RtException("Time is null.Please set time.");
		}
		if (timer == null && icons.length > 1) {
			timer = new javax.swing.Timer(time, new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					RollPanel.super.repaint();
				}

			});
			timer.start();
		}
	}

}
