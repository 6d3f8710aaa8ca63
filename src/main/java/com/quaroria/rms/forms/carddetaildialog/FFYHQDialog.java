/*
 * Runs a modal dialog that looks up each code typed into its field through the "YHQ" action and
 * keeps every accepted record in two places: as a row in its table and in the shared PosDM.jaYHQ
 * array, tagged with SFDY 0. When the dialog opens, it reloads the SFDY "0" records already in
 * that array into the table. Enter on an empty field with rows asks for confirmation: OK calls
 * sendYHQ and then hides the dialog, while any other answer calls clearYHQ before hiding. Escape
 * in either the field or the table calls clearYHQ and hides the dialog, so the shared array is the
 * state that outlives the dialog.
 */
package com.quaroria.rms.forms.carddetaildialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class FFYHQDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;

	private RmsPanel headerPanel;
	private RmsLabel qbhLabel;
	private RmsTextField qbhInput;

	@I18nRes("title")
	private String title = "发放优惠券";

	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;
	private RmsTable table;
	private RmsScrollPane scrollPane;

	@I18nRes("infoLabel")
	private RmsLabel infoLabel;
	private RmsPanel infoPanel;

	public FFYHQDialog(Frame owner) {
		super(owner, true);

		// The window's close button does nothing, so the key handlers below are the only way out,
		// and each of them either sends or clears the pending records first.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setSize(600, 500);
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		this.setTitle(title);

		initComponents(this);
		layoutComponents();
		setKeyListener();

		// Runs last because insertModel writes into model, which initComponents creates.
		initYHQInfo();
	}

	private void initComponents(Component owner) {
		headerPanel = new RmsPanel();
		qbhLabel = new RmsLabel("券编号");
		qbhLabel.setFont(new Font(fontName, Font.BOLD, fontSize));
		qbhInput = new RmsTextField(15);
		qbhInput.setFont(new Font(fontName, Font.BOLD, fontSize));

		String[] columnNames = { "券编号", "券面值" };
		model = new CashDeskSpxxTableModel(columnNames);

		table = new RmsTable(model);
		table.setRowHeight(28);
		table.getTableHeader().setFont(new Font(fontName, Font.PLAIN, fontSize));
		table.setFont(new Font(fontName, Font.BOLD, fontSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		scrollPane = new RmsScrollPane(table);

		infoPanel = new RmsPanel();
		infoLabel = new RmsLabel("【Enter】确定 【ESC】取消");
		infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
		infoPanel.add(infoLabel, BorderLayout.CENTER);
	}

	private void layoutComponents() {
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// Column 1 holds the QMZ double. This must run after initComponents has built the table.
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);

		headerPanel.setLayout(new MigLayout());
		headerPanel.add(qbhLabel, "gaptop 10, gapleft 20");
		headerPanel.add(qbhInput, "gaptop 10, gapleft 10");

		infoPanel.add(infoLabel, BorderLayout.CENTER);

		Container pane = getContentPane();
		pane.add(headerPanel, BorderLayout.NORTH);
		pane.add(scrollPane, BorderLayout.CENTER);
		pane.add(infoPanel, BorderLayout.SOUTH);
	}

	private void setKeyListener() {
		qbhInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				String qbh = qbhInput.getText();
				// 回车
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// An empty field with no rows does nothing, so the dialog stays open.
					if ("".equals(qbh)) {
						// 列表中有数据
						if (table.getRowCount() > 0) {
							if (Dialog.showOptionDialog(null, I18nText.TEXT.tip8, I18nText.TEXT.tip9) == JOptionPane.OK_OPTION) {
								sendYHQ();
								setVisible(false);
							} else {
								clearYHQ();
								setVisible(false);
							}
						}
					} else {
						queryYHQ(qbh);
						// The field is cleared whether or not the query succeeded.
						qbhInput.setText("");
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					clearYHQ();
					setVisible(false);
				}
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					clearYHQ();
					setVisible(false);
				}
			}
		});
	}

	private void sendYHQ() {
	}

	private void queryYHQ(String qbh) {
		// A code already in the shared array, whatever its SFDY, shows tip4 and stops before any
		// remote call.
		for (Object obj : PosDM.jaYHQ) {
			JSONObject yhq = (JSONObject) obj;
			if (qbh.equals(yhq.getString("QBH"))) {
				Dialog.showError(I18nText.TEXT.tip4);
				return;
			}
		}

		JSONObject param = Json.JO();
		param.put("QBH", qbh);
		param.put("QZT", 1);
		param.put("SFFQ", 1);

		IAction yhqAction = Api.getAction("YHQ");
		JSONObject result = yhqAction.select(param);

		// An empty result and MSGID "E" get the same message, and nothing is added.
		if (result.isEmpty()) {
			Dialog.showMessage("输入卡券不正确");
			return;
		}

		if ("E".equals(result.getString("MSGID"))) {
			Dialog.showMessage("输入卡券不正确");
			return;
		}

		// SFDY 0 is the tag that both clearYHQ and initYHQInfo select on. fastjson's getString
		// turns the integer 0 into "0", so their string comparison matches it.
		result.put("SFDY", 0);

		insertModel(result);
		PosDM.jaYHQ.add(result);
	}

	public void clearYHQ() {
		// Removes the entries through the iterator, which a for-each loop could not do without a
		// ConcurrentModificationException. Entries with any other SFDY stay in the array, and no
		// table rows are removed here.
		Iterator<Object> jaYHQ = PosDM.jaYHQ.iterator();
		while (jaYHQ.hasNext()) {
			JSONObject yhq = (JSONObject) jaYHQ.next();
			if ("0".equals(yhq.getString("SFDY"))) {
				jaYHQ.remove();
			}
		}
	}

	private void initYHQInfo() {
		// Walks the array in order, but insertModel inserts at row 0, so the table shows the
		// entries reversed: [A, B] becomes rows B, A.
		Iterator<Object> jaYHQ = PosDM.jaYHQ.iterator();
		while (jaYHQ.hasNext()) {
			JSONObject yhq = (JSONObject) jaYHQ.next();
			if ("0".equals(yhq.getString("SFDY"))) {
				insertModel(yhq);
			}
		}
	}

	private void insertModel(JSONObject result) {
		JSONArray ja = Json.JA();
		ja.add(result.getString("QBH"));
		ja.add(result.getDouble("QMZ"));

		// Inserting at index 0 puts the newest record at the top of the table.
		model.insertRow(0, ja.toArray());
	}
}
