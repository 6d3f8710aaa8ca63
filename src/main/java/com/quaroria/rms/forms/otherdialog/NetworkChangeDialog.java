/*
 * Resets the owning cash desk's online state, then hides and disposes itself as soon as it is
 * shown, so it acts only as a trigger for that reset.
 */
package com.quaroria.rms.forms.otherdialog;

import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.forms.cashdesk.CashDesk;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class NetworkChangeDialog extends RmsDialog{

	public NetworkChangeDialog(Frame owner) {
		
		// The owner must be a CashDesk; any other Frame fails this cast.
		CashDesk cashDesk = (CashDesk)owner;
		cashDesk.resetONLINE();
		this.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				NetworkChangeDialog.this.setVisible(false);
				NetworkChangeDialog.this.dispose();
			}
			
		});
	
	}
}
