/*
 * A modal lookup dialog that shows price and stock data for one product at a time. A barcode typed
 * into inputText is passed on Enter to queryData, which asks the CXTJ action for records using
 * that code and the XSBM01 value of PosDM.joUser. The first record returned fills the read-only
 * text fields, and a positive VIPJG adds one row to the table. The input is cleared after every
 * Enter so the next code can be typed at once. The down arrow moves focus to the table, and Esc,
 * bound on the root pane, disposes the dialog.
 */
package com.quaroria.rms.forms.otherdialog;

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
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * 查询统计对话框。
 */
public class CxtjDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
    private int fontSize04 = Constants.GUI_FONT_SIZE04;
    private RmsPanel headerPanel;   
    //数据输入
    @I18nRes("GoodsCode")
    private RmsLabel inputLabel;
  
    private RmsTextField inputText; 
    private RmsPanel inputPanel;
    
    //详情面板
    private RmsPanel infoPanel;
    @I18nRes("GoodsCode")
    private RmsLabel sptmLabel;
    private RmsTextField sptmText;
    @I18nRes("GoodsPrice")
    private RmsLabel xsdjLabel;
    private RmsTextField xsdjText;
    
    @I18nRes("GoodsName")
    private RmsLabel spmcLabel;
    private RmsTextField spmcText;
    
    @I18nRes("GoodsNo")
    private RmsLabel spbmLabel;
    private RmsTextField spbmText;
    
    @I18nRes("Stock")
    private RmsLabel kcslLabel;
    private RmsTextField kcslText;
    
    @I18nRes("InventoryAmount")
    private RmsLabel kcjeLabel;
    private RmsTextField kcjeText;
    
    private RmsScrollPane scrollPane;
    
    @I18nRes("Grid")
    private CashDeskSpxxTableModel model;
    private RmsTable table; 
    
    //状态面板
    private RmsPanel footPanel;   
    @I18nRes("Tip")
    private RmsLabel infoLabel; 
    
    /**
     * Warning shown when a query yields no records; %s receives the barcode that was searched.
     */
    @I18nRes("Tip0")
    private String tip0="不存在商品条码[%s]的统计数据！";

    /**
     * 构造方法。
     */
    public CxtjDialog(Frame owner) {
    	// initComponents must run first, because layoutComponents, setActionMap and setKeyListener
    	// all use the fields it creates.
    	super(owner,true);
    	//初始化界面组件
    	initComponents();
    	//布局组件
    	layoutComponents(owner);
    	
    	inputText.requestFocus();
    	//设置动作并添加快捷键
    	setActionMap();
    	
    	//设置键盘监听事件
    	setKeyListener();
    	
    }
    

    /**
     * 初始化组件对象
     */
    private void initComponents() {
    	
		headerPanel = new RmsPanel();
		//输入面板
		inputPanel = new RmsPanel();
		//商品编码
		inputText = new RmsTextField(15);
		inputLabel = new RmsLabel("商品条码");  
		//信息面板
		infoPanel = new RmsPanel();
		infoPanel.setBorder(BorderFactory.createTitledBorder(null, "商品基础信息", TitledBorder.LEFT, 
				TitledBorder.TOP, new Font(fontName,Font.BOLD,fontSize)));
		//商品条码
		sptmLabel = new RmsLabel("商品条码");
		sptmText = new RmsTextField(15);
		// Every detail field is read-only; only queryData writes to them.
		sptmText.setEditable(false);
		
		//销售单价
		xsdjLabel = new RmsLabel("销售单价");
		xsdjText = new RmsTextField(15);
		xsdjText.setEditable(false);
		
		//商品名称
		spmcLabel = new RmsLabel("商品名称");
		spmcText = new RmsTextField(15);
		spmcText.setEditable(false);
		//商品编码
		spbmLabel = new RmsLabel("商品编码");
		spbmText = new RmsTextField(15);
		spbmText.setEditable(false);
		
		//库存数量
		kcslLabel = new RmsLabel("库存数量");
		kcslText = new RmsTextField(15);
		kcslText.setEditable(false);
		
		//库存金额
		kcjeLabel = new RmsLabel("库存金额");
		kcjeText = new RmsTextField(15);
		kcjeText.setEditable(false);
		
		//列
         String[] columnNames = { "类型", "价格", "对象"};       
         
         // 表格模型
         this.model = new CashDeskSpxxTableModel(columnNames);

         // 表格
         this.table = new RmsTable(this.model);
         //行高
         this.table.setRowHeight(20);
         //选中背景色
         this.table.setSelectionBackground(new Color(255,211,155));  
         //字体大小
         this.table.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize04));
         //单选
         this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // The scroll pane, not the table, is what gets added to the dialog. Its three columns
         // match the type, price and target values that queryData builds for each row.
         this.scrollPane = new RmsScrollPane(table);     
         
         //快捷方式        
         footPanel=new RmsPanel();
         //状态面板
         infoLabel = new RmsLabel("【ESC】返回");           
         infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME,Font.BOLD,14));
        
		
	}
    
    /**
     * 布局组件
     * @param owner 父窗口
     */
    private void layoutComponents(Component owner) {
    	//关闭设置
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setSize(new Dimension(750, 400));
		//不可伸缩
		this.setResizable(false);
		//居中显示
		this.setLocationRelativeTo(owner);
		//窗口标题
		this.setTitle("查询统计");
		//输入面板
		inputPanel.setLayout(new MigLayout("fillx","[left]"));
		inputPanel.add(inputLabel);
		
		inputPanel.add(inputText);
		//信息面板
		infoPanel.setLayout(new MigLayout("","[]10[]30[]10[]"));	
		
		//商品条码
		infoPanel.add(sptmLabel);
		infoPanel.add(sptmText);
		//销售单价
		infoPanel.add(xsdjLabel);
		infoPanel.add(xsdjText,"wrap");	
		//商品名称
		infoPanel.add(spmcLabel);
		infoPanel.add(spmcText,"wrap");		
		//商品编码
		infoPanel.add(spbmLabel);
		infoPanel.add(spbmText);	
		//库存数量
		infoPanel.add(kcslLabel);
		infoPanel.add(kcslText,"wrap");		
		//库存金额
		infoPanel.add(kcjeLabel);
		infoPanel.add(kcjeText);		
		//input面板
		headerPanel.setLayout(new BorderLayout());
		// The input row sits at the top left of the header with the detail panel under it. The
		// header goes north, the table fills the centre and the hint footer goes south.
		headerPanel.add(inputPanel, BorderLayout.WEST);
		headerPanel.add(infoPanel, BorderLayout.SOUTH);
		footPanel.add(infoLabel,"Center");
		this.setLayout(new BorderLayout());
		this.add(headerPanel, BorderLayout.NORTH);
		this.add(scrollPane, BorderLayout.CENTER);
		this.add(footPanel, BorderLayout.SOUTH);
	}
    
    /**
     * 设置键盘监听器
     */
    private void setKeyListener() {
    	
    	inputText.addKeyListener(new KeyAdapter() {

    		@Override
			public void keyPressed(KeyEvent e) {
				// Enter always queries, even when the trimmed text is empty, then clears and
				// refocuses the field for the next code.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					//正常获取
					queryData( inputText.getText().trim());
					inputText.setText("");
					inputText.requestFocus();
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN) {// 向下方向键——焦点转移至table
					// The down arrow hands focus to the table so its rows can be browsed with the
					// keyboard.
					table.requestFocus();
				}
				super.keyPressed(e);
			}

		});
	}


	/**
	 * 设置快捷键
	 */
	private void setActionMap() {
		//设置快捷键
		InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = this.getRootPane().getActionMap();

		// Bound in the root pane's WHEN_IN_FOCUSED_WINDOW map, so Esc closes the dialog whichever
		// component has focus, the table included.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);//ESC
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionESC();//关闭
			}
		});

    }
   

	/**
     * 返回键操作
     */
	private void doActionESC() {
		this.dispose();
		
	}


	/**
	 * 获取统计信息
	 * @param barcode 条码
	 */
	private void queryData(String barcode){ 
		
		// The table is emptied before the query. If nothing is found the table stays blank while
		// the text fields keep the previous product's values.
		model.setRowCount(0);
		
		JSONObject jo = Json.JO();
		jo.put("SPBM01", barcode);
		// The request pairs the barcode with the XSBM01 value of the user record held in PosDM.
		jo.put("BM01", PosDM.joUser.getString("XSBM01"));
		
		JSONArray ja=Json.JA();
		// Any exception from getting or running the CXTJ action is logged and leaves ja as the
		// empty array. The user then sees the same not-found warning as for a real miss.
		try {
			IAction cxtjAction = Api.getAction("CXTJ");
			ja = cxtjAction.selectList(jo);
		} catch (Exception e) {			
			RtLogger.error(e);
		}

		// An empty result shows tip0 with the barcode and stops. Otherwise only the first element
		// of ja is read, and any further records are not shown.
		if (ja.isEmpty()) {
			Dialog.showWarning(String.format(this.tip0, barcode));
			return;
		}
        //显示
		JSONObject jocjxx = ja.getJSONObject(0);
		//商品条码
		this.sptmText.setText(jocjxx.getString("SPBM01"));
		//销售单价
		this.xsdjText.setText(Common.currency(jocjxx.getDouble("LSDJ")));
		//商品名称
		this.spmcText.setText(jocjxx.getString("SPXX04"));
		//商品编码
		this.spbmText.setText(jocjxx.getString("SPXX02"));
		//库存数量
		this.kcslText.setText(Common.currency(jocjxx.getDouble("KCSL")));
		//库存金额
		this.kcjeText.setText(Common.currency(jocjxx.getDouble("KCJE")));
		
        
        //表格
        if (jocjxx.getDouble("VIPJG") > 0.0D) {
          // Only a VIPJG above zero adds a row. For example, a VIPJG of 8.5 adds one row holding
          // the currency-formatted price between the fixed type and target labels.
          JSONArray rowData = Json.JA();
          rowData.add("长期会员");
          rowData.add(Common.currency(jocjxx.getDouble("VIPJG")));
          rowData.add("会员价");
          insertRow(rowData.toArray());
        }       
      
	}
    /**
     * 将记录填入JTable，最后一行选中并滚动至可见
     * 
     * @param rowData
     *          类型、价格、对象
     */
    private void insertRow(Object[] rowData) {
        // The new last row, at index rowCount - 1, is selected and scrolled into view. The table
        // is cleared before each query, so here the single added row is index 0.
        this.model.addRow(rowData);
        int rowCount = this.table.getRowCount();
        this.table.getSelectionModel().setSelectionInterval(rowCount - 1, rowCount - 1);
        Rectangle rect = this.table.getCellRect(rowCount - 1, 0, true);
        this.table.scrollRectToVisible(rect);
    }
}
