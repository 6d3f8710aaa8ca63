/*
 * Lets the cashier switch to a server from the SERVER array of the server config, listed in a
 * table with the middle address parts masked. initData fills the table and the servers field in
 * the same order, so table row i and servers entry i describe one server. Digit keys select a row
 * through selectRowForKeyListener, and Enter runs executeXG on it. After a confirmation, executeXG
 * copies the chosen host and name into Constants and rewrites rms.config in the working directory.
 * F2 replaces the in-memory RMS config with rms_bak.config, and ESC hides the dialog.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Config;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Log;
import com.quaroria.rms.utils.Tip;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class OptionServerIPDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
	private int fontSize04 = Constants.GUI_FONT_SIZE04;
	private int fontSize06 = Constants.GUI_FONT_SIZE06;
	// component
	private RmsScrollPane centerPanel;
	private RmsPanel footerPanel;
	private RmsPanel contentPanel;
	private RmsTable table;
	@I18nRes("Grid") private RmsTableModel model;
	@I18nRes("Tip")	private RmsLabel info;

	/**
	 * Formatted once in initComponents with the host current at that time; executeXG does not
	 * refresh the label.
	 */
	@I18nRes("Host")	private String host_text = "当前服务：%s";
	@I18nRes("Tip0")	private String tip0 = "是否切换成当前服务器?";
	@I18nRes("Tip1")	private String tip1 = "rms.config配置文件编码有误，请于管理员联系！";
	@I18nRes("Tip2") 	private String tip2 = "修改失败";
	@I18nRes("Tip3")	private String tip3 = "本次写入配置文件失败";
	@I18nRes("Tip4")	private String tip4 = "修改成功!";
	private RmsLabel host;
	
	private CashDesk parent;
	/**
	 * Never null after initData; its order matches the table rows, which selectRowForKeyListener
	 * and executeXG rely on.
	 */
	private JSONArray servers;

	public OptionServerIPDialog(java.awt.Frame owner) {
		super(owner, true);
		this.parent = (CashDesk) owner;
		// initComponents must come first, because setKeyListener and initData use the table and
		// model it creates.
		initComponents(owner);
		layoutComponents();
		setActionMap();
		setKeyListener();
		initData();

	}


	private void initComponents(java.awt.Frame owner) {
		
		setSize(600, 500);
		setResizable(false);
		setLocationRelativeTo(owner);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		String[] columnNames = { "快捷键", "服务器名称", "IP" };
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(30);
		table.setSelectionBackground(new java.awt.Color(255, 211, 155));
		table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
		table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		table.setColumnWidth(0, 60);

		centerPanel = new RmsScrollPane(table);
		footerPanel = new RmsPanel();
		contentPanel = new RmsPanel();

		info = new RmsLabel("提示：快捷键选择服务器，回车确认。");
		info.setFont(new Font(fontName, Font.PLAIN, fontSize));
		host = new RmsLabel(String.format(host_text, Constants.SERVER_SCM_HOST));
		host.setFont(new Font(fontName, Font.PLAIN, fontSize));
	}

	private void layoutComponents() {
		contentPanel.setLayout(new MigLayout("wrap", "[center]"));
		contentPanel.add(info, "wrap");
		contentPanel.add(host, "wrap");
		footerPanel.add(contentPanel, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(centerPanel, BorderLayout.CENTER);
		add(footerPanel, BorderLayout.SOUTH);

	}

	private void setActionMap() {

		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionESC();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2,0);
		im.put(ks, "F2");
		am.put("F2", new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionF2();
			}
		});

	}

	private void setKeyListener() {

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter confirms the selected row; every other key is tried as a row shortcut.
					executeXG();
				} else {
					selectRowForKeyListener(e);
				}
			}
		});

		// Unbinding Enter in this table alone stops Enter from moving the selection down before
		// executeXG reads the selected row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}

	private void initData() {
		// A missing SERVER array becomes an empty one, which gives an empty table in which digit
		// keys and Enter do nothing.
		servers = Config.SERVER.getConfig().getJSONArray("SERVER");
		if(servers == null) {
			servers = Json.JA();
		}
		
		for (int i = 0; i < servers.size(); i++) {

			JSONObject jo = servers.getJSONObject(i);
			// The host is split on literal dots and parts 0 to 3 are read, so each configured host
			// needs at least four dot-separated parts.
			String[] IP = jo.getString("SERVER_SCM_HOST").split("\\.");
			JSONArray row = Json.JA();
			// Shows the one-based shortcut the user types, so entry 0 is labelled 1 and is
			// selected with key 1.
			row.add("【" + (i + 1) + "】");
			row.add(jo.getString("SERVER_NAME"));
			row.add(IP[0] + "." + IP[1].replaceAll("[0-9]", "*") + "." + IP[2].replaceAll("[0-9]", "*") + "." + IP[3]);
			model.addRow(row.toArray());

		}
	}

	private void selectRowForKeyListener(KeyEvent e) {
		// Non-digit keys fail to parse and become 0, which is ignored just like key 0 itself. One
		// key gives one character, so only keys 1 to 9 select, covering the first nine servers.
		// For example, key 3 selects row 2 when there are at least three servers and is ignored
		// otherwise.
		int index = 0;
		try {
			index = Integer.parseInt(String.valueOf(e.getKeyChar()));
		} catch (NumberFormatException e1) {
			index = 0;
		}
		if (index == 0) {
			return;
		}
		if (index > 0 && index <= servers.size()) {
			table.setRowSelectionInterval(index - 1, index - 1);
		}
	}

	private void executeXG() {

		int index = table.getSelectedRow();
		// Nothing happens without a selected row, so Enter on an empty table does nothing.
		if (table.getRowCount() < 1 || index < 0) {
			return;
		}
		if (Dialog.showOptionDialog(this, tip0, "") == JOptionPane.OK_OPTION) {
			
			JSONObject server = servers.getJSONObject(index);
			// Constants change before the file is touched and stay changed even if writing fails
			// below. The name is read from SERVER_SCM_NAME, while the table shows SERVER_NAME.
			Constants.SERVER_SCM_HOST = server.getString("SERVER_SCM_HOST");
			Constants.SERVER_SCM_NAME = server.getString("SERVER_SCM_NAME");

			JSONObject rms = Config.RMS.getConfig();
			
			// An empty in-memory RMS config is rebuilt by reading rms.config as GBK. If the result
			// is still empty, RtException with tip2 ends the switch after Constants have already
			// changed.
			if(rms.isEmpty()) {
				String jsonString = null;
				try {
					jsonString = Common.getStringByIO(
							new FileInputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "rms.config"), "GBK");
				} catch (FileNotFoundException e) {
					Tip.error(tip1);
				}
				
				rms = Json.toJO(jsonString);
				if(rms.isEmpty()) {
					throw new RtException(tip2);
				}
			}
			
			// The config must contain a SERVER object; only its host and name are overwritten, and
			// every other key is written back as it was.
			JSONObject rmsServer = rms.getJSONObject("SERVER");
			rmsServer.put("SERVER_SCM_HOST", Constants.SERVER_SCM_HOST);
			rmsServer.put("SERVER_SCM_NAME", Constants.SERVER_SCM_NAME);
			
			File rmsConfig = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "rms.config");
			BufferedWriter bw = null;
			try {
				// The whole rms object replaces the file as one JSON string, written in
				// FileWriter's platform default charset. A write error shows tip3 and is logged,
				// and the dialog still hides.
				bw = new BufferedWriter(new FileWriter(rmsConfig));
				bw.write(rms.toString());
				bw.flush();
			} catch (IOException e) {
				Tip.error(tip3);
				Log.error(e);
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						Log.error(e);
					}
				}
			}
			
			this.setVisible(false);
		}
	}

	private void doActionESC() {
		this.setVisible(false);
		this.parent.repaint();
	}

	private void setColumnWidth(int index, int width) {
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}
	
	/**
	 * Reads rms_bak.config as UTF-8, installs it as the in-memory RMS config and reports success.
	 * It changes neither rms.config on disk nor Constants.
	 */
	private void doActionF2() {
		String jsonString = null;
		try {
			jsonString = Common.getStringByIO(
					new FileInputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "rms_bak.config"), "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		Config.RMS.setConfig(Json.toJO(jsonString));
		Tip.info(tip4);
	}
}
