/*
 * Runs the cash desk's startup checks behind a modal progress dialog. When the window opens, one
 * pool task works through these steps in order: add missing columns to the local tables, check
 * three devices, probe the server to set the online flag, upload offline sales, refresh the
 * promotion rules and load them, then close the dialog or exit. A second queued task refreshes the
 * offline master data. Blocking work stays on the pool thread, and icon changes are posted to the
 * Swing event thread with invokeLater. Status flags live in PosDM and Constants, and the
 * offline-data flag is kept between runs in data_status.properties in the working directory.
 */
package com.quaroria.rms.forms.downloaddialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.api.Downloader;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.ThreadPool;
import com.quaroria.rms.utils.Tip;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

/**
 * Status rows show a spinner while a step runs, then a check or a cross; the upload row shows a
 * count instead. attachCashDesk must be called before the dialog is shown.
 */
public class DownMasterData extends RmsDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the single key data_status, "1" or "0", mirroring PosDM.offline_data_status; the
     * static initializer fills it and store rewrites it.
     */
    public final static Properties DATA_STATUS = new Properties();
    /**
     * Set once by the static initializer when the class loads, so store can rely on it being
     * non-null.
     */
    private static File file = null;

    /**
     * Copies the in-memory offline flag into the property, then rewrites the whole properties
     * file; any I/O error is only logged.
     */
    public static void store() {
        if (PosDM.offline_data_status) {
            DATA_STATUS.setProperty("data_status", "1");
        } else {
            DATA_STATUS.setProperty("data_status", "0");
        }
        // Recreates the file if it was removed after class loading; if creation fails the write
        // below is still attempted.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                RtLogger.error(e);
            }
        }
        // The stored comment holds the current time as yyyy/MM/dd HH:mm:ss.
        try (FileOutputStream out = new FileOutputStream(file)) {
            DATA_STATUS.store(out,
                    "Update time:"
                            + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        } catch (IOException e) {
            RtLogger.error(e);
        }
    }

    static {
        // Builds the path from the working directory, e.g. a working directory of C:\pos gives
        // C:\pos\data_status.properties.
        String fileUrl = System.getProperty("user.dir")
                + System.getProperty("file.separator") + "data_status.properties";
        file = new File(fileUrl);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                RtLogger.error(e);
            }
        }
        try {
            // On first run the file was just created empty, so no keys load.
            DATA_STATUS.load(new FileInputStream(file));
        } catch (IOException e) {
            RtLogger.error(e);
        }
        // A missing key or any value other than "1" leaves the flag false, so offline selling
        // stays off until a full master-data download succeeds.
        if ("1".equals(DATA_STATUS.getProperty("data_status"))) {
            PosDM.offline_data_status = true;
        } else {
            PosDM.offline_data_status = false;
        }
    }

    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    /**
     * Also sizes the three status icons below; field initializers run in declaration order, so
     * this is set before they are built.
     */
    private int fontTitleSize = Constants.GUI_DEFAULT_FONT_SIZE;

    @I18nRes("SystemInitialization")
    private RmsLabel titleLabel;

    @I18nRes("CashBox")
    private RmsLabel device_qx;

    @I18nRes("SecondDisplay")
    private RmsLabel device_kx;

    @I18nRes("Printer")
    private RmsLabel device_dyj;

    @I18nRes("Network")
    private RmsLabel network;

    @I18nRes("OfflineData")
    private RmsLabel jcData;

    @I18nRes("DownloadSalesRules")
    private RmsLabel ruleData;

    @I18nRes("LoadingRules")
    private RmsLabel initRule;
    
    @I18nRes("UploadSales")
    private RmsLabel scData;

    /**
     * Value labels shown to the right of each caption; they carry the status icon, or the upload
     * count for scData_text.
     */
    private RmsLabel device_qx_text;
    private RmsLabel device_kx_text;
    private RmsLabel device_dyj_text;
    private RmsLabel network_text;
    private RmsLabel jcData_text;
    private RmsLabel ruleData_text;
    private RmsLabel initRule_text;
    private RmsLabel scData_text;

    /**
     * The three icons are shared by all status labels: success, failure and in progress.
     */
    private Icon success = IconFontSwing.buildIcon(FontAwesome.CHECK,
            fontTitleSize);
    private Icon bad = IconFontSwing.buildIcon(FontAwesome.TIMES, fontTitleSize);
    private Icon loading = IconFontSwing.buildIcon(FontAwesome.SPINNER,
            fontTitleSize);

    /**
     * Used by initNetwork, uploadLsd and done, so it must be attached before the window opens.
     */
    private CashDesk cashDesk;

    /**
     * Because the dialog is modal, the caller of setVisible(true) stays blocked until done hides
     * the dialog or exits the program. Work starts only from windowOpened, so nothing runs until
     * the dialog is actually shown.
     */
    public DownMasterData(Frame owner) {
        super(owner, "初始化程序", true);
        initComponents(this);
        layoutComponents();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                initData();
            }
        });
    }

    private void initComponents(Component owner) {
        setSize(300, 300);
        setResizable(false);
        setLocationRelativeTo(owner);
        // The user cannot close the dialog; only done ends it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        titleLabel = new RmsLabel("正在初始化，请等待...");
        titleLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

        device_qx = new RmsLabel("钱箱");
        device_qx_text = new RmsLabel();
        device_kx = new RmsLabel("客显");
        device_kx_text = new RmsLabel();
        device_dyj = new RmsLabel("打印机");
        device_dyj_text = new RmsLabel();
        network = new RmsLabel("网络");
        network_text = new RmsLabel();
        jcData = new RmsLabel("下载脱机数据");
        jcData_text = new RmsLabel();
        ruleData = new RmsLabel("下载促销规则");
        ruleData_text = new RmsLabel();
        initRule = new RmsLabel("启动规则引擎");
        initRule_text = new RmsLabel();
        scData = new RmsLabel("上传零售单");
        scData_text = new RmsLabel();
    }

    /**
     * Two MigLayout columns, caption and status, with each row ending in wrap. The upload row
     * comes before the rule rows, matching the order the steps run in.
     */
    private void layoutComponents() {
        setLayout(new MigLayout("wrap", "[][]"));
        add(titleLabel, "wrap");
        add(device_qx, "");
        add(device_qx_text, "wrap");
        add(device_kx, "");
        add(device_kx_text, "wrap");
        add(device_dyj, "");
        add(device_dyj_text, "wrap");
        add(network, "");
        add(network_text, "wrap");
        add(scData, "");
        add(scData_text, "wrap");
        add(ruleData, "");
        add(ruleData_text, "wrap");
        add(initRule, "");
        add(initRule_text, "wrap");
    }

    public void attachCashDesk(CashDesk cashDesk) {
        this.cashDesk = cashDesk;
    }

    /**
     * The steps run one after another on a single pool thread. Each later step catches its own
     * failures, so one failure does not stop the rest. done decides the outcome from
     * initRule_status alone.
     */
    public void initData() {
        ThreadPool.pool.execute(new Runnable() {
            @Override
            public void run() {
                initSQL();
                initDevice();
                initNetwork();
                uploadLsd();
                downLoadRuleCreate();
                downloadRule();
                initRule();
                done();
            }
        });
        // Master data downloads on a second pool task; the pool runs one task at a time, so it starts
        // after the chain above, once initNetwork has set SYS_POS_ONLINE. The dialog closes (and the
        // login shows) while this task is still working.
        downloadMasterData();
    }

    /**
     * The checks are wrapped in invokeLater, so Api.checkDevice runs on the event thread and the
     * pool chain moves on without waiting for them. Each device is checked separately, so a cross
     * on one does not skip the others.
     */
    public void initDevice() {
        // 钱箱
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                device_qx_text.setIcon(loading);
                try {
                    Api.checkDevice("device.cashdrawer");
                    device_qx_text.setIcon(success);
                } catch (Exception e) {
                    device_qx_text.setIcon(bad);
                }

                // 客显
                device_kx_text.setIcon(loading);
                try {
                    Api.checkDevice("device.linedisplay");
                    device_kx_text.setIcon(success);
                } catch (Exception e) {
                    device_kx_text.setIcon(bad);
                }

                device_dyj_text.setIcon(loading);
                try {
                    Api.checkDevice("device.printer");
                    device_dyj_text.setIcon(success);
                } catch (Exception e) {
                    device_dyj_text.setIcon(bad);
                }
            }
        });
    }

    /**
     * Only whether the post throws matters; the response is discarded. On success SYS_POS_ONLINE
     * becomes true, and uploadLsd, downloadRule and downloadMasterData all test that flag. On
     * failure the flag is left as it was.
     */
    private void initNetwork() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    network_text.setIcon(loading);
                }
            });
            HttpApi.postScmJO(Constants.DOWN_SYSDATE_URL, null, false,
                    5000, 5000);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    network_text.setIcon(success);
                }
            });
            // Set on the pool thread before the later steps in the same chain read it.
            Constants.SYS_POS_ONLINE = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    cashDesk.setSYS_POS_ONLINE();
                }

            });
        } catch (Exception e1) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    network_text.setIcon(bad);
                }
            });
        }
    }

    /**
     * Recreates the version table through Downloader and refills it. When the server version is
     * known, it then runs the local SQL upgrade scripts through modiTableStruct. Any error is
     * logged and swallowed.
     */
    public void downloadVersion() {
        try {
            Downloader dl = new Downloader();
            dl.createVersion();
            dl.deleteVersion();
            dl.insertVersion();
            if (Constants.SYS_SERVER_VERSION != null) {
                modiTableStruct();
            }
        } catch (Exception e) {
            RtLogger.error(this, e);
        }
    }

    /**
     * Runs only when online. generateRMS_LSD returns the number of sales sent, e.g. 3, which
     * becomes the row text "3" and a tip. An error logs and shows "0"; offline shows a cross.
     */
    private void uploadLsd() {
        if (Constants.SYS_POS_ONLINE) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scData_text.setIcon(loading);
                    }
                });
                int res = cashDesk.generateRMS_LSD();
                SwingUtilities.invokeLater(new Runnable() {
                	@Override
                	public void run() {
	                	scData_text.setText(String.valueOf(res));
	                	scData_text.setIcon(null);
	                	Tip.info(String.format("已上传脱机数据[%d]条", res));
                	}
                });
            } catch (Exception e) {
                RtLogger.error(this, e);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                    	scData_text.setIcon(null);
                    	scData_text.setText("0");
                    }
                });
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                	scData_text.setIcon(bad);
                }
            });
        }
    }

    /**
     * Unlike downloadRule, this runs even offline, so createRule is reached on every start. An
     * exception here is not caught and would end the pool task before the remaining steps and
     * done.
     */
    private void downLoadRuleCreate() {
        Downloader dl = new Downloader();
        dl.createRule();
    }

    /**
     * Sets PosDM.ruleData_status from the outcome when online. createRule is called again before
     * getRule fetches the rules. When offline, only the cross is shown and the status flag is not
     * touched.
     */
    private void downloadRule() {
        if (Constants.SYS_POS_ONLINE) {
            try {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ruleData_text.setIcon(loading);
                    }
                });
                Downloader dl = new Downloader();
                dl.createRule();
                dl.getRule();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ruleData_text.setIcon(success);
                    }
                });
                PosDM.ruleData_status = true;
            } catch (Exception e) {
                PosDM.ruleData_status = false;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ruleData_text.setIcon(bad);
                    }
                });
                RtLogger.error(this, e);
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ruleData_text.setIcon(bad);
                }
            });
        }
    }

    /**
     * Catches Throwable, so errors thrown while loading the rule packages, not just exceptions,
     * count as failure. initRule_status is the only flag done looks at.
     */
    private void initRule() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initRule_text.setIcon(loading);
                }
            });
            PosDM.knowledge.addAllPackage();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initRule_text.setIcon(success);
                }
            });
            PosDM.initRule_status = true;
        } catch (Throwable e) {
            PosDM.initRule_status = false;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initRule_text.setIcon(bad);
                }
            });
            RtLogger.error(this, e);
            e.printStackTrace();
        }
    }

    /**
     * If initRule failed the program tells so and exits.
     */
    private void done() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs on the event thread and reads the flag written earlier by the pool thread.
                // On success it hides the dialog, repaints the cash desk and disposes the dialog.
                if (PosDM.initRule_status) {
                    setVisible(false);
                    cashDesk.repaint();
                    dispose();
                } else {
                    Dialog.showError(I18nText.TEXT.tip3);
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Queued as a separate pool task. When offline, the whole body is skipped, including the
     * finally block, so the stored flag from the previous run is kept. Each table is created and
     * then filled in a fixed order, and the first exception stops all later tables.
     */
    private void downloadMasterData() {
        ThreadPool.pool.execute(new Runnable() {
            @Override
            public void run() {
                if (Constants.SYS_POS_ONLINE) {
                    try {
                        Downloader dl = new Downloader();
                        // 人员信息
                        dl.createRYXX();
                        dl.getRYXX();
                        // 操作员
                        dl.createCZY();
                        dl.getCZY();
                        // POS权限
                        dl.createPOSQX();
                        dl.insertPOSQX();
                        // 收款方式
                        dl.createSKFS();
                        dl.getSKFS();
                        // 机构折扣
                        dl.createJGZK();
                        dl.getJGZK();
                        // POS机
                        dl.createPOSSZ();
                        dl.getPOSSZ();
                        dl.createJLCONF();
                        dl.getJLCONF();
                        // POS端商品信息
                        dl.createMCSPXX();
                        dl.getMCSPXX();
                        // 组合商品明细
                        dl.createZHSP();
                        dl.getZHSP();
                        // 会员卡种
                        dl.createHYKZL();
                        dl.insertHYKZL();
                        // HYXX and VIP tables are only created here, with no download call.
                        dl.createHYXX();
                        // VIP信息
                        dl.createVIP();
                        // 券组别号记录
                        dl.createQZBHJL();
                        dl.getQZBHJL();
                        // 商品基础表
                        dl.createSPJG();
                        dl.getSPJG();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                jcData_text.setIcon(success);
                            }
                        });
                        // Reached only if every create and fill call above completed.
                        PosDM.jcData_status = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        PosDM.jcData_status = false;
                        RtLogger.error(this, e);
                    } finally {
                        // Runs in finally, so the flag and the file are written whether the
                        // download succeeded or failed. A download that failed part-way (tables
                        // already emptied or half refreshed) marks the offline data incomplete.
                        PosDM.offline_data_status = PosDM.jcData_status;
                        // The warning tip is shown whenever the download did not finish, including
                        // a failure part-way through.
                        if (!PosDM.offline_data_status) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Tip.error("由于本机数据不完整，不能支持断网销售");
                                }
                            });
                        }
                        store();
                    }
                }
            }
        });
    }

    /**
     * The first VERSION call, with CZLX 0 and POSIP, returns rows carrying BBH. For each BBH it
     * looks for <BBH>.sql in the working directory and executes it, e.g. BBH V12 gives V12.sql.
     * The statements that ran are then sent back in one call with CZLX 1.
     */
    private void modiTableStruct() {
        JSONObject jo = Json.JO();
        // POSIP carries Constants.SYS_MAC_ADDRESS.
        jo.put("POSIP", Constants.SYS_MAC_ADDRESS);
        jo.put("CZLX", 0);
        IAction action = Api.getAction("VERSION");
        JSONArray ja = action.selectList(jo);

        // An empty or null reply means there is nothing to run and nothing to report.
        if (ja == null || ja.isEmpty()) {
            return;
        }
        JSONArray jaVERSION = Json.JA();
        String dir = System.getProperty("user.dir")
                + System.getProperty("file.separator");
        for (Object obj : ja) {
            JSONObject joxx = Json.toJO(obj);
            JSONObject joVERSION = Json.JO();
            String fileversion = dir + joxx.getString("BBH") + ".sql";
            File fileVERSION = new File(fileversion);
            try {
                // 执行版本对应的SQL文件并记录执行的语句
                if (fileVERSION.exists()) {
                    // 如果存在此文件执行里面语句
                    String sJB = execFileSql(fileVERSION);
                    joVERSION.put("BBH", joxx.getString("BBH"));
                    joVERSION.put("XSBM01", Constants.SERVER_SCM_DEPTID);
                    joVERSION.put("POSIP", Constants.SYS_MAC_ADDRESS);
                    joVERSION.put("JB", sJB);
                    jaVERSION.add(joVERSION);
                }
            } catch (Exception e) {
                RtLogger.error(this, e);
            }

        }
        // The report is sent only if at least one script file was found.
        if (!jaVERSION.isEmpty()) {
            JSONObject joVERSION = Json.JO();
            joVERSION.put("CZLX", 1);
            joVERSION.put("VERSION", jaVERSION);
            // 回传执行结果
            action.selectList(joVERSION);
        }
    }


    /**
     * Treats each non-blank line as one statement, so a statement spread over several lines would
     * be run piece by piece. Lines that ran are joined with no separator; e.g. lines "A;" and
     * "B;", with B failing, give "A;". A read error returns "".
     */
    private String execFileSql(File fileVERSION) {
        // 逐行执行SQL文件，返回执行成功的语句
        String result = "";
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(fileVERSION));
            String s = null;
            PosHandler posHandler = new PosHandler();
            while ((s = br.readLine()) != null) {
                if (!Common.isBlank(s)) {
                    try {
                        posHandler.tSQL(s);
                        sb.append(s);
                    } catch (Exception e) {
                        // 忽略执行失败的语句
                    }
                }
            }
            br.close();
            result = sb.toString();
        } catch (Exception e) {
           RtLogger.error(this, e);
        }
        return result;
    }

    /**
     * Splits "yyyy-MM-dd|HH:mm:ss" into a date part and a time part, e.g. "2020-01-02" and
     * "10:11:12". Each part is picked by its length: 10 characters means the date, anything else
     * means the time. The Windows cmd date and time commands then set the clock. An unparsable
     * input leaves date null, and format then throws.
     */
    private void setSysdate(String sysdate) {
        SimpleDateFormat getDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = getDate.parse(sysdate);
        } catch (Exception e1) {
            RtLogger.error(this, e1);
        }
        // The pipe separates the two parts. A parsed date always gives a 10-character date and an
        // 8-character time, which is what the loop's length test relies on.
        SimpleDateFormat setDate = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss");
        String[] times = setDate.format(date).split("\\|", 2);
        for (String time : times) {
            if (time.length() == 10) {
                try {
                    // Runtime.exec starts the command and does not wait for it to finish; only a
                    // failure to launch it is logged.
                    Runtime.getRuntime().exec("cmd /c date " + time);
                } catch (IOException e) {
                    RtLogger.error(this, e);
                }
            } else {
                try {
                    Runtime.getRuntime().exec("cmd /c time " + time);
                } catch (IOException e) {
                    RtLogger.error(this, e);
                }
            }
        }
    }

    /**
     * Brings older local schemas up to date by adding each missing column. Every check sits in its
     * own try, so one failure does not block the others, and failures are silently dropped.
     * RMS_LSD, RMS_LSDMX and RMS_LSDSK go through PosHandler, while RMS_SKFS and RMS_SPJG go
     * through RmsHandler. It runs first in the chain, so later steps see the new columns. A new
     * column needs its own block that uses the right handler.
     */
    private void initSQL() {
        PosHandler posHandler = new PosHandler();
        RmsHandler rmsHandler = new RmsHandler();
        try {
            // checkColumnExist is given the handler's handle, the object type "table", the table
            // name and the column name; the ALTER runs only when it reports the column absent.
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDMX", "SGXGJE")) {
                posHandler
                        .execSQL(" alter table RMS_LSDMX add column SGXGJE numeric(16,4) default 0;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(rmsHandler.getHandle(), "table",
                    "RMS_SKFS", "XH")) {
                rmsHandler
                        .execSQL(" alter table RMS_SKFS add column XH numeric(4) default 0;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSD", "YDH")) {
                posHandler
                        .execSQL(" alter table RMS_LSD add column YDH varchar(50);");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDMX", "THSL")) {
                posHandler
                        .execSQL(" alter table RMS_LSDMX add column THSL numeric(16,4) default 0;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDSK", "SKFS06")) {
                posHandler
                        .execSQL(" alter table RMS_LSDSK add column SKFS06 smallint;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDSK", "XJQJE")) {
                posHandler
                        .execSQL(" alter table RMS_LSDSK add column XJQJE numeric(16,4) default 0;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDSK", "ZKQJE")) {
                posHandler
                        .execSQL(" alter table RMS_LSDSK add column ZKQJE numeric(16,4) default 0;");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(posHandler.getHandle(), "table",
                    "RMS_LSDSK", "SKFSMC")) {
                posHandler
                        .execSQL(" alter table RMS_LSDSK add column SKFSMC nvarchar(20);");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(rmsHandler.getHandle(), "table",
                    "RMS_SPJG", "SPFL02")) {
                rmsHandler
                        .execSQL(" alter table RMS_SPJG add column SPFL02 nvarchar(200);");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(rmsHandler.getHandle(), "table",
                    "RMS_SPJG", "SP_SPFL01")) {
                rmsHandler
                        .execSQL(" alter table RMS_SPJG add column SP_SPFL01 nvarchar(200);");
            }
        } catch (Exception e) {

        }
        try {
            if (!Downloader.checkColumnExist(rmsHandler.getHandle(), "table",
                    "RMS_SPJG", "SP_SPFL02")) {
                rmsHandler
                        .execSQL(" alter table RMS_SPJG add column SP_SPFL02 nvarchar(200);");
            }
        } catch (Exception e) {

        }
    }

}
