/*
 * Lists the locally stored retail orders that still need uploading and uploads them when F10 is
 * pressed. The shared jaLSD array links the steps: queryLSDForSCBJ fills it from the local store,
 * refreshTable draws one row per entry from it, and doActionF10 writes each order's outcome back
 * into those same entries. When the dialog opens, initData loads and shows the pending orders, or
 * shows tip0 and hides if there are none. F10 re-queries, sends each order with its child records
 * to the upload interface, marks it uploaded when accepted, asks the owning CashDesk for an
 * operation record and redraws. ESC re-queries and hides.
 */
package com.quaroria.rms.forms.checkdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Log;
import com.quaroria.rms.utils.Tip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class QueryLocalDataDialog extends RmsDialog {
    private static final long serialVersionUID = 1L;
    
    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
    private int fontSize04 = Constants.GUI_FONT_SIZE04;
    private int fontSize06 = Constants.GUI_FONT_SIZE06;
    private RmsScrollPane centerPanel;
    private RmsPanel footerPanel;
    private RmsPanel contentPanel;
    
    private RmsTable table;
    @I18nRes("Grid")
    private RmsTableModel model;
    
    @I18nRes("Info")
    private RmsLabel info;
    
    @I18nRes("Tip0")
    private String tip0 = "没有需要上传的数据";
    @I18nRes("Tip1")
    private String tip1 = "未上传";
    @I18nRes("Tip2")
    private String tip2 = "上传成功!";
    @I18nRes("Tip3")
    private String tip3 = "上传失败!";
    private CashDesk parent;
    /**
     * Set by every query: 0 when no pending order was found, 1 otherwise.
     */
    public int CANCEL_STATUS = 0;
    /**
     * Holds one map per pending order, with at least the GSXX01 and LSDH keys. After an upload
     * attempt it may also hold an "error" entry that refreshTable shows.
     */
    JSONArray jaLSD = Json.JA();//零售单总表
    
    public QueryLocalDataDialog(Frame owner) {
        super(owner, "上传数据", true);
        
        // The owner must be a CashDesk, or this cast throws ClassCastException; a null owner
        // passes the cast.
        parent = (CashDesk) owner;
        
        initComponents(owner);
        
        layoutComponents();
        
        setActionMap();
        
        setKeyListener();
        
        // Data loads on windowOpened rather than in the constructor, so the query and any tip0
        // message happen only once the modal dialog is shown.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                QueryLocalDataDialog.this.initData();
            }
        });
    }
    
    private void initComponents(Frame owner) {
        
        setSize(600, 500);
        setResizable(false);
        setLocationRelativeTo(owner);
        
        // Clicking the window close button does nothing, so ESC is the only way out that
        // re-queries before hiding.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        String[] columnNames = new String[] { "零售单号", "本地状态" };
        // Column 0 holds the order number (LSDH) and column 1 the local status text.
        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(30);
        table.setSelectionBackground(new Color(255, 211, 155));
        table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnWidth(0, 260);
        
        centerPanel = new RmsScrollPane(table);
        
        footerPanel = new RmsPanel();
        contentPanel = new RmsPanel();
        info = new RmsLabel("【F10】上传数据\t\t【ESC】退出");
        info.setFont(new Font(fontName, Font.BOLD, fontSize06));
    }
    
    private void layoutComponents() {
        contentPanel.setLayout(new MigLayout("wrap", "[center]"));
        contentPanel.add(info, "wrap");
        
        footerPanel.add(contentPanel, "Center");
        
        setLayout(new BorderLayout());
        add(centerPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }
    
    private void setActionMap() {
        // WHEN_IN_FOCUSED_WINDOW makes F10 and ESC work whichever component inside the dialog has
        // focus.
        InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = this.getRootPane().getActionMap();
        
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);
        im.put(ks, "F10");
        am.put("F10", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doActionF10();
            }
        });
        
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        im.put(ks, "ESC");
        am.put("ESC", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doActionESC();
            }
        });
        
    }
    
    private void setKeyListener() {
        
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F10) {
                    doActionF10();
                    e.consume(); // else the window's F10 binding runs it again and the list empties
                }
            }
        });
        
        // Unbinding Enter in this table alone means Enter no longer moves the selection to the next
        // row here; other tables keep it.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
    }
    
    /**
     * Setting min, max, preferred and current width to the same value fixes the column at that
     * width.
     */
    private void setColumnWidth(int index, int width) {
        TableColumn tc = table.getColumnModel().getColumn(index);
        tc.setMaxWidth(width);
        tc.setPreferredWidth(width);
        tc.setMinWidth(width);
        tc.setWidth(width);
    }
    
    /**
     * 查询需要上传的零售单
     */
    private void queryLSDForSCBJ() {
        try {
            RmsLsdHandler lsdHandler = new RmsLsdHandler();
            // The result is rebuilt from the store on every call, so any "error" text left from an
            // earlier run is dropped. Orders already marked uploaded no longer appear.
            jaLSD = Json.toJA(lsdHandler.selectLSDOrderByLSDH());
        } catch (Exception e) {
            Log.error(e);
            jaLSD = Json.JA();
        }
        // If the query throws, the list is emptied, so no stale row is shown or uploaded again.
        if (jaLSD.isEmpty()) {
            CANCEL_STATUS=0;
        } else {
            CANCEL_STATUS=1;
        }
    }
    
    private void refreshTable() {
        model.setRowCount(0);
        for (Object o : jaLSD) {
            JSONObject jo = Json.toJO(o);
            JSONArray row = Json.JA();
            row.add(jo.getString("LSDH"));
            // The "error" key carries every outcome text, including tip2 on success. A row without
            // it shows tip1, which also covers an upload whose response was empty or had a blank
            // message.
            row.add(jo.containsKey("error") ? jo.get("error") : tip1);
            model.addRow(row.toArray());
        }
    }
    
    private void initData() {
        queryLSDForSCBJ();
        // Even after hiding, refreshTable still runs, and it clears the model when there are no
        // rows.
        if (jaLSD.isEmpty()) {
            Tip.info(tip0);
            setVisible(false);
            parent.repaint();
        }
        refreshTable();
    }
    
    private void doActionESC() {
        // Re-querying before hiding leaves CANCEL_STATUS matching the orders still pending when
        // the dialog closes.
        queryLSDForSCBJ();
        setVisible(false);
        parent.repaint();
    }
    
    private void doActionF10() {
        // Re-querying first means only orders still unmarked are sent, so pressing F10 twice does
        // not resend orders that were accepted.
        queryLSDForSCBJ();
        JSONArray ja = jaLSD;
        Map<String, Object> lsdMap = null;
        try {
            RmsLsdHandler lsdHandler = new RmsLsdHandler();
            if (!ja.isEmpty()) {
                for (int i = 0; i < ja.size(); i++) {
                    // lsdMap is the entry stored in jaLSD itself, so the "error" values put on it
                    // below are what refreshTable displays.
                    lsdMap = (Map<String, Object>) ja.get(i);
                    
                    JSONObject lsdJson = Json.toJO(lsdMap);
                    // ZDS is the total number of pending orders and YSCDS is always 1. With three
                    // pending orders, each of the three requests carries ZDS 3 and YSCDS 1.
                    lsdJson.put("ZDS", ja.size());
                    lsdJson.put("YSCDS", 1);
                    
                    // 查询单笔零售单明细表
                    List<Map<String, Object>> listLSDMX = lsdHandler.selectLSDMXByLSDHandGSXX(
                            lsdMap.get("GSXX01").toString(), lsdMap.get("LSDH").toString());
                    lsdJson.put("LSDMX", listLSDMX);
                    // 查询单笔收款表
                    List<Map<String, Object>> listLSDSK = lsdHandler.selectLSDSKByLSDHandGSXX(
                            lsdMap.get("GSXX01").toString(), lsdMap.get("LSDH").toString());
                    lsdJson.put("LSDSK", listLSDSK);
                    // 查询结算明细
                    List<Map<String, Object>> listLSDSKJEMX = lsdHandler
                            .selectLSDSKJEMXByLSDHandGSXX(lsdMap.get("GSXX01").toString(),
                                    lsdMap.get("LSDH").toString());
                    lsdJson.put("LSDSKJEMX", listLSDSKJEMX);
                    // 查询优惠券
                    List<Map<String, Object>> listLSDYHQ = lsdHandler.selectLSDYHQByLSDHandGSXX(
                            lsdMap.get("GSXX01").toString(), lsdMap.get("LSDH").toString());
                    lsdJson.put("LSDYHQ", listLSDYHQ);
                    // 查询XSYQ记录
                    List<Map<String, Object>> listLSDXSYQ = lsdHandler
                            .selectLSDXSYQJLByLSDHandGSXX(lsdMap.get("GSXX01").toString(),
                                    lsdMap.get("LSDH").toString());
                    lsdJson.put("LSDXSYQ", listLSDXSYQ);
                    
                    // This inner catch keeps one failed request or update from stopping the loop.
                    // That order is shown as tip3 and the next one is tried.
                    try {
                        // 调用接口上传零售单
                        JSONObject result = HttpApi.getScmJO("jl.tjgl.rms.lsd.sc", lsdJson);
                        // A null or empty response leaves the order unmarked and adds no status,
                        // so it is offered again on the next query.
                        if (result != null && result.size() > 0) {
                            // MSGID "S" means the interface accepted the order. The flag is
                            // updated so the next query no longer returns it.
                            if ("S".equals(result.getString("MSGID"))) {
                                // 更新零售单总表SCBJ标识
                                lsdHandler.updateLSDSCBJByLSDH(lsdMap.get("GSXX01").toString(),
                                        lsdMap.get("LSDH").toString());
                                lsdMap.put("error", tip2);
                            } else if ("E".equals(result.getString("MSGID"))) {
                                // 接口返回错误信息中包含有 违反唯一约束条件/精度 文字时，更新零售单总表SCBJ标识
                                String zhStr = result.getString("MESSAGE").replaceAll("[^\\u4e00-\\u9fa5]", "");
                                if (!Common.isBlank(zhStr)) {
                                    // A unique-constraint message or a message mentioning
                                    // precision still marks the order uploaded, so it is not
                                    // retried. Any other "E" message leaves it pending but shows
                                    // its text.
                                    if (zhStr.contains("违反唯一约束条件")) {
                                        lsdHandler.updateLSDSCBJByLSDH(
                                                lsdMap.get("GSXX01").toString(),
                                                lsdMap.get("LSDH").toString());
                                        
                                    } else if (zhStr.contains("精度")) {
                                        lsdHandler.updateLSDSCBJByLSDH(
                                                lsdMap.get("GSXX01").toString(),
                                                lsdMap.get("LSDH").toString());
                                    }
                                    lsdMap.put("error",
                                            result.getString("MESSAGE").replaceAll("[^\\u4e00-\\u9fa5]", ""));
                                }
                            } else {
                                // Any MSGID other than "S" or "E" counts as a failure and is not
                                // marked.
                                lsdMap.put("error", tip3);
                            }
                        }
                    } catch (Exception e) {
                        lsdMap.put("error", tip3);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        // 生成操作记录
        try {
            // The record is requested after the loop whether or not the uploads failed, and any
            // exception here is swallowed so the table still refreshes.
            parent.generateRMS_LSD_WGCZJL();
        } catch (Exception e) {
        }
        refreshTable();
    }
    
    /**
     * This entry point passes a null owner, so the dialog has no CashDesk parent.
     */
    public static void main(String[] args) {
        QueryLocalDataDialog q = new QueryLocalDataDialog(null);
        q.setVisible(true);
    }
    
}
