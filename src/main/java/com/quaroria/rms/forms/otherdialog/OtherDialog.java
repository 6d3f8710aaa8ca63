/*
 * Shows a modal menu of eight back-office functions and opens the one the user picks. Each entry
 * is a JSON object holding a display name, a class name, an optional constructor argument under
 * "param" and a permission code under "QX01". The table rows are built from the `menus` array in
 * the same order, so the table row index and the array index always match. Digit keys select a row
 * and Enter opens it: the code checks the permission, builds the window by reflection, then closes
 * this dialog. Escape only hides the dialog.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.authentication.Token;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class OtherDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;
	@SuppressWarnings("unused")
	private int fontSize04 = Constants.GUI_FONT_SIZE04;

	private RmsScrollPane centerPanel;
	private RmsPanel footPanel;
	@SuppressWarnings("unused")
	private RmsPanel infoPanel;
	private RmsTable table;

	@I18nRes("Grid")
	private RmsTableModel model;
	@I18nRes("Tip")
	private RmsLabel infoLabel;

	/**
	 * The window opened by the last successful `showFrame`; it is hidden before a new one is
	 * built.
	 */
	private Component component;
	/**
	 * Menu entries in display order; `selectRowForKeyListener` and `showFrame` both index into
	 * this array using table row numbers.
	 */
	private JSONArray menus;

	private Frame parent;

	/**
	 * Call order matters: `initComponents` creates `footPanel` and `infoLabel`, which
	 * `layoutComponents` adds; `layoutComponents` creates `table` and `model`, which
	 * `setKeyListener` and `initMenu` then use.
	 */
	public OtherDialog(final Frame owner) {
		super(owner, true);
		parent = owner;
		initComponents();
		layoutComponents(owner);
		setActionMap();
		setKeyListener();
		initMenu();
	}

	private void initComponents() {
		footPanel = new RmsPanel();
		infoLabel = new RmsLabel("【ESC】返回  【ENTER】确定");
		infoLabel.setFont(new java.awt.Font(fontName, java.awt.Font.BOLD, fontSize));
	}

	private void layoutComponents(final Component owner) {
		setSize(new Dimension(600, 400));
		setResizable(false);
		setLocationRelativeTo(owner);
		setTitle("销售退货选项");

		String[] columnNames = {"快捷键","菜单名称"};
		// Two columns, the shortcut label and the menu name; `initMenu` fills them in.
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(30);
		table.setSelectionBackground(new java.awt.Color(255, 211, 155));
		table.setFont(new java.awt.Font(fontName, java.awt.Font.PLAIN, fontSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnWidth(0, 60);
		centerPanel = new RmsScrollPane(table);

		footPanel.add(infoLabel, BorderLayout.CENTER);

		add(centerPanel, BorderLayout.CENTER);
		add(footPanel, BorderLayout.SOUTH);
	}

	private void setActionMap() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
		final InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap am = getRootPane().getActionMap();
		KeyStroke ks = null;

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				doActionESC();
			}
		});
	}

	private void setKeyListener() {
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter opens the selected entry; every other key goes to the digit-shortcut
				// handler.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					showFrame();
				} else {
					selectRowForKeyListener(e);
				}
			}
		});
		// Enter opens the selected row and does not move to the next one, in this table alone
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}

	/**
	 * Hides the dialog without disposing it, unlike `showFrame`.
	 */
	private void doActionESC() {
		setVisible(false);
		parent.repaint();
	}

	/**
	 * Reads the typed character as one digit, so only entries 1 to 9 can be reached this way. A
	 * non-digit key fails to parse and becomes 0, which is ignored. Pressing '3' selects row index
	 * 2 (the reprint entry). Pressing '9' is ignored because it is greater than the 8 entries.
	 */
	private void selectRowForKeyListener(final KeyEvent e) {
		int index = 0;
		try {
			index = Integer.parseInt(String.valueOf(e.getKeyChar()));
		} catch (NumberFormatException e1) {
			index = 0;
		}
		if (index != 0) {
			if (index > 0 && index <= menus.size()) {
				table.setRowSelectionInterval(index - 1, index - 1);
			}
		}
	}

	/**
	 * Does nothing if no row is selected. If the entry has a QX01 code and `Token.isToken` rejects
	 * it, the method returns and this dialog stays open.
	 */
	private void showFrame() {
		int index = table.getSelectedRow();
		if (index == -1) {
			return;
		}
		JSONObject joMenu = menus.getJSONObject(index);
		String className = joMenu.getString("class");
		if (joMenu.getString("QX01") != null) {
			if (!Token.isToken(joMenu.getString("QX01"))) {
				return;
			}
		}
		if (component != null && component.isVisible()) {
			component.setVisible(false);
		}
		component = null;
		try {
			Class clazz = Class.forName(className);
			// An entry with "param" needs a (Frame, String) constructor; for example, the
			// goods-return entry passes "SP" to `SalesReturnDesk`. Other entries need a (Frame)
			// constructor.
			if (joMenu.containsKey("param")) {
				component = (Component) clazz.getConstructor(Frame.class, String.class)
						.newInstance(parent, joMenu.getString("param"));
			} else {
				component = (Component) clazz.getConstructor(Frame.class).newInstance(parent);
			}
			component.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error(e);
		}
		// Runs whether or not the window was created, so this dialog closes after any permitted
		// Enter.
		setVisible(false);
		parent.repaint();
		dispose();
	}

	/**
	 * Entries are parsed from single-quoted JSON text with the localized names concatenated in.
	 * The order of the `add` calls sets each entry's shortcut number.
	 */
	private void initMenu() {
		menus = Json.JA();

		JSONObject ADTH = Json.toJO("{'name':'"+I18nText.TEXT.orderRejected+"','class':'com.quaroria.rms.forms.otherdialog.SalesReturnDesk','param':'DH','QX01':'15'}");
		JSONObject SPTH = Json.toJO("{'name':'"+I18nText.TEXT.goodsRejected+"','class':'com.quaroria.rms.forms.otherdialog.SalesReturnDesk','param':'SP','QX01':'16'}");

		JSONObject XPCD = Json.toJO("{'name':'"+I18nText.TEXT.reprint+"','class':'com.quaroria.rms.forms.otherdialog.RePrintDialog','QX01':'14'}");

		JSONObject CXTJ = Json.toJO("{'name':'"+I18nText.TEXT.reportForm+"','class':'com.quaroria.rms.forms.otherdialog.CxtjDialog','QX01':'17'}");

		JSONObject KQX = Json.toJO("{'name':'"+I18nText.TEXT.cashBox+"','class':'com.quaroria.rms.forms.otherdialog.PassWordDialog','QX01':'18'}");
		JSONObject MRBB = Json.toJO("{'name':'"+I18nText.TEXT.dailyReport+"','class':'com.quaroria.rms.forms.otherdialog.DailyReportDialog','QX01':'20'}");
		JSONObject SPBB = Json.toJO("{'name':'"+I18nText.TEXT.productSaleReport+"','class':'com.quaroria.rms.forms.otherdialog.ProductSaleReportDialog','QX01':'20'}");
		JSONObject ST = Json.toJO("{'name':'"+I18nText.TEXT.stockTake+"','class':'com.quaroria.rms.forms.otherdialog.StocktakeDialog','QX01':'20'}");

		menus.add(ADTH);
		menus.add(SPTH);
		menus.add(XPCD);
		menus.add(CXTJ);
		menus.add(KQX);
		menus.add(MRBB);
		menus.add(SPBB);
		menus.add(ST);
		
		for (int i = 0; i < menus.size(); i++) {
			JSONObject jo = menus.getJSONObject(i);
			JSONArray row = Json.JA();
			// Labels are 1-based: index 0 shows 【1】.
			row.add("【" + (i + 1) + "】");
			row.add(jo.getString("name"));
			model.addRow(row.toArray());
		}
	}
}
