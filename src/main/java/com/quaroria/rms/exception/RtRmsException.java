/*
 * Shows its message to the user as soon as it is constructed, before any throw, and still carries
 * the message and optional cause like any runtime exception. Every constructor funnels into
 * handleException, defaulting to a timed tip unless a model is given.
 */
package com.quaroria.rms.exception;

import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Tip;

import javax.swing.JComponent;

/**
 * 自定义业务异常<br>
 * 支持在异常抛出时显示对应的提示信息
 */
public class RtRmsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * 异常提示类型
     */
    public enum MessageModel {
        TimedTip, // 定时工具提示
        Dialog // 对话框方式
    }

    public RtRmsException() {
        this("Default RtRmsException");
    }

    public RtRmsException(String message) {
        this(message, (JComponent) null);
    }

    public RtRmsException(String message, JComponent owner) {
        this(message, owner, MessageModel.TimedTip);
    }

    /**
     * 增加了异常提示模式的选项
     *
     * @param message
     * @param owner
     * @param model
     */
    public RtRmsException(String message, JComponent owner, MessageModel model) {
        super(message);

        // The display runs inside the constructor, so merely creating the exception shows UI; no
        // cause exists on this path, so null is passed.
        handleException(message, null, owner, model);
    }

    public RtRmsException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public RtRmsException(String message, Throwable cause, JComponent owner) {
        super(message, cause);
        handleException(message, cause, owner, MessageModel.TimedTip);
    }

    /**
     * 增加了异常提示模式的选项
     *
     * @param message
     * @param cause
     * @param owner
     * @param model
     */
    public RtRmsException(String message, Throwable cause, JComponent owner, MessageModel model) {
        super(message, cause);
        handleException(message, cause, owner, model);
    }

    private void handleException(String message, Throwable cause, JComponent owner, MessageModel model) {
        // Dialog mode calls the dialog even when owner is null.
        if (model == MessageModel.Dialog) {
            Dialog.showError(owner, message);
        } else if (owner != null) {
            Tip.error(owner, message);
        }
    }
}
