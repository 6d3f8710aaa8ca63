/*
 * Fills the program's global settings once, in a static initializer that runs the first time the
 * class is used. It first looks up the MAC address, IP address and host name. It then gives each
 * other field a built-in default and replaces it with any non-blank value from Config.RMS (SYS,
 * GUI, HTTP, SERVER, I18N, DEVICE, IOC, TEXT) or Config.RES (DOWN, AD), while server host, name
 * and token start from WiniConfig's System section. Config and WiniConfig must be usable before
 * this class loads, since an exception thrown here aborts class initialization. The fields are
 * public and non-final, so other code can reassign them.
 */
package com.quaroria.rms.config;

import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 常量
 */
public class Constants {
	// MAC地址
	public static String SYS_MAC_ADDRESS;
	// 主机地址
	public static String SYS_HOST_ADDRESS;
	// 主机名
	public static String SYS_HOST_NAME;
	// 打印方式
	public static int    SYS_PRINT_MODE;
	// 软件版本
	public static String SYS_CLIENT_VERSION;
	// 后台版本
	public static String SYS_SERVER_VERSION;
	// 系统名称
	public static String SYS_NAME;
	// 是否记录数据库裸SQL日志
	public static boolean SYS_DBLOG_ENABLED;
	// POS系统名称
	public static String SYS_POS_NAME;
	// POS是否在线
	public static boolean SYS_POS_ONLINE;
	
	
	
	// 字体-宋体
	public static String GUI_FONT_NAME_SIMSUN;
	// 字体-仿宋
	public static String GUI_FONT_NAME_SIMFANG;
	// 字体-楷体
	public static String GUI_FONT_NAME_SIMKAI;
	// 字体-黑体
	public static String GUI_FONT_NAME_SIMHEI;
	// 字体-微软雅黑
	public static String GUI_FONT_NAME_MSYH;
	// 字体-Courier New
	public static String GUI_FONT_NAME_COURIER_NEW;
	// 字体-Consolas
	public static String GUI_FONT_NAME_CONSOLAS;
	
	// 默认字体
	public static String GUI_DEFAULT_FONT_NAME;

	// 默认字号
	public static int GUI_DEFAULT_FONT_SIZE;

	// 最大显示的提示信息的字符数(每一行最多显示多少个字符)
	public static int GUI_TIP_MAX_COLUMNS;

	// 最大显示的提示信息的行数
	public static int GUI_TIP_MAX_ROWS;
	
	// 字号1
	public static int GUI_FONT_SIZE01;
	
	// 字号2
	public static int GUI_FONT_SIZE02;
	
	// 字号3
	public static int GUI_FONT_SIZE03;
	
	// 字号4
	public static int GUI_FONT_SIZE04;
	
	// 字号5
	public static int GUI_FONT_SIZE05;
	
	// 字号6
	public static int GUI_FONT_SIZE06;
	
	// 字号7
	public static int GUI_FONT_SIZE07;
	
	// 字号8
	public static int GUI_FONT_SIZE08;
	
	// 字号9
	public static int GUI_FONT_SIZE09;

	// 字号10
	public static int GUI_FONT_SIZE10;
	
	// 字号11
	public static int GUI_FONT_SIZE11;
	
	// 字号12
	public static int GUI_FONT_SIZE12;

	// 主题
	public static String GUI_SKIN_NAME;
	
	// 连接超时时间
	public static int HTTP_CONNECT_TIMEOUT;
	// 数据传输超时时间
	public static int HTTP_READ_TIMEOUT;

	
	// 平台左侧人员ID
	public static String SERVER_SCM_PERSONID;
	// 平台左侧机构ID
	public static String SERVER_SCM_COMPANYID;
	// 后台域名
	public static String SERVER_SCM_HOST;
	// 当前 机构名称
	public static String SERVER_SCM_NAME;
	// 当前机构选择的实体单位编号
	public static String SERVER_SCM_DEPTID;
	// 当前员工的token值
	public static String SERVER_SCM_TOKEN;
	
