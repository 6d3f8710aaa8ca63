package com.quaroria.rms.utils;

import com.quaroria.rms.components.RmsOptionDialog;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.i18n.I18nText;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Wraps the JOptionPane dialogs in static methods. A null parent centres the dialog on the screen,
 * and the default title is Constants.SYS_NAME.
 */
public class Dialog {

    private Dialog() {
        throw new RtException("constructor is not permitted.");
    }

    /**
     * 显示一条消息通知
     * @param message
     */
    public static void showMessage(String message) {
        showMessage(null, message);
    }
    
    /**
     * 显示一条消息通知
     * @param parent 顶级窗口
     * @param message
     */
    public static void showMessage(Component parent, String message) {
        showMessage(parent, message, Constants.SYS_NAME);
    }

    /**
     * 显示一条消息通知
     * @param parent 顶级窗口
     * @param message
     * @param title 标题
     */
    public static void showMessage(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * 显示一条警告通知
     * @param message
     */
    public static void showWarning(String message) {
        showWarning(null, message);
    }
    
    /**
     * 显示一条警告通知
     * @param parent 顶级窗口
     * @param message
     */
    public static void showWarning(Component parent, String message) {
        showWarning(parent, message, Constants.SYS_NAME);
    }

    /**
     * 显示一条警告通知
     * @param parent 顶级窗口
     * @param message
     * @param title 标题
     */
    public static void showWarning(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * 显示一条错误通知
     * @param message
     */
    public static void showError(String message) {
        showError(null, message);
    }

    /**
     * 显示一条错误通知
     * @param parent 顶级窗口
     * @param message
     */
    public static void showError(Component parent, String message) {
        showError(parent, message, Constants.SYS_NAME);
    }

    /**
     * 显示一条错误通知
     * @param parent 顶级窗口
     * @param message
     * @param title 标题
     */
    public static void showError(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * 显示一条系统选项消息通知
     * @param parent 顶级窗口
     * @param message
     * @param title 标题
     * @return
     */
    public static int showOptionDialog(Component parent, String message, String title) {
        // The button order is ok then cancel, so the returned index 0 means ok and 1 means cancel.
        // The function returns -1 if the dialog is closed without choosing a button.
        Object[] options = {I18nText.TEXT.ok_text, I18nText.TEXT.cancel_text};
        return JOptionPane.showOptionDialog(parent, message, title,
            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
            null, options, options[0]);
    }

    /**
     * 显示一条自定义消息通知
     * @param parent 顶级窗口
     * @param message
     * @param title 标题
     * @return
     */
    public static int showRmsOptionDialog(Component parent, String message, String title) {
        // Passes the same ok/cancel labels as showOptionDialog to RmsOptionDialog, so callers read
        // the same index convention.
        Object[] options = {I18nText.TEXT.ok_text, I18nText.TEXT.cancel_text};
        return RmsOptionDialog.showOptionDialog(parent, message, title, options);
    }

}
