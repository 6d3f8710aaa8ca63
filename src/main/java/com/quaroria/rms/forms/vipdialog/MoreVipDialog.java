/*
 * Lets the cashier pick one of several membership cards returned for the same number. The
 * constructor fills a table from the given array, one row per card with its 1-based shortcut, and
 * ends by showing the dialog. VipDialog reads getSelectVIP right after construction, so that read
 * relies on setVisible blocking until Enter or ESC hides the window. Enter stores the selected
 * card object in result. ESC hides the dialog and leaves result as the empty object it started as,
 * which the caller treats as no card.
 */
package com.quaroria.rms.forms.vipdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class MoreVipDialog extends RmsDialog{

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
	private int fontSize04 = Constants.GUI_FONT_SIZE04;
	private int fontSize06 = Constants.GUI_FONT_SIZE06;
	private Frame parent;
	/**
	 * Rows are added in array order, so row i comes from element i, and executeSelect maps a
	 * selected row back by that index.
	 */
	private JSONArray ja = Json.JA();
	private JSONObject result = Json.JO();
	
	private RmsScrollPane centerPanel;
	private RmsPanel footerPanel;
	private RmsTable table;
	private RmsTableModel model;
	private RmsLabel info;
	
	public MoreVipDialog(Frame owner, JSONArray ja){
		super(owner, "会员卡选择", true);
		this.ja = ja;
		setSize(600,400);
		setResizable(false);
		setLocationRelativeTo(owner);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// initComponents has to run first, since the layout, the key bindings and initTable all
		// use the table and model it creates.
		initComponents();
		layoutComponents();
		setKeyListener();
		initTable();
		setVisible(true);
	}
	
	private void initComponents(){
		String[] columnNames = { "快捷键", "会员卡", "有限期", "积分", "储值" };
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(30);
		table.setSelectionBackground(new Color(255,211,155));
		table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnWidth(0, 60);
		table.setColumnWidth(2, 120);
		table.setColumnWidth(3, 120);
		table.setColumnWidth(4, 120);
		setCellRenderer();
		centerPanel = new RmsScrollPane(table);
		footerPanel = new RmsPanel();
		info = new RmsLabel("选择会员卡，按回车键确认");
		info.setFont(new Font(fontName, Font.PLAIN, fontSize));
	}
	
	private void layoutComponents(){
		footerPanel.add(info, BorderLayout.CENTER);
		add(centerPanel, BorderLayout.CENTER);
		add(footerPanel, BorderLayout.SOUTH);
	}
	
	private void setKeyListener(){
		InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = this.getRootPane().getActionMap();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction(){

			@Override
			public void actionPerformed(ActionEvent e) {
				MoreVipDialog.this.setVisible(false);
			}
			
		});
		
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {	
					executeSelect();
				} else{
					// Every key other than Enter goes to the digit shortcut handler.
					selectRowForKeyListener(e);
				}
			}
		});
		//回车键不再跳到下一行
		// Only this table's Enter binding is dropped; other tables keep moving to the next row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}
	
	private void selectRowForKeyListener(KeyEvent e){
		int index = 0;
		try{
			// A non-digit key throws and is treated as 0, which, like the key 0, selects nothing.
			// The key 3 with only two cards is out of range and is also ignored, so only the first
			// nine rows can have shortcuts.
			index = Integer.parseInt(String.valueOf(e.getKeyChar()));
		}catch(NumberFormatException e1){index = 0;}
		if(index != 0){
			if(index > 0 && index <= ja.size()){
				table.setRowSelectionInterval(index - 1, index - 1);
			}
		}
		
	}
	
	private void initTable(){
		// A null array becomes empty, leaving the table with no rows; Enter then does nothing and
		// only ESC closes the dialog.
		if(ja == null) ja = Json.JA();
		for(int i=0; i<ja.size(); i++){
			JSONObject jo = ja.getJSONObject(i);
			JSONArray row = Json.JA();
			row.add("【" + (i+1) + "】");
			row.add(jo.getString("HYK01"));
			row.add(jo.getString("YXRQ"));
			row.add(jo.getString("HYJF"));
			row.add(jo.getString("HYCZ"));
			model.addRow(row.toArray());
		}
	}
	
	private void setColumnWidth(int index, int width){
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}
	
	private void setCellRenderer(){
		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		//文本右对齐
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		// Columns 3 and 4 hold HYJF and HYCZ.
		table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);
	}
	
	public JSONObject getSelectVIP(){
		return result;
	}
	
	private void executeSelect(){
		// With no rows, or no selection (getSelectedRow gives -1), the dialog stays open and
		// result is unchanged.
		if(table.getRowCount() < 1) return;
		int index = table.getSelectedRow();
		if(index < 0 || index > table.getRowCount()) return;
		result = ja.getJSONObject(index);
		setVisible(false);
	}
	
}