	// 默认语言
	public static String I18N_DEFAULT;
	// 当前语言
	public static String I18N_CURRENT;

	/**
	 * Charset name for text sent to the device ports; the initializer sets a default and a
	 * non-blank DEVICE_PORT_CHARSET in the DEVICE section of Config.RMS replaces it.
	 */
	public static String DEVICE_PORT_CHARSET;
	
	
	// 小票打印机端口号
	public static String DEVICE_RECEIPT_PRINTER;
	
	// 小票打印机
	public static int DEVICE_RECEIPT_PRINTER_BLANK_SPACE;
	
	// 小票打印机
	public static int DEVICE_RECEIPT_PRINTER_PAGE_WIDTH;
	
	// 钱箱端口号
	public static String DEVICE_CASH_DRAWER;
	
	// 钱箱开钱箱指令
	public static byte[] DEVICE_CASH_DRAWER_OPENCMD;	
	
	// 顾显端口号
	public static String DEVICE_LINE_DISPLAY;

	// 顾显-每行显示的字符数
	public static int DEVICE_LINE_DISPLAY_MAX_CHARS;
	
	// 顾显-初始化指令
	public static byte[] DEVICE_LINE_DISPLAY_ESC_AT;

	// 顾显-清屏指令
	public static byte[] DEVICE_LINE_DISPLAY_CLR;
	
	
	// 顾显-数据开始指令
	public static byte[] DEVICE_LINE_DISPLAY_DATA_BEGIN;
	
	// 顾显-数据结束指令
	public static byte[] DEVICE_LINE_DISPLAY_DATA_END;
	
	// 顾显-: S1/目标/OFF(合计)
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_HI_OFF;
	
	// 顾显-: S1/目标/OFF(单价)
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_DJ_OFF;

	// 顾显-: S1/目标/OFF(数量)
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_ZJ_OFF;
	
	// 顾显-: S1/目标/OFF(收款)
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_SK_OFF;

	// 顾显-: S1/目标/OFF(找零)
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_ZL_OFF;

	
	// 顾显-合计/ON
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_HI_ON;
	
	// 顾显-单价/ON
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_DJ_ON;
	
	// 顾显-数量/ON
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON;
	
	// 顾显-收款额/ON
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_SK_ON;
	
	// 顾显-找零/ON
	public static byte[] DEVICE_LINE_DISPLAY_ESC_S_ZL_ON;
	

	// IOC模块名
	public static String IOC_MODULE_NAME;

	// 文本模板路径
	public static String TEXT_TEMPLATES_PATH;

	// DOWN-下载接口
	// 员工信息
	public static String DOWN_RYXX_URL;
	// 操作员信息
	public static String DOWN_CZY_URL;
	// 收款方式
	public static String DOWN_SKFS_URL;
	// sp价格
	public static String DOWN_SPJG_URL;
	// jgzk
	public static String DOWN_JGZK_URL;
	// 规则
	public static String DOWN_RULE_URL;
	// sphsdw
	public static String DOWN_SPHSDW_URL;
	// qzbhjl
	public static String DOWN_QZBHJL_URL;
	// 系统时间
	public static String DOWN_SYSDATE_URL;

	// POS设置
	public static String DOWN_POSSZ_URL;
	// 配置
	public static String DOWN_JLCONF_URL;
	// mcspxx
	public static String DOWN_MCSPXX_URL;
	// vip
	public static String DOWN_VIP_URL;
	// ZHSP
	public static String DOWN_ZHSP_URL;
	
	// 广告语-毫秒数
	public static int AD_TIME;
	
	// 广告语-内容
	public static List<String> AD_TEXT;
	
