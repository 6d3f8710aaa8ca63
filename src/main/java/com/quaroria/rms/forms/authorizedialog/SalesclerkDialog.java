/*
 * Modal dialog that sets the current salesclerk: the user types a code, and loadClerk looks it up
 * through the CZY action for the configured department. On a match it writes RYXX01 and RYXX02
 * into PosDM.joUser as YYYDM and YYYMC, calls setYYYXX on the attached CashDesk and closes.
 * attachCashDesk must be called before a code is confirmed, because loadClerk uses that reference
 * on success. Unlike the price authorization dialog, no password or permission level is checked.
 */
package com.quaroria.rms.forms.authorizedialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Tip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

public class SalesclerkDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;

	@I18nRes( "userNameLabel" )
	private RmsLabel userNameLabel;
	private RmsTextField userNameText;
	@I18nRes( "okButton" )
	private RmsButton okButton;
	@I18nRes( "cancelButton" )
	private RmsButton cancelButton;

	private CashDesk cashDesk;

	private Frame parent;

	@I18nRes( "userNameNotNullHint" )
	private String userNameNotNullHint = "请输入营业员";
	@I18nRes( "userNameNotExistsHint" )
	private String userNameNotExistsHint = "营业员错误，请重新输入";

	public SalesclerkDialog( Frame owner ) {
		super( owner, "营业员信息", true );
		parent = owner;
		// Components must exist before layoutComponents adds them to the content pane.
		initComponents( owner );
		layoutComponents();
		setActionMap();
	}

	private void initComponents( Component owner ) {
		setSize( 400, 200 );
		setResizable( false );
		setLocationRelativeTo( owner );
		// The title-bar close does nothing, because the listener only calls the default adapter,
		// so the dialog is left through Cancel, Esc or a successful lookup.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				super.windowClosing( e );
			}
		} );
		Icon icon = IconFontSwing.buildIcon( FontAwesome.USER, fontSize );
		userNameLabel = new RmsLabel( "营业员：", icon, SwingConstants.RIGHT );
		userNameLabel.setFont( new Font( fontName, Font.BOLD, fontSize ) );
		userNameText = new RmsTextField();
		userNameText.setFont( new Font( fontName, Font.BOLD, fontSize ) );

		icon = IconFontSwing.buildIcon( FontAwesome.CHECK, fontSize );
		okButton = new RmsButton( "确认[S]",icon );
		okButton.setMnemonic( 'S' );
		okButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				loadClerk();
			}
		} );
		icon = IconFontSwing.buildIcon( FontAwesome.TIMES, fontSize );
		cancelButton = new RmsButton( "取消[C]", icon );
		cancelButton.setMnemonic( 'C' );
		cancelButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// Cancel only disposes; unlike Esc it does not repaint the owner frame.
				dispose();
			}
		} );
		// okButton as the root pane's default button is what lets Enter confirm, since
		// setActionMap binds only Esc.
		getRootPane().setDefaultButton( okButton );
	}

	private void layoutComponents() {
		LayoutManager layout = new MigLayout( "fillx", "[right][grow,fill]" );
		Container pane = getContentPane();
		pane.setLayout( layout );
		pane.add( userNameLabel, "gaptop 30, gapleft 50" );
		pane.add( userNameText, "gaptop 30, gapright 50, grow, wrap" );
		pane.add( okButton, "gaptop 30, gapleft 50, tag ok" );
		pane.add( cancelButton, "gaptop 30, gapright 50, tag cancel" );
	}

	private void setActionMap() {
		InputMap im = getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		ActionMap am = getRootPane().getActionMap();
		KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		im.put( ks, "ESC" );
		am.put( "ESC", new AbstractAction() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// Repaints the owner frame before disposing so it redraws the area the dialog
				// covered.
				parent.repaint();
				dispose();
			}
		} );
	}

	/**
	 * A blank code stops with a tip beside the field. A code with no record shows an error dialog
	 * and keeps this dialog open, so the user can retry.
	 */
	private void loadClerk() {
		String czy01 = userNameText.getText();
		if( Common.isBlank( czy01 ) ) {
			userNameText.requestFocus();
			Tip.info( userNameText, userNameNotNullHint );
			return;
		}
		JSONObject joparam = Json.JO();
		joparam.put( "BM01", Constants.SERVER_SCM_DEPTID );
		joparam.put( "CZY01", czy01 );
		IAction czyAction = Api.getAction( "CZY" );
		JSONObject jo = czyAction.select( joparam );
		// Any returned record is accepted; only its code and name are copied into the logged-in
		// user's JSON for the cash desk to display.
		if( ! jo.isEmpty() ) {
			PosDM.joUser.put( "YYYDM", jo.getString( "RYXX01" ) );
			PosDM.joUser.put( "YYYMC", jo.getString( "RYXX02" ) );
			cashDesk.setYYYXX();
			// The field is cleared and refocused before dispose, so the same instance starts empty
			// if it is shown again.
			userNameText.setText( "" );
			userNameText.requestFocus();
			parent.repaint();
			dispose();
		}
		else {
			userNameText.requestFocus();
			Dialog.showError( userNameNotExistsHint );
		}
	}

	/**
	 * Must be called before the user confirms a valid code, because loadClerk calls setYYYXX on
	 * this reference.
	 */
	public void attachCashDesk( CashDesk cashDesk ) {
		this.cashDesk = cashDesk;
	}
}
