/*
 * Builds a fixed-size window with four labelled fields, filled in from the current Constants, plus
 * Save and Exit buttons. Save first writes host, name and token into the [System] section of an
 * ini file under config. It then writes the department id, host and name into the SERVER group of
 * rms.config, hands the new object to Config.RMS and shows a tip. Enter triggers Save, and Escape,
 * Exit and closing the window all end the JVM. The I18nRes annotations tag the labels, buttons and
 * tip text with resource keys.
 */
package com.quaroria.rms.forms.configform;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsFrame;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Config;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Tip;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

import org.ini4j.Wini;

/**
 * 收银机配置: the back-office server ([System] in config/*.ini, and rms.config SERVER where the login's
 * server switch keeps it) and the store's department id (rms.config SERVER). The cash desk reads them
 * at its next start.
 */
public class ConfigForm extends RmsFrame {

	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;

	@I18nRes("ServerDomain")
	private RmsLabel domainLabel = new RmsLabel("服务器地址:");
	@I18nRes("ServerName")
	private RmsLabel nameLabel = new RmsLabel("服务名称:");
	@I18nRes("ServerToken")
	private RmsLabel tokenLabel = new RmsLabel("服务令牌:");
	@I18nRes("DeptId")
	private RmsLabel deptLabel = new RmsLabel("部门ID:");
	/**
	 * Each field starts with the value currently in force, so saving without edits writes the same
	 * settings back.
	 */
	private RmsTextField domainField = new RmsTextField(Constants.SERVER_SCM_HOST);
	private RmsTextField nameField = new RmsTextField(Constants.SERVER_SCM_NAME);
	private RmsTextField tokenField = new RmsTextField(Constants.SERVER_SCM_TOKEN);
	private RmsTextField deptField = new RmsTextField(Constants.SERVER_SCM_DEPTID);
	@I18nRes("SaveButton")
	private RmsButton saveButton;
	@I18nRes("CancelButton")
	private RmsButton cancelButton;

	@I18nRes("Tip0")
	private String tip0 = "保存成功!";

	public ConfigForm() {
		super("收银机配置");

		RmsLabel[] labels = { domainLabel, nameLabel, tokenLabel, deptLabel };
		RmsTextField[] fields = { domainField, nameField, tokenField, deptField };

		saveButton = new RmsButton("保存[S]", IconFontSwing.buildIcon(FontAwesome.FLOPPY_O, fontSize));
		saveButton.setMnemonic('S');
		saveButton.addActionListener(e -> save());
		cancelButton = new RmsButton("退出[X]", IconFontSwing.buildIcon(FontAwesome.POWER_OFF, fontSize));
		cancelButton.setMnemonic('X');
		cancelButton.addActionListener(e -> System.exit(0));
		// Enter anywhere in the window clicks Save.
		getRootPane().setDefaultButton(saveButton);

		// Escape is bound at window level, so it exits whichever field has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		getRootPane().getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		Container pane = getContentPane();
		// Two columns: labels aligned right, fields stretched over the remaining width.
		pane.setLayout(new MigLayout("fillx", "[right][grow,fill]"));
		// labels and fields are paired by index, and the wrap after each field closes the row.
		for (int i = 0; i < labels.length; i++) {
			labels[i].setFont(new Font(fontName, Font.BOLD, fontSize));
			fields[i].setFont(new Font(fontName, Font.BOLD, fontSize));
			pane.add(labels[i], "gaptop 20, gapleft 30");
			pane.add(fields[i], "gaptop 20, gapright 30, grow, wrap");
		}
		// The ok and cancel tags let MigLayout order the two buttons in the platform's usual
		// button order.
		pane.add(saveButton, "gaptop 30, gapleft 30, tag ok");
		pane.add(cancelButton, "gaptop 30, gapright 30, tag cancel");

		setSize(500, 320);
		setResizable(false);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	/**
	 * Writes the server into the config/*.ini that holds [System] (config/rms.ini when none does)
	 * and the department id into rms.config, leaving every other group, section and key as it is.
	 */
	private void save() {
		String dir = System.getProperty("user.dir");
		try {
			File iniFile = FileUtil.file(dir, "config", "rms.ini");
			// listFiles gives null when the config folder does not exist, which the loop's null
			// check covers.
			File[] files = FileUtil.file(dir, "config").listFiles((d, name) -> name.endsWith(".ini"));
			for (int i = 0; files != null && i < files.length; i++) {
				// Every ini file is opened and checked, and the last one holding [System] in
				// listing order is kept.
				if (new Wini(files[i]).containsKey("System")) {
					iniFile = files[i];
				}
			}
			// touch creates the file and its missing parent folders, so Wini can load an empty
			// file on first use.
			FileUtil.touch(iniFile);
			Wini ini = new Wini(iniFile);
			ini.put("System", "server domain", domainField.getText());
			ini.put("System", "server name", nameField.getText());
			ini.put("System", "server token", tokenField.getText());
			ini.store();
			WiniConfig.reBuilder();
		} catch (IOException e) {
			// An ini failure stops save here: rms.config is not touched and no tip appears.
			throw new RtApiException(e);
		}

		File rmsFile = FileUtil.file(dir, "rms.config");
		// A missing rms.config starts from an empty object, so the save creates the file.
		JSONObject rms = rmsFile.exists() ? Json.toJO(FileUtil.readUtf8String(rmsFile)) : Json.JO();
		// The SERVER group is created when absent, so the puts below never meet a null group.
		if (rms.getJSONObject("SERVER") == null) {
			rms.put("SERVER", Json.JO());
		}
		rms.getJSONObject("SERVER").put("SERVER_SCM_DEPTID", deptField.getText());
		// A server switched at login (F12) is kept here and wins over [System]: the form's replaces it.
		rms.getJSONObject("SERVER").put("SERVER_SCM_HOST", domainField.getText());
		rms.getJSONObject("SERVER").put("SERVER_SCM_NAME", nameField.getText());
		// Writes the whole object back as indented JSON, so other groups survive unchanged.
		FileUtil.writeUtf8String(JSON.toJSONString(rms, true), rmsFile);
		Config.RMS.setConfig(rms);

		Tip.info(saveButton, tip0);
	}

}