	static{
		// The three network lookups each catch their own error so one failure does not stop
		// the others; hardwareError records that any of them failed and message keeps only the
		// first error text.
		boolean hardwareError = false;
		String message = null;
		
		//初始化MAC地址
		try { SYS_MAC_ADDRESS = Common.getMACAddress(); } catch (RtException e) { hardwareError = true; if(message == null) message = e.getMessage(); }
		
		//初始化IP地址
		try { SYS_HOST_ADDRESS = Common.getHostAddress(); } catch (RtException e) { hardwareError = true; if(message == null) message = e.getMessage(); }
		
		//初始化主机名
		try { SYS_HOST_NAME = InetAddress.getLocalHost().getHostName(); } catch (UnknownHostException e) { hardwareError = true; if(message == null) message = e.getMessage(); }
		
		// Runs after all three lookups, so at most one dialog appears however many failed; the
		// field of each failed lookup stays null and initialization carries on with the settings
		// below.
		if (hardwareError) { 
			// String.format writes a null message as the text null, which is what the dialog shows
			// when the first exception carried no message.
			String errorMessage = String.format("当前网卡的网线未插好或该网卡有故障，系统可能无法正常使用\n\n%s", message);
			Dialog.showError(errorMessage);
		}

		// The default 0 stays when the key is blank; the blank check comes first so getInt is only
		// asked to parse a value that is present.
		SYS_PRINT_MODE = 0;
		if (!Common.isBlank(Config.RMS.getString("SYS", "SYS_PRINT_MODE"))) {
			SYS_PRINT_MODE = Config.RMS.getInt("SYS", "SYS_PRINT_MODE");
		}

		// Of these fixed values only SYS_NAME, SYS_DBLOG_ENABLED and SYS_POS_NAME can be replaced
		// from the SYS section below; the client version and SYS_POS_ONLINE keep what is set here.
		SYS_CLIENT_VERSION = "20220507.1";
		SYS_NAME = "JL RMS V10";
		SYS_DBLOG_ENABLED = false;
		SYS_POS_NAME = "JL POS V10";
		SYS_POS_ONLINE = false;
		
		if (!Common.isBlank(Config.RMS.getString("SYS", "SYS_NAME"))) {
			SYS_NAME = Config.RMS.getString("SYS", "SYS_NAME");
		}

		// Parsed with getBool only when the key is non-blank, otherwise raw SQL logging stays
		// false.
		if (!Common.isBlank(Config.RMS.getString("SYS", "SYS_DBLOG_ENABLED"))) {
			SYS_DBLOG_ENABLED = Config.RMS.getBool("SYS", "SYS_DBLOG_ENABLED");
		}
		
		if (!Common.isBlank(Config.RMS.getString("SYS", "SYS_POS_NAME"))) {
			SYS_POS_NAME = Config.RMS.getString("SYS", "SYS_POS_NAME");
		}
		
		// 字体-宋体
		GUI_FONT_NAME_SIMSUN = "宋体";
		// 字体-仿宋
		GUI_FONT_NAME_SIMFANG = "仿宋";
		// 字体-楷体
		GUI_FONT_NAME_SIMKAI = "楷体";
		// 字体-黑体
		GUI_FONT_NAME_SIMHEI = "黑体";
		// 字体-微软雅黑
		GUI_FONT_NAME_MSYH = "微软雅黑";
		// 字体-Courier New
		GUI_FONT_NAME_COURIER_NEW = "Courier New";
		// 字体-Consolas
		GUI_FONT_NAME_CONSOLAS = "Consolas";
		
		// 默认字体
		GUI_DEFAULT_FONT_NAME = GUI_FONT_NAME_MSYH;

		// 默认字号
		GUI_DEFAULT_FONT_SIZE = 12;

		// 最大显示的提示信息的字符数(每一行最多显示多少个字符)
		GUI_TIP_MAX_COLUMNS = 20;

		// 最大显示的提示信息的行数
		GUI_TIP_MAX_ROWS = 5;
		
		// Any non-blank font name is taken as given, with no check against the fonts the system
		// provides.
		if (!Common.isBlank(Config.RMS.getString("GUI", "GUI_DEFAULT_FONT_NAME"))) {
			GUI_DEFAULT_FONT_NAME = Config.RMS.getString("GUI", "GUI_DEFAULT_FONT_NAME");
		}

		if (!Common.isBlank(Config.RMS.getString("GUI", "GUI_DEFAULT_FONT_SIZE"))) {
			GUI_DEFAULT_FONT_SIZE = Config.RMS.getInt("GUI", "GUI_DEFAULT_FONT_SIZE");
			// Values below 1 fall back to 12, so a configured 0 or a negative size never reaches
			// the derived sizes below; for example a configured 0 ends as 12.
			if(GUI_DEFAULT_FONT_SIZE < 1) {
				GUI_DEFAULT_FONT_SIZE = 12;
			}
		}

		if (!Common.isBlank(Config.RMS.getString("GUI", "GUI_TIP_MAX_COLUMNS"))) {
			GUI_TIP_MAX_COLUMNS = Config.RMS.getInt("GUI", "GUI_TIP_MAX_COLUMNS");
			// The same rule as the font size: a value under 1 reverts to 20 columns here and to 5
			// rows in the next block.
			if(GUI_TIP_MAX_COLUMNS < 1) {
				GUI_TIP_MAX_COLUMNS = 20;
			}
		}

		if (!Common.isBlank(Config.RMS.getString("GUI", "GUI_TIP_MAX_ROWS"))) {
			GUI_TIP_MAX_ROWS = Config.RMS.getInt("GUI", "GUI_TIP_MAX_ROWS");
			if(GUI_TIP_MAX_ROWS < 1) {
				GUI_TIP_MAX_ROWS = 5;
			}
		}

		
		// Twelve steps of 2 points above the default, computed after the overrides: a default of
		// 12 gives 14, 16 and so on up to 36, and a configured 10 gives 12 through 34.
		GUI_FONT_SIZE01 = GUI_DEFAULT_FONT_SIZE + 2;
		GUI_FONT_SIZE02 = GUI_DEFAULT_FONT_SIZE + 4;
		GUI_FONT_SIZE03 = GUI_DEFAULT_FONT_SIZE + 6;
		GUI_FONT_SIZE04 = GUI_DEFAULT_FONT_SIZE + 8;
		GUI_FONT_SIZE05 = GUI_DEFAULT_FONT_SIZE + 10;
		GUI_FONT_SIZE06 = GUI_DEFAULT_FONT_SIZE + 12;
		GUI_FONT_SIZE07 = GUI_DEFAULT_FONT_SIZE + 14;
		GUI_FONT_SIZE08 = GUI_DEFAULT_FONT_SIZE + 16;
		GUI_FONT_SIZE09 = GUI_DEFAULT_FONT_SIZE + 18;
		GUI_FONT_SIZE10 = GUI_DEFAULT_FONT_SIZE + 20;
		GUI_FONT_SIZE11 = GUI_DEFAULT_FONT_SIZE + 22;
		GUI_FONT_SIZE12 = GUI_DEFAULT_FONT_SIZE + 24;
		
		// There is no built-in default, so GUI_SKIN_NAME stays null when the key is blank.
		if (!Common.isBlank(Config.RMS.getString("GUI", "GUI_SKIN_NAME"))) {
			GUI_SKIN_NAME = Config.RMS.getString("GUI", "GUI_SKIN_NAME");
		}

		
		// Only negative values fall back to 10000; a configured 0 is kept as it is.
		if (!Common.isBlank(Config.RMS.getString("HTTP", "HTTP_CONNECT_TIMEOUT"))) {
			HTTP_CONNECT_TIMEOUT = Config.RMS.getInt("HTTP", "HTTP_CONNECT_TIMEOUT");
			if(HTTP_CONNECT_TIMEOUT < 0) {
				HTTP_CONNECT_TIMEOUT = 10000;
			}
		} else {
			HTTP_CONNECT_TIMEOUT = 10000;
		}
		
		
		// Only negative values fall back to 60000; a configured 0 is kept as it is.
		if (!Common.isBlank(Config.RMS.getString("HTTP", "HTTP_READ_TIMEOUT"))) {
			HTTP_READ_TIMEOUT = Config.RMS.getInt("HTTP", "HTTP_READ_TIMEOUT");
			if(HTTP_READ_TIMEOUT < 0) {
				HTTP_READ_TIMEOUT = 60000;
			}
		} else {
			HTTP_READ_TIMEOUT = 60000;
		}
		
		// Without an HTTP section the timeouts are 10000 ms to connect and 30000 ms to read.
		if (Common.isBlank(Config.RMS.getString("HTTP", "HTTP_CONNECT_TIMEOUT"))) {
			HTTP_CONNECT_TIMEOUT = 10000;
		}
		// This second pass changes only the blank case for the read timeout. The else branch above
		// set 60000, and this replaces it with 30000, so a missing key ends at 30000 while a
		// negative configured value still ends at 60000. Moving this block above the first pass
		// would let 60000 win.
		if (Common.isBlank(Config.RMS.getString("HTTP", "HTTP_READ_TIMEOUT"))) {
			HTTP_READ_TIMEOUT = 30000;
		}
		// 初始化平台ID、域名等
		SERVER_SCM_HOST = WiniConfig.builder().get("System").getString("server domain");
		SERVER_SCM_NAME = WiniConfig.builder().get("System").getString("server name");
		// The token is read only from System; the SERVER override below replaces host and name but
		// never the token.
		SERVER_SCM_TOKEN = WiniConfig.builder().get("System").getString("server token");
		// A server switched at login (F12, OptionServerIPDialog) is kept in rms.config SERVER and
		// wins over [System], so the switch holds after a restart.
		if (!Common.isBlank(Config.RMS.getString("SERVER", "SERVER_SCM_HOST"))) {
			SERVER_SCM_HOST = Config.RMS.getString("SERVER", "SERVER_SCM_HOST");
			// The name is taken from SERVER whenever the SERVER host is non-blank, even if the
			// SERVER name itself is blank, so host and name always come from the same source.
			SERVER_SCM_NAME = Config.RMS.getString("SERVER", "SERVER_SCM_NAME");
		}
		// Read with no blank check and no default, so it holds whatever Config.RMS returns for a
		// missing key.
		SERVER_SCM_DEPTID = Config.RMS.getString("SERVER", "SERVER_SCM_DEPTID");

		
		// I18N_DEFAULT is fixed, while I18N_CURRENT gets no default and is assigned only when the
		// I18N key is non-blank.
		I18N_DEFAULT = "zh_CN";

		if (!Common.isBlank(Config.RMS.getString("I18N", "I18N_CURRENT"))) {
			I18N_CURRENT = Config.RMS.getString("I18N", "I18N_CURRENT");
		}
		
		Common.isBlank(I18N_CURRENT);



		
		// Device defaults are set first and then overridden from the DEVICE section, so each
		// setting falls back to these values when its key is missing.
		DEVICE_PORT_CHARSET = "GB2312";
		
		DEVICE_RECEIPT_PRINTER = "LPT1";

		// No range check applies: any integer from the DEVICE section, including 0 or a negative,
		// replaces these two values.
		DEVICE_RECEIPT_PRINTER_BLANK_SPACE = 3;
		DEVICE_RECEIPT_PRINTER_PAGE_WIDTH = 22;

		DEVICE_CASH_DRAWER = "LPT1";
		// Commands are kept as raw byte arrays; a configured replacement is written as a hex
		// string and converted with Common.hexStringToBytes.
		DEVICE_CASH_DRAWER_OPENCMD = new byte[]{0x1B, 0x70, 0x00, 0x64, 0x64};
	
		DEVICE_LINE_DISPLAY = "COM1";

		DEVICE_LINE_DISPLAY_MAX_CHARS = 10;
		DEVICE_LINE_DISPLAY_ESC_AT = new byte[]{0x1B, 0x40};
		DEVICE_LINE_DISPLAY_CLR = new byte[]{0x0C};
		DEVICE_LINE_DISPLAY_DATA_BEGIN = new byte[]{0x1B, 0x51, 0x41};
		DEVICE_LINE_DISPLAY_DATA_END = new byte[]{0x0D};
		
		// Each OFF array matches its ON counterpart below except in the final byte.
		DEVICE_LINE_DISPLAY_ESC_S_HI_OFF = new byte[]{0x1B, 0x73, 0x01, 0x00};
		DEVICE_LINE_DISPLAY_ESC_S_DJ_OFF = new byte[]{0x1B, 0x73, 0x02, 0x00};
		DEVICE_LINE_DISPLAY_ESC_S_ZJ_OFF = new byte[]{0x1B, 0x73, 0x03, 0x00};
		DEVICE_LINE_DISPLAY_ESC_S_SK_OFF = new byte[]{0x1B, 0x73, 0x04, 0x00};
		DEVICE_LINE_DISPLAY_ESC_S_ZL_OFF = new byte[]{0x1B, 0x73, 0x05, 0x00};

		DEVICE_LINE_DISPLAY_ESC_S_HI_ON = new byte[]{0x1B, 0x73, 0x01, 0x01};
		DEVICE_LINE_DISPLAY_ESC_S_DJ_ON = new byte[]{0x1B, 0x73, 0x02, 0x01};
		DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON = new byte[]{0x1B, 0x73, 0x03, 0x01};
		DEVICE_LINE_DISPLAY_ESC_S_SK_ON = new byte[]{0x1B, 0x73, 0x04, 0x01};
		DEVICE_LINE_DISPLAY_ESC_S_ZL_ON = new byte[]{0x1B, 0x73, 0x05, 0x01};
		

		
		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_PORT_CHARSET"))) {
			DEVICE_PORT_CHARSET = Config.RMS.getString("DEVICE", "DEVICE_PORT_CHARSET");
		}

