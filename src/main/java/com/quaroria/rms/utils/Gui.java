package com.quaroria.rms.utils;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;

import javax.swing.UIManager;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

/**
 * Look and feel and the icon font, set before any window is built.
 */
public class Gui {

    private Gui() {
        throw new RtException("constructor is not permitted.");
    }

    /**
     * Registers the FontAwesome icon font the dialogs' icons are built from, and sets the look and
     * feel named by GUI_SKIN_NAME (the system one when none is named); a skin that cannot be loaded
     * leaves the default.
     */
    public static void init() {
        // Registered before any window is built, so every icon built later can be drawn.
        IconFontSwing.register(FontAwesome.getIconFont());
        try {
            // GUI_SKIN_NAME is a look-and-feel class name; a blank one selects the platform's.
            UIManager.setLookAndFeel(Common.isBlank(Constants.GUI_SKIN_NAME)
                    ? UIManager.getSystemLookAndFeelClassName() : Constants.GUI_SKIN_NAME);
        } catch (Exception e) {
            // Only logged, so startup goes on with the current look and feel.
            Log.error(e);
        }
    }
}
