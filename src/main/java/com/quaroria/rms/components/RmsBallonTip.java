/*
 * Builds and shows a balloon tooltip attached to a Swing component. A bold font, an icon chosen by
 * tip type and a read-only wrapped text area sized to the message are laid out in white panels,
 * which a BalloonTip places above and to the left of the owner. The constructor both builds and
 * displays the tip, so creating an instance is enough to show it. The shorter constructors default
 * the delay to 3 seconds and the type to INFO, and translate does nothing.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import jiconfont.IconCode;
import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.ModernBalloonStyle;
import net.java.balloontip.utils.TimingUtils;

public class RmsBallonTip extends JComponent implements I18n {
	private static final long serialVersionUID = 1L;
	
    public static enum TipType { INFO, WARN, ERROR };
	
	private BalloonTip balloonTip;
	
	/**
	 * The label, text area, panels and balloon fill all use this colour, so the content blends
	 * into the balloon body.
	 */
	private Color backColor = Color.WHITE;
	private Color foreColor = Color.BLACK;
	/**
	 * Used only for the balloon outline in the style below.
	 */
	private Color edgeColor = Color.LIGHT_GRAY;
	
	private Font font;
	
	private RmsLabel  titleLabel;
	private RmsScrollPane scrollPane;
	private RmsTextArea textArea;

	private RmsPanel mainPanel;
	private RmsPanel titlePanel;
	private RmsPanel clientPanel;
	
	public RmsBallonTip(JComponent owner, String message) {
		this(owner, message, 3);
	}

	public RmsBallonTip(JComponent owner, String message, int delay) {
		this(owner, message, delay, TipType.INFO);
	}
	
	public RmsBallonTip(JComponent owner, String message, int delay,  TipType tipType) {
		
		String fontName = Constants.GUI_DEFAULT_FONT_NAME;
		int fontStyle = Font.BOLD;
		int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
		font = new Font(fontName, fontStyle, fontSize); 
		
		titleLabel = createTipTitleLabel(tipType);
		titleLabel.setFont(font);
		titleLabel.setForeground(foreColor);
		titleLabel.setBackground(backColor);

		// create tip's text area for the message
		textArea = createTipTextArea(message);
		textArea.setFont(font);
		textArea.setForeground(foreColor);
		textArea.setBackground(backColor);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		
		// textArea is shown within a scroll-pane
		scrollPane = new RmsScrollPane(textArea);
	    // A 10-pixel border drawn in the background colour pads the text without showing a visible
	    // frame.
	    Border border = new LineBorder(backColor, 10);
	    scrollPane.setBorder(border);
		
		// construct and fill tip's mainPanel
		mainPanel = new RmsPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setForeground(foreColor);
		mainPanel.setBackground(backColor);
		
		titlePanel = new RmsPanel();
		titlePanel.setLayout(new BorderLayout());
		titlePanel.setForeground(foreColor);
		titlePanel.setBackground(backColor);
		titlePanel.add(titleLabel, BorderLayout.NORTH);

		// The icon sits on the left and the message in the centre; the NORTH slot of the title
		// panel keeps the icon at the top when the text runs to several rows.
		mainPanel.add(titlePanel, BorderLayout.WEST);
		
		clientPanel = new RmsPanel();
		clientPanel.setForeground(foreColor);
		clientPanel.setBackground(backColor); 
		clientPanel.add(scrollPane);
		mainPanel.add(clientPanel, BorderLayout.CENTER);
		
		// create tip's style
		ModernBalloonStyle style = new ModernBalloonStyle(10, 10, backColor, backColor, edgeColor); 
		style.enableAntiAliasing(true);
		
		// create balloon-tip object
		balloonTip = new BalloonTip(owner, mainPanel, style,
	            BalloonTip.Orientation.LEFT_ABOVE,
	            BalloonTip.AttachLocation.ALIGNED, 
	            15, 15, true);
		
		// show tip on screen
		if (delay < 1)
			balloonTip.setVisible(true); // show tip until user closes it
		else
			TimingUtils.showTimedBalloon(balloonTip, delay * 1000); // dismiss tip after delay, given in seconds
	}
	
	/**
	 * Chooses the icon from the tip type: ERROR gives a red times-circle, WARN a yellow triangle,
	 * and anything else, including a null type, a green info circle, all drawn at GUI_FONT_SIZE09.
	 */
	private RmsLabel createTipTitleLabel(TipType tipType)
	{
	    int iconSize = Constants.GUI_FONT_SIZE09;
	    IconCode iconCode;
	    Color iconColor;
	    
		if (tipType == TipType.ERROR) {
	    	iconCode = FontAwesome.TIMES_CIRCLE;
	    	iconColor = Color.RED;
	    }
	    else if (tipType == TipType.WARN) {
	    	iconCode = FontAwesome.EXCLAMATION_TRIANGLE;
	    	iconColor = Color.YELLOW;
	    }
	    else {
	    	iconCode = FontAwesome.INFO_CIRCLE;
	    	iconColor = Color.GREEN;
	    }		
      	
		Icon icon = IconFontSwing.buildIcon(iconCode, iconSize, iconColor);
		return new RmsLabel(icon);
	}
	
	/**
	 * Sizes the text area so that a short message takes one row at its own width and a longer one
	 * wraps at maxColumns, with the row count capped at maxRows. Null or empty text gives a
	 * default empty area. A configured limit below 1 falls back to 20 columns or 5 rows.
	 */
	private RmsTextArea createTipTextArea(String text)
	{
		if (text == null || text.equals(""))
			return new RmsTextArea();
		
		int maxColumns = Constants.GUI_TIP_MAX_COLUMNS;
		if (maxColumns < 1)
			maxColumns = 20;
		
		int maxRows = Constants.GUI_TIP_MAX_ROWS;
		if (maxRows < 1)
			maxRows = 5;
		
		// With 20 columns and 5 rows, a 12-character message gets 1 row of 12 columns. A
		// 45-character message gets 45/20 = 2 rows, plus 1 for the remainder of 5, so 3 rows. A
		// 200-character message would need 10 rows and is capped at 5, leaving the rest to the
		// scroll pane.
		if (text.length() < maxColumns) {
			maxColumns = text.length();
			maxRows = 1;
		}
		else {
			// calculate rows needed for the text
			int rows = text.length() / maxColumns;
			int value = text.length() % maxColumns;
			if (value > 0)
				rows++;
				
			if (rows < maxRows)
				maxRows = rows;
		}
		
		return new RmsTextArea(text, maxRows, maxColumns);
	}

	@Override
	public void translate(String id) {
		
	}
}