		// Port names are copied as given, with no check that the port exists.
		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_RECEIPT_PRINTER"))) {
			DEVICE_RECEIPT_PRINTER = Config.RMS.getString("DEVICE", "DEVICE_RECEIPT_PRINTER");
		}

		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_RECEIPT_PRINTER_BLANK_SPACE"))) {
			DEVICE_RECEIPT_PRINTER_BLANK_SPACE = Config.RMS.getInt("DEVICE", "DEVICE_RECEIPT_PRINTER_BLANK_SPACE");
		}
		
		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_RECEIPT_PRINTER_PAGE_WIDTH"))) {
			DEVICE_RECEIPT_PRINTER_PAGE_WIDTH = Config.RMS.getInt("DEVICE", "DEVICE_RECEIPT_PRINTER_PAGE_WIDTH");
		}

		
		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_CASH_DRAWER"))) {
			DEVICE_CASH_DRAWER = Config.RMS.getString("DEVICE", "DEVICE_CASH_DRAWER");
		}
		
		// Command overrides are gated on Common.isEmpty rather than the isBlank used for the other
		// keys. A configured value replaces the whole default array with the parsed bytes.
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_CASH_DRAWER_OPENCMD"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_CASH_DRAWER_OPENCMD");
			DEVICE_CASH_DRAWER_OPENCMD = Common.hexStringToBytes(cmd);
		}

		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY"))) {
			DEVICE_LINE_DISPLAY = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY");
		}

		if (!Common.isBlank(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_MAX_CHARS"))) {
			// Taken as configured, with no range check on the display width.
			DEVICE_LINE_DISPLAY_MAX_CHARS = Config.RMS.getInt("DEVICE", "DEVICE_LINE_DISPLAY_MAX_CHARS");
		}
	

		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_AT"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_AT");
			DEVICE_LINE_DISPLAY_ESC_AT = Common.hexStringToBytes(cmd);
		}

		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_CLR"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_CLR");
			DEVICE_LINE_DISPLAY_CLR = Common.hexStringToBytes(cmd);
		}

		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_DATA_BEGIN"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_DATA_BEGIN");
			DEVICE_LINE_DISPLAY_DATA_BEGIN = Common.hexStringToBytes(cmd);
		}

		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_DATA_END"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_DATA_END");
			DEVICE_LINE_DISPLAY_DATA_END = Common.hexStringToBytes(cmd);
		}

		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_HI_OFF"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_HI_OFF");
			DEVICE_LINE_DISPLAY_ESC_S_HI_OFF = Common.hexStringToBytes(cmd);
		}
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_DJ_OFF"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_DJ_OFF");
			DEVICE_LINE_DISPLAY_ESC_S_DJ_OFF = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZJ_OFF"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZJ_OFF");
			DEVICE_LINE_DISPLAY_ESC_S_ZJ_OFF = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_SK_OFF"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_SK_OFF");
			DEVICE_LINE_DISPLAY_ESC_S_SK_OFF = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZL_OFF"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZL_OFF");
			DEVICE_LINE_DISPLAY_ESC_S_ZL_OFF = Common.hexStringToBytes(cmd);
		}



		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_HI_ON"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_HI_ON");
			DEVICE_LINE_DISPLAY_ESC_S_HI_ON = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_DJ_ON"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_DJ_ON");
			DEVICE_LINE_DISPLAY_ESC_S_DJ_ON = Common.hexStringToBytes(cmd);
		}
		
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON");
			DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_SK_ON"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_SK_ON");
			DEVICE_LINE_DISPLAY_ESC_S_SK_ON = Common.hexStringToBytes(cmd);
		}
		
		if (!Common.isEmpty(Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZL_ON"))) {
			String cmd = Config.RMS.getString("DEVICE", "DEVICE_LINE_DISPLAY_ESC_S_ZL_ON");
			DEVICE_LINE_DISPLAY_ESC_S_ZL_ON = Common.hexStringToBytes(cmd);
		}



		
		// Default module class name; a non-blank IOC_MODULE_NAME in Config.RMS replaces it.
		IOC_MODULE_NAME = "com.quaroria.rms.ioc.modules.RmsModule";
		
		if (!Common.isBlank(Config.RMS.getString("IOC", "IOC_MODULE_NAME"))) {
			IOC_MODULE_NAME = Config.RMS.getString("IOC", "IOC_MODULE_NAME");
		}

		
		// Built from the working directory and the platform separator; for example, a working
		// directory of /opt/rms gives /opt/rms/templates. A non-blank TEXT key replaces the whole
		// path.
		TEXT_TEMPLATES_PATH = System.getProperty("user.dir") + System.getProperty("file.separator") + "templates";
		
		if (!Common.isBlank(Config.RMS.getString("TEXT", "TEXT_TEMPLATES_PATH"))) {
			TEXT_TEMPLATES_PATH = Config.RMS.getString("TEXT", "TEXT_TEMPLATES_PATH");
		}

		// DOWN-下载接口
		DOWN_RYXX_URL = "jl.tjgl.get.ryxx";
		// Interface names for the download calls. Each can be replaced from the DOWN section of
		// Config.RES, not from Config.RMS, which the settings above use.
		DOWN_CZY_URL = "jl.tjgl.get.czy";
		DOWN_SKFS_URL = "jl.tjgl.get.skfs";
		DOWN_SPJG_URL = "jl.tjgl.get.rmsspjg";
		DOWN_JGZK_URL = "jl.tjgl.get.jgzk";
		DOWN_RULE_URL = "jl.tjgl.get.rule";
		DOWN_SPHSDW_URL = "jl.tjgl.get.sphsdw";
		DOWN_QZBHJL_URL = "jl.tjgl.get.qzbhjl";
		DOWN_SYSDATE_URL = "jl.tjgl.get.sysdate";
		DOWN_POSSZ_URL = "jl.tjgl.select.possz";
		DOWN_JLCONF_URL = "jl.tjgl.select.jlconf";
		DOWN_MCSPXX_URL = "jl.tjgl.select.mcspxx";
		DOWN_VIP_URL = "jl.tjgl.get.vip";
		DOWN_ZHSP_URL = "jl.tjgl.select.zhsp";
		
		// Each override stands alone, so the order of these blocks does not matter, and a blank
		// key keeps the built-in name.
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_RYXX_URL"))) {
			DOWN_RYXX_URL = Config.RES.getString("DOWN", "DOWN_RYXX_URL");
		}
		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_CZY_URL"))) {
			DOWN_CZY_URL = Config.RES.getString("DOWN", "DOWN_CZY_URL");
		}

		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_SPJG_URL"))) {
			DOWN_SPJG_URL = Config.RES.getString("DOWN", "DOWN_SPJG_URL");
		}


		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_SKFS_URL"))) {
			DOWN_SKFS_URL = Config.RES.getString("DOWN", "DOWN_SKFS_URL");
		}


		
	
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_JGZK_URL"))) {
			DOWN_JGZK_URL = Config.RES.getString("DOWN", "DOWN_JGZK_URL");
		}
	
		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_RULE_URL"))) {
			DOWN_RULE_URL = Config.RES.getString("DOWN", "DOWN_RULE_URL");
		}
		
		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_SPHSDW_URL"))) {
			DOWN_SPHSDW_URL = Config.RES.getString("DOWN", "DOWN_SPHSDW_URL");
		}
		
		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_QZBHJL_URL"))) {
			DOWN_QZBHJL_URL = Config.RES.getString("DOWN", "DOWN_QZBHJL_URL");
		}
		
		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_SYSDATE_URL"))) {
			DOWN_SYSDATE_URL = Config.RES.getString("DOWN", "DOWN_SYSDATE_URL");
		}


		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_POSSZ_URL"))) {
			DOWN_POSSZ_URL = Config.RES.getString("DOWN", "DOWN_POSSZ_URL");
		}



		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_JLCONF_URL"))) {
			DOWN_JLCONF_URL = Config.RES.getString("DOWN", "DOWN_JLCONF_URL");
		}


		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_MCSPXX_URL"))) {
			DOWN_MCSPXX_URL = Config.RES.getString("DOWN", "DOWN_MCSPXX_URL");
		}

		
		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_VIP_URL"))) {
			DOWN_VIP_URL = Config.RES.getString("DOWN", "DOWN_VIP_URL");
		}


		if (!Common.isBlank(Config.RES.getString("DOWN", "DOWN_ZHSP_URL"))) {
			DOWN_ZHSP_URL = Config.RES.getString("DOWN", "DOWN_ZHSP_URL");
		}



		// 广告语
		AD_TIME = 5000;
		
		// Read from Config.RES with no range check; 5000 stays when the key is blank.
		if( !Common.isBlank(Config.RES.getString("AD", "TIME"))) {
			AD_TIME = Config.RES.getInt("AD", "TIME");
		}
		
		// Created before the parse so the catch below has a list to add to. It also leaves AD_TEXT
		// empty, not null, when no TEXT is configured.
		AD_TEXT = new ArrayList<String>();
		
		if( !Common.isBlank(Config.RES.getString("AD", "TEXT"))) {
			// 优先按JSON数组解析，失败时作为单条广告语
			try {
				// Succeeds for a JSON array such as ["a","b"], giving two entries. Any exception,
				// for instance a plain sentence that is not JSON, leaves AD_TEXT as the empty list
				// from above, because this assignment never completes.
				AD_TEXT = Config.RES.getConfig("AD").getJSONArray("TEXT").toJavaList(String.class);
			}catch(Exception e) {
				// The raw TEXT value becomes the only entry, so a plain string yields a
				// one-element list.
				AD_TEXT.add(Config.RES.getString("AD","TEXT"));
			}
		}
		
	}
}
