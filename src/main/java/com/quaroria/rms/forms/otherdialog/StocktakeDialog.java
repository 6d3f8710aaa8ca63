/*
 * Runs a stocktake request in the constructor: it posts the configured department id to the SCM
 * endpoint jl.tjgl.rms.insert.lsd and shows an error dialog if MSGID is "E", otherwise a success
 * message. If the dialog is later shown, it hides and disposes itself as soon as it opens.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * @description       盘点操作
 */
public class StocktakeDialog extends RmsDialog {

    //构造函数  owner:表示指示性父类
    public StocktakeDialog(Frame owner) {

        JSONObject params = Json.JO();
        params.put("XSBM01", Constants.SERVER_SCM_DEPTID);
        JSONObject result = HttpApi.postScmJO("jl.tjgl.rms.insert.lsd",params);
        // Any MSGID other than "E", including a missing one, is reported as success.
        if ("E".equals(result.getString("MSGID"))) {
            Dialog.showError(I18nText.TEXT.tip11);//盘点操作失败
        } else {
            Dialog.showMessage(I18nText.TEXT.tip12);//盘点操作成功
        }

        //窗口打开时立即隐藏并释放
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

}
