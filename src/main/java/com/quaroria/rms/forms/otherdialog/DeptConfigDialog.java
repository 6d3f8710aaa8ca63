/*
 * Shows a modal dialog that asks for a department ID and saves it to config/rmspos.ini. The
 * constructor builds the form, attaches an Enter-key handler and starts a background check before
 * showing the dialog. The check reuses an ID already held in Constants or found in Config.RMS and
 * closes the dialog by itself. Otherwise the user's typed ID is saved and the dialog closes. Both
 * paths go through writeConfig, which also refreshes Constants.SERVER_SCM_DEPTID.
 */
package com.quaroria.rms.forms.otherdialog;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Config;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.ThreadPool;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.ini4j.Wini;

/**
 * 初始化部门配置
 *
 */
public class DeptConfigDialog extends RmsDialog {

    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontSize = Constants.GUI_FONT_SIZE03;

    @I18nRes(value = "deptId")
    private RmsLabel deptLabel = new RmsLabel("部门ID:");
    private RmsTextField deptField;


    public DeptConfigDialog(Frame owner) {
        super(owner, "初始化部门配置", true);

        deptLabel.setFont(new Font(fontName, Font.BOLD, fontSize));
        deptField = new RmsTextField();
        deptField.setFont(new Font(fontName, Font.BOLD, fontSize));

        // The first column right-aligns the label and the second stretches the text field across
        // the remaining width.
        LayoutManager layout = new MigLayout("fillx", "[right][grow,fill]");

        Container pane = getContentPane();
        pane.setLayout(layout);
        pane.add(deptLabel, "gaptop 30, gapleft 50");
        pane.add(deptField, "gaptop 30, gapright 50, grow, wrap");

        setSize(400, 140);
        setResizable(false);
        setLocationRelativeTo(owner);
        // The window's close button does nothing, so the dialog can only be dismissed by pressing
        // Enter or by readConfig finding an ID.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // These calls must come before setVisible(true), because showing a modal dialog blocks the
        // constructor until the dialog is hidden.
        inputConfig();
        readConfig();
        setVisible(true);
    }

    public void readConfig() {
        ThreadPool.pool.execute(new Runnable() {
            @Override
            public void run() {
                System.out.println("读取部门配置");

                // The in-memory value takes precedence. Only when it is blank is the SERVER
                // section read, and an ID found there is copied into rmspos.ini.
                String deptId = Constants.SERVER_SCM_DEPTID;
                if (StrUtil.isBlank(deptId)) {
                    deptId = Config.RMS.getString("SERVER", "SERVER_SCM_DEPTID");
                    if (StrUtil.isNotBlank(deptId)) {
                        writeConfig(deptId);
                    }
                }
                if (StrUtil.isNotBlank(deptId)) {
                    // This runs on a pool thread, so hiding the dialog is handed to the Swing
                    // event thread.
                    SwingUtilities.invokeLater(() -> setVisible(false));
                }
            }
        });

    }

    public void writeConfig(String deptId) {
        try {
            // 清空配置文件后写入部门ID
            File file = FileUtil.file("config", "rmspos.ini");
            // The file is emptied first, so afterwards it holds only the RMSPOS section.
            FileUtil.writeUtf8String("", file);
            Wini rmspos = new Wini(file);

            rmspos.add("RMSPOS", "server dept id", deptId);
            rmspos.store();

            // 更新内存
            Constants.SERVER_SCM_DEPTID = WiniConfig.reBuilder().get("RMSPOS").getString("server dept id");
        } catch (IOException e) {
            // When called from readConfig, the unchecked wrapper escapes run() on the pool thread.
            // When called from the key handler, it escapes on the event thread.
            throw new RtApiException(e);
        }
    }

    public void inputConfig() {
        deptField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode != KeyEvent.VK_ENTER) {
                    return;
                }

                String deptId = deptField.getText();

                // Hiding the dialog ends the modal wait in the constructor.
                writeConfig(deptId);
                setVisible(false);
            }
        });

    }

}
