/*
 * Starts the point-of-sale client. main shows a SecondaryScreen on screen index 1, installs a
 * default uncaught-exception handler, and queues start-up on the Swing event thread. That start-up
 * runs a single-instance check and an IoC check, builds the cash desk with its login and
 * master-data dialogs, then shows the main frame, the data download dialog and the login dialog in
 * that order. DispatchDo.startTask is called on the main thread right after queuing, so it can run
 * before the event-thread work.
 */
package com.quaroria.rms;

import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsFrame;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dispatch.DispatchDo;
import com.quaroria.rms.exception.handlers.DefaultExceptionHandler;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.downloaddialog.DownMasterData;
import com.quaroria.rms.forms.logindialog.LoginDialog;
import com.quaroria.rms.forms.screen.SecondaryScreen;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.ioc.Ioc;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Gui;
import com.quaroria.rms.utils.Screen;

import java.net.ServerSocket;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * 程序的入口
 */
public class MainApp {

    //////////////////////////////////////////////////
    // fields 
    //////////////////////////////////////////////////

    private static ServerSocket singleInstance;

    /******** widgets *************************/
    private RmsFrame mainFrame;
    /**
     * Held as the base RmsDialog type; initialize casts them back to LoginDialog and
     * DownMasterData to link them to the cash desk.
     */
    private RmsDialog loginDialog;
    private RmsDialog downMasterData;
    private JWindow secondaryScreen;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////

    public MainApp(){
        initialize();
    }

    /////////////////////////////////////////////////
    // Business Logic 
    /////////////////////////////////////////////////

    public void showMainFrame(){
        if(mainFrame != null){
            mainFrame.setVisible(true);
        }
    }

    public void hideMainFrame(){
        if(mainFrame != null){
            mainFrame.setVisible(false);
        }
    }

    public void showLoginDialog(){
        if(loginDialog != null){
            loginDialog.setVisible(true);
        }
    }

    public void showSecondaryScreen(){
        secondaryScreen = Screen.showOnScreen(1, SecondaryScreen.class);
    }

    public void hideLoginDialog(){
        if(loginDialog != null){
            loginDialog.setVisible(false);
        }
    }

    public void showDownMasterDataDialog(){
        if(downMasterData != null){
            downMasterData.setVisible(true);
        }
    }


    /**
     * mainFrame is created before LoginDialog, which takes it as owner, and before the
     * attachCashDesk calls that link both dialogs to it. Only the cash desk and login dialog are
     * translated, under "CashDesk" and "LoginDialog", and only when a current language is set.
     */
    private void initialize() {
        // init look and feel
        Gui.init();

        // init widgets
        downMasterData = new DownMasterData(mainFrame); 
        mainFrame = new CashDesk();
        loginDialog = new LoginDialog(mainFrame); 

        // linked widgets
        ((LoginDialog)loginDialog).attachCashDesk((CashDesk)mainFrame);
        ((DownMasterData)downMasterData).attachCashDesk((CashDesk)mainFrame);

        // update i18n  
        if(!Common.isBlank(Constants.I18N_CURRENT)){
            mainFrame.translate("CashDesk");
            loginDialog.translate("LoginDialog");
        }

    }

    public RmsFrame getMainFrame(){
        return mainFrame;
    }
    public RmsDialog getLoginDialog(){
        return loginDialog;
    }

    public static void main(String[] args){

        // 初始化二次屏
        SecondaryScreen secondaryScreen = Screen.showOnScreen(1, SecondaryScreen.class);
        secondaryScreen.setVisible(true);

        // install the exception handler early in the application life cycle.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // init edt
        SwingUtilities.invokeLater(() -> {
            // 单例
            singleInstanceCheck();
            // 加载依赖注入
            if(Ioc.DI.gi() == null){
                Dialog.showError("the IoC init failed.");
            } 
            // show widgets
            MainApp app = new MainApp();
            // 主界面
            app.showMainFrame();
            // 同步数据
            app.showDownMasterDataDialog();
            // 登录界面
            app.showLoginDialog();
        });
        // 启动后台线程
        DispatchDo.startTask();

    }

    // 单个实例
    private static void singleInstanceCheck(){
        // Binding local port 17528 acts as a lock across processes: if the bind throws, for
        // example because another running copy holds the port, a tip is shown and the process
        // exits with status 0. The socket is kept in the static field and not closed here, so the
        // port stays held while the process runs.
        try {
            singleInstance = new ServerSocket(17528);
        } catch (Exception e) {
            System.out.println(e);
            Dialog.showError(I18nText.TEXT.tip5);
            System.exit(0);
        }
    }

}
