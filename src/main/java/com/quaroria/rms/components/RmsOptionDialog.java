/*
 * Shows a modal, fixed-size dialog with a message and two buttons made from the first two option
 * values, and reports which one was chosen. The static helper blocks in setVisible until a button,
 * Enter or Escape calls doit, then maps the stored button text back to an index in options. Clicks
 * and Enter share one action per button through actionList, while Escape stores null. Cancel is
 * asked for focus when the window opens, so an immediate Enter normally picks the second option.
 */
package com.quaroria.rms.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * <font color="#0099ff"><b>RmsOptionDialog</b></font>, define the option
 * dialog for rms.
 */
public class RmsOptionDialog extends RmsDialog {

	private Frame parent;

	private RmsPanel messagePanel;
	private RmsPanel buttonPanel;

	private RmsButton okBtn;
	private RmsButton cancelBtn;

	private RmsTextArea textArea;

	private RmsLabel msgLabel; // shown message

	public static int showOptionDialog(
			Component parent, String message,
			String title,
			Object[] options) throws HeadlessException {
		RmsOptionDialog pane = new RmsOptionDialog((Frame) parent, message,
				title, options);
		// The dialog is modal, so this returns only after doit has stored the choice and hidden
		// the dialog.
		pane.setVisible(true);
		pane.dispose();
		if (parent != null)
			parent.repaint();
		Object selectedValue = pane.getOptionStatus();

		if (selectedValue == null)
			return -1;
		int maxCounter = options.length;
		// The stored value is the button text, matched with equals: for options {"Save",
		// "Discard"}, clicking Discard returns 1, while Escape stores null and gives -1.
		for (int counter = 0; counter < maxCounter; counter++) {
			if (options[counter].equals(selectedValue))
				return counter;
		}
		return -1;
	}

	/**
	 * 当前Dialog上的所有按钮。
	 */
	private ArrayList<RmsButton> btnList = new ArrayList<RmsButton>();

	/**
	 * 键盘操作对应的动作。
	 */
	private Map<RmsButton, AbstractAction> actionList = new HashMap<RmsButton, AbstractAction>();

	/**
	 * Button text of the choice, or null after Escape or before any choice is made.
	 */
	private Object selectedValue;

	private String message;

	private Object[] options;

	public RmsOptionDialog(Frame owner, String message,
			String title,
			Object[] options) {
		super(owner, title, true);
		this.setLocationRelativeTo(owner);
		// Ignoring the close box leaves the buttons, Enter and Escape as the only ways out, and
		// each of them goes through doit.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		parent = owner;
		this.options = options;
		this.message = message;
		initComponents();
		layoutComponents(owner);
		// 设置可以用键盘的动作：回车、ESC。
		setKeyListener();
		// 方法设置键盘对应的响应动作。
		setActionMap();

		// 窗口初始化，让取消按钮获得焦点。这个确保
		// dialog打开时，直接使用键盘可以操作（默认焦点在OK上面）
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				cancelBtn.requestFocus();
				super.windowOpened(e);
			}

		});

	}

	/**
	 * Init Components
	 */
	private void initComponents() {
		messagePanel = new RmsPanel();
		buttonPanel = new RmsPanel();
		msgLabel = new RmsLabel(message);
		// Only indexes 0 and 1 make buttons; any further options get none.
		for (int i = 0; i < options.length; i++) {
			switch (i) {
			case 0:
				okBtn = new RmsButton(options[i].toString());
				btnList.add(okBtn);
				break;
			case 1:
				cancelBtn = new RmsButton(options[i].toString());
				btnList.add(cancelBtn);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Place Components
	 */
	private void layoutComponents(Frame owner) {
		this.setSize(new Dimension(300, 150));
		this.setResizable(false);
		// Repeated after setSize so that centring uses the final 300 by 150 size.
		this.setLocationRelativeTo(owner);
		this.setLayout(new MigLayout("fillx", "[center]"));
		messagePanel.setLayout(new MigLayout("fillx", "[][]"));
		messagePanel.add(msgLabel);
		buttonPanel.setLayout(new MigLayout("fillx", "[center][center]"));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		this.add(messagePanel, "gaptop 10,wrap");
		this.add(buttonPanel, "gaptop 10");
	}

	/**
	 * 将Dialog上面两个按钮操作放在actionList里面，便于键盘操作。
	 * 这个方法，为按钮添加"ActionListener"时，也直接将这两个类
	 * 作为参数。这样可以节约代码。
	 */
	private void setKeyListener() {

		// 处理okBOn的监听操作
		actionList.put(okBtn, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doit(okBtn.getText());
			}

		});
		// The same action object serves mouse clicks here and the Enter key in setActionMap.
		okBtn.addActionListener(actionList.get(okBtn));

		// 处理cancelOn的监听操作
		actionList.put(cancelBtn, new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doit(cancelBtn.getText());
			}

		});
		cancelBtn.addActionListener(actionList.get(cancelBtn));

	}

	/**
	 * 设置键盘处理各行为。主要处理“回车”与“ESC”两种键的响应。
	 */
	private void setActionMap() {
		// Bound on the root pane for WHEN_IN_FOCUSED_WINDOW, so the keys work whichever child of
		// the dialog has focus.
		InputMap im = this.getRootPane()
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = this.getRootPane().getActionMap();

		/* 回车键 */
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		im.put(ks, "ENTER");
		am.put("ENTER", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter fires only the button that owns focus, and does nothing if neither does;
				// both actions ignore the null event passed to them.
				for (RmsButton btn : btnList) {
					if (btn.isFocusOwner()) {
						actionList.get(btn).actionPerformed(null);
						break;
					}
				}
			}

		});

		/* ESC键 */
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doit(null);
			}

		});

	}

	public Object getOptionStatus() {
		return selectedValue;
	}

	/**
	 * 通过点击"OK"或者"Cancel"，或者键盘的回车、ESC键。
	 * 这里给出这些选择的相应行为。
	 */
	private void doit(Object optionStatus) {
		// Set before hiding, because hiding releases the blocked setVisible in showOptionDialog,
		// which reads this value next.
		selectedValue = optionStatus;
		this.setVisible(false);
	}

}
