/*
 * Shows a modal ledger of payment methods and amounts taken from the JSONArray passed in, with a
 * total line under the table. The constructor first builds the layout, then fills rows from each
 * record's SKFSMC and SKJE while adding up the total, then attaches the key listener. The window's
 * close button does nothing, so pressing ESC while the table has focus is the way out: it hides
 * the dialog, repaints the owner frame and disposes the dialog.
 */
package com.quaroria.rms.forms.cashledgerdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * 
 * 收银员台账
 * */
public class CashledgerDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontInputSize = Constants.GUI_FONT_SIZE03;
    private int fontTitleSize = Constants.GUI_FONT_SIZE06;

	private RmsPanel titlePanel;
	@I18nRes("title")
	private RmsLabel titleLabel;
	
	private RmsScrollPane scrollPane;
	@I18nRes("Grid")
    private CashDeskSpxxTableModel model;
	private RmsTable table;
	
	private RmsPanel infoPanel;
	@I18nRes("ReturnButton")
	private RmsLabel infoLabel;
	

	private RmsPanel centerPanel;
	
	private RmsPanel hj_Panel;
	@I18nRes("Total")
	private String hj_text = "合计：%s";
	private RmsLabel hj_label;
	
	@I18nRes("CashRegister")
	private String drspxxDataHint = "收银员台账";

	/**
	 * Kept so the owner frame can be repainted once the dialog closes.
	 */
	private Frame parent;

	public CashledgerDialog(Frame owner,JSONArray ja ) {
	    	// true makes the dialog modal, so the caller blocks until ESC disposes it.
	    	super(owner, true);
	    	
			parent = owner;
			// 初始化窗口对象
			initComponents(this);
			// table 装载收款信息
			insertTableRowWithSPXX(ja);
			// 添加键盘监听事件
			setKeyListener();
	    }
	
	private void initComponents(Component owner) {
		// Clicking the window close button is ignored; only the ESC handler closes this dialog.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setSize(600, 400);
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		
		// 顶部标题
		titlePanel = new RmsPanel();
	    this.add(titlePanel, BorderLayout.NORTH);
	    titleLabel = new RmsLabel(drspxxDataHint);
	    titleLabel.setFont(new java.awt.Font(fontName, Font.BOLD, fontTitleSize));
	    titlePanel.add(titleLabel, BorderLayout.CENTER);

		// 表格
	    String[] columnNames = { "收款方式", "收款金额" };
	    model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(24);
		// Must run after the table is created, because it reads the table's column model.
		setCellRenderer();
		table.getTableHeader().setFont(new Font(fontName, Font.BOLD, fontInputSize));
		
		table.setFont(new java.awt.Font(fontName, Font.BOLD, fontInputSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane = new RmsScrollPane(table);

		 // 合计金额
		 hj_Panel = new RmsPanel(new MigLayout("right", "[]"));
        // Starts at 合计：0 and keeps that text when the array is empty, since filling returns before
        // setting the label.
        hj_label = new RmsLabel("合计：0");
        hj_label.setFont(new java.awt.Font(fontName, Font.BOLD, fontInputSize));
        hj_Panel.add(hj_label);
        
        centerPanel = new RmsPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        centerPanel.add(hj_Panel, BorderLayout.SOUTH);

		this.add(centerPanel, BorderLayout.CENTER);

		// 操作信息
		infoPanel = new RmsPanel();
		infoLabel = new RmsLabel("【ESC】返回");
		infoLabel.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
		infoPanel.add(infoLabel, BorderLayout.CENTER);
		this.add(infoPanel, BorderLayout.SOUTH);
	}
		
		/*---导入数据---*/
		private void insertTableRowWithSPXX( JSONArray ja) {
			// An empty array leaves no rows, no selection and a total of 0.
			if (ja.isEmpty()) {
				return;
			} 
			double hj = 0;
			for (Iterator<Object> it = ja.iterator(); it.hasNext();) {
				JSONObject jo = Json.toJO(it.next());
				JSONArray rowData = Json.JA();
				rowData.add(jo.get("SKFSMC"));
				// The cell shows the value passed through Arith.round, while hj adds the raw SKJE.
				// The total is therefore rounded once over raw values and can differ from the sum
				// of the displayed cells.
				rowData.add(Arith.round(jo.getDouble("SKJE"), 2));
				hj += jo.getDouble("SKJE");
				model.addRow(rowData.toArray());
			}
			
			hj_label.setText(String.format(hj_text, Arith.round(hj, 2)));
			
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer(); 
			renderer.setHorizontalAlignment(SwingConstants.CENTER); 
			table.setDefaultRenderer(Object.class, renderer);
			
			// Highlights the first row; this is reached only when the array gave at least one row.
			table.setRowSelectionInterval(0, 0);
		}
			
			private void setKeyListener() {
				// The listener sits on the table, so ESC works only while the table holds keyboard
				// focus.
				table.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// 監聽 esc 關閉窗口
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							// The dialog is hidden before the owner repaints, so the repaint shows
							// the frame without the dialog. Dispose then releases the window.
							setVisible(false);
							parent.repaint();
							dispose();
						}
					}
				});
			}
			
			   /*---设置table渲染器---*/
		    private void setCellRenderer() {   	
		        /*设置table内容的渲染器*/
		        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();   
		        // Payment-method names are left-aligned and amounts right-aligned.
		        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);  

				table.getColumnModel().getColumn(0).setCellRenderer(renderer);
					
				DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();   
				rendererRight.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
				table.getColumnModel().getColumn(1).setCellRenderer(rendererRight);
		    }
}
