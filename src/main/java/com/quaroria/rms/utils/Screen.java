package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * Shows a window full size on one of the machine's screens.
 */
public class Screen {

    private Screen() {
        throw new RtException("constructor is not permitted.");
    }

    /**
     * Builds the window with its no-argument constructor and shows it over the whole of screen
     * {@code screen}; where there is no such screen, over the primary one.
     */
    public static <T extends Window> T showOnScreen(int screen, Class<T> windowClass) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // A negative or too-large index falls back to the primary screen; for example, screen 1 on
        // a single-screen machine.
        GraphicsDevice device = screen >= 0 && screen < devices.length ? devices[screen]
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        T window;
        try {
            // Needs an accessible no-argument constructor; any failure, including one thrown
            // inside the constructor, becomes RtException.
            window = windowClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RtException(e);
        }
        // Bounds are in desktop coordinates, so the window lands on that screen and covers it.
        window.setBounds(device.getDefaultConfiguration().getBounds());
        window.setVisible(true);
        return window;
    }
}
