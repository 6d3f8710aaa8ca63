package com.quaroria.rms.exception.handlers;

import com.quaroria.rms.exception.RtRmsException;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Log;

import javax.swing.SwingUtilities;

/**
 * Logs an exception no code caught and shows its message to the user (RtRmsException has already
 * shown its own).
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			Log.error(this, e);
			RtLogger.error(this, e);
		} catch (Throwable ignored) {
			// Logging must not hide the error from the user.
		}
		if (e instanceof RtRmsException) {
			return;
		}
		// An exception without a message still shows its class name.
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		// Swing components belong to the event thread, so a failure on any other thread queues the
		// dialog there.
		if (SwingUtilities.isEventDispatchThread()) {
			Dialog.showError(message);
		} else {
			SwingUtilities.invokeLater(() -> Dialog.showError(message));
		}
	}
}
