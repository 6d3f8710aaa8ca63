/*
 * Starts the configuration window. main installs a default uncaught-exception handler, then builds
 * ConfigApp on the Swing event thread and shows its form. The constructor sets up the look and
 * feel, creates the ConfigForm and translates it.
 */
package com.quaroria.rms;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.handlers.DefaultExceptionHandler;
import com.quaroria.rms.forms.configform.ConfigForm;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Gui;

import javax.swing.SwingUtilities;

/**
 * 程序的入口
 */
public class ConfigApp {

    private ConfigForm configForms;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////

    public ConfigApp(){
        initialize();
    }

    /////////////////////////////////////////////////
    // Business Logic 
    /////////////////////////////////////////////////

    public void showConfigFrame(){
        if(configForms != null){
            configForms.setVisible(true);
        }       
    }

    /**
     * Gui.init runs before the form is created, so its setup is in place when the components are
     * built. The form is translated under the key "configForms" only when a current language is
     * set.
     */
    private void initialize() {
        // init look and feel
        Gui.init();

        // init configForms
        configForms = new ConfigForm();

        // update i18n  
        if(!Common.isBlank(Constants.I18N_CURRENT)){
            configForms.translate("configForms");
        }

    }

    public static void main(String[] args){
        // install the exception handler early in the application life cycle.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // init edt
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            ConfigApp app = new ConfigApp();
            app.showConfigFrame();
          }
        });

    }

}
