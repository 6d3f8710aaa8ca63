/*
 * Modal dialog for authorizing a price change: the user enters a new price and, unless the
 * logged-in user may already authorize, an authorizer's user name and password. At construction
 * CheckPersonFirst looks up the current user through the CZY action, and a RYXX06 above 1 hides
 * the credential rows and shortens the window. Confirming runs SaveChange, which validates the
 * price and, when needed, the authorizer through CheckPerson. The authorizer code is recorded as
 * SQRDM in PosDM, and a positive price is passed to the AuthorizeAction callback before the dialog
 * closes.
 */
package com.quaroria.rms.forms.authorizedialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPasswordField;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Hash;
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

public class AuthorizeDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Font name and size used by every label, field, button and icon built in initComponents.
	 */
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;

	@I18nRes( "userNameLabel" )
	private RmsLabel userNameLabel;
	@I18nRes( "passWordLabel" )
	private RmsLabel passWordLabel;
	private RmsTextField userNameText;
	private RmsPasswordField passWordText;
	@I18nRes( "okButton" )
	private RmsButton okButton;
	@I18nRes( "cancelButton" )
	private RmsButton cancelButton;
	@I18nRes( "changePriceLabel" )
	private RmsLabel changePriceLabel;
	private RmsTextField changePriceText;

	private CashDesk cashDesk;

	@I18nRes( "changePriceErrorHint" )
	private String changePriceErrorHint = "请输入正确的修改价格";
	@I18nRes( "userNameNotNullHint" )
	private String userNameNotNullHint = "请输入授权用户名";
	@I18nRes( "passWordNotNullHint" )
	private String passWordNotNullHint = "请输入密码";
	@I18nRes( "userNameNotExistsHint" )
	private String userNameNotExistsHint = "授权用户名错误，请重新输入";
	@I18nRes( "userNameNoRightHint" )
	private String userNameNoRightHint = "此登录人没有改价权限";
	@I18nRes( "passWordNotMatchHint" )
	private String passWordNotMatchHint = "密码错误，请重新输入";
	@I18nRes( "posszNotExistsHint" )
	private String posszNotExistsHint = "收银机未授权，不允许登录";

	/**
	 * True when the logged-in user may authorize alone; it sets the dialog height, decides whether
	 * the credential rows are laid out, and lets SaveChange skip the credential checks.
	 */
	private Boolean bCheckPersonFirst = false;

	private AuthorizeAction authorizeAction;

	private Frame parent;

	public AuthorizeDialog( Frame owner, AuthorizeAction authorizeAction ) {
		super( owner, "改价授权", true );
		parent = owner;
		this.authorizeAction = authorizeAction;
		// Must run before initComponents and layoutComponents, because both read bCheckPersonFirst
		// to size the window and choose which rows to add.
		bCheckPersonFirst = CheckPersonFirst();
		initComponents( owner );
		layoutComponents();
		setActionMap();
	}

	private void initComponents( Component owner ) {
		// A height of 320 fits the price, user and password rows; 200 fits only the price row
		// shown when the current user may authorize.
		setSize( 400, 320 );
		if( bCheckPersonFirst) {
			setSize( 400, 200 );
		}
		setResizable( false );
		setLocationRelativeTo( owner );
		// The title-bar close does nothing, because the listener below only calls the default
		// adapter, so the dialog is left through Cancel, Esc or a successful confirm.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				super.windowClosing( e );
			}
		} );
		Icon icon = IconFontSwing.buildIcon( FontAwesome.STACK_EXCHANGE, fontSize );
		changePriceLabel = new RmsLabel( "价格：",icon , SwingConstants.RIGHT );
		changePriceLabel.setFont( new Font( fontName, Font.BOLD, fontSize ) );
		changePriceText = new RmsTextField();
		changePriceText.setFont( new Font( fontName, Font.BOLD, fontSize ) );

		icon = IconFontSwing.buildIcon( FontAwesome.USER, fontSize );
		userNameLabel = new RmsLabel( "用户：",icon , SwingConstants.RIGHT );
		userNameLabel.setFont( new Font( fontName, Font.BOLD, fontSize ) );
		icon = IconFontSwing.buildIcon( FontAwesome.KEY, fontSize );
		passWordLabel = new RmsLabel( "密码：",icon , SwingConstants.RIGHT );
		passWordLabel.setFont( new Font( fontName, Font.BOLD, fontSize ) );
		userNameText = new RmsTextField();
		userNameText.setFont( new Font( fontName, Font.BOLD, fontSize ) );
		passWordText = new RmsPasswordField();
		passWordText.setFont( new Font( fontName, Font.BOLD, fontSize ) );

		icon = IconFontSwing.buildIcon( FontAwesome.CHECK, fontSize );
		okButton = new RmsButton( "确认[S]",icon  );
		okButton.setMnemonic( 'S' );
		okButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				SaveChange();
			}
		} );
		icon = IconFontSwing.buildIcon( FontAwesome.TIMES, fontSize );
		cancelButton = new RmsButton( "取消[C]",icon  );
		cancelButton.setMnemonic( 'C' );
		cancelButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				setVisible( false );
				parent.repaint();
				dispose();
			}
		} );
		getRootPane().setDefaultButton( okButton );
	}

	private void layoutComponents() {
		// Two columns: right-aligned labels and fields that grow to fill the rest. Each "wrap"
		// starts a new row, and the ok/cancel tags let MigLayout place the buttons.
		LayoutManager layout = new MigLayout( "fillx", "[right][grow,fill]" );
		Container pane = getContentPane();
		pane.setLayout( layout );
		pane.add( changePriceLabel, "gaptop 30, gapleft 50" );
		pane.add( changePriceText, "gaptop 30, gapright 50, grow, wrap" );
		// The credential components are always created but are added only when the current user
		// cannot authorize alone.
		if( ! bCheckPersonFirst) {
			pane.add( userNameLabel, "gaptop 30, gapleft 50" );
			pane.add( userNameText, "gaptop 20, gapright 50, grow, wrap" );
			pane.add( passWordLabel, "gaptop 20, gapleft 50" );
			pane.add( passWordText, "gaptop 20, gapright 50, grow, wrap" );
		}
		pane.add( okButton, "gaptop 30, gapleft 50, tag ok" );
		pane.add( cancelButton, "gaptop 30, gapright 50, tag cancel" );
	}

	private void setActionMap() {
		InputMap im = getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		ActionMap am = getRootPane().getActionMap();
		KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
		im.put( ks, "ENTER" );
		am.put( "ENTER", new AbstractAction() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// With only the price shown, Enter confirms at once. Otherwise it moves focus from
				// price to user to password and confirms only from the password field, so Enter on
				// a button does nothing through this binding.
				if( bCheckPersonFirst ) {
					SaveChange();
				}
				else {
					if( changePriceText.hasFocus() ) {
						userNameText.requestFocus();
					}
					else if( userNameText.hasFocus() ) {
						passWordText.requestFocus();
					}
					else if( passWordText.hasFocus() ) {
						SaveChange();
					}
				}
			}
		} );
		ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		im.put( ks, "ESC" );
		// Esc closes the same way Cancel does: hide, repaint the owner frame, dispose.
		am.put( "ESC", new AbstractAction() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				setVisible( false );
				parent.repaint();
				dispose();
			}
		} );
	}

	/**
	 * Stops at the first failed check, showing a tip beside the field: a blank or unparsable
	 * price, a blank user or password, a failed CheckPerson, then a non-positive price. For
	 * example, "12.5" with a valid authorizer reaches authorizeAction.action(12.5), while "-3"
	 * parses but fails CheckPrice and clears the field.
	 */
	private void SaveChange() {
		String changePrice = changePriceText.getText();
		if( Common.isBlank( changePrice ) ) {
			changePriceText.requestFocus();
			Tip.info( changePriceText, changePriceErrorHint );
			return;
		}
		double price = 0 ;
		try {
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e2",
			// which gives 100.
			price = Double.parseDouble( changePrice );
		} catch ( NumberFormatException ex ) {
			Tip.info( changePriceText, changePriceErrorHint );
			changePriceText.setText( "" );
			return;
		}
		if( ! bCheckPersonFirst ) {
			String czy01 = userNameText.getText();
			if( Common.isBlank( czy01 ) ) {
				userNameText.requestFocus();
				Tip.info( userNameText, userNameNotNullHint );
				return;
			}
			// The password char array is turned into a String for both the blank check and the
			// hash in CheckPerson.
			String czy04 = String.valueOf( passWordText.getPassword() );
			if( Common.isBlank( czy04 ) ) {
				passWordText.requestFocus();
				Tip.info( passWordText, passWordNotNullHint );
				return;
			}
			JSONObject jouser = Json.JO();
			jouser.put( "UserName", czy01 );
			jouser.put( "PassWord", czy04 );
			if( ! CheckPerson( jouser ) ) {
				// 授权人校验未通过
				return;
			}
		}
		// The price is checked only after the credentials, so CheckPerson may already have stored
		// SQRDM when the price is then rejected.
		if( CheckPrice( price ) ) {
			// The callback runs while the dialog is still visible; the dialog is hidden and
			// disposed only after it returns.
			authorizeAction.action( price );
			this.setVisible( false );
			parent.repaint();
			dispose();
		}
		else {
			Tip.info( changePriceText, changePriceErrorHint );
			changePriceText.setText( "" );
			changePriceText.requestFocus();
		}
	}

	/**
	 * Looks up the typed user name for the configured department through the CZY action. It
	 * succeeds only when a record exists, its RYXX06 is above 1, and Hash.getMd5Hash of the
	 * password bytes (platform default charset) equals the record's CZY04. On success it stores
	 * RYXX01 as SQRDM; each failure focuses the relevant field and shows its own hint.
	 */
	private Boolean CheckPerson( JSONObject jouser ) {
		if( !jouser.isEmpty() ) {
			JSONObject joparam = Json.JO();
			joparam.put( "BM01", Constants.SERVER_SCM_DEPTID );
			joparam.put( "CZY01", jouser.getString( "UserName" ) );
			IAction czyAction = Api.getAction( "CZY" );
			JSONObject jo = czyAction.select( joparam );
			if( ! jo.isEmpty() ) {
				// RYXX06 must be 2 or more; a value of 1 or 0 gives the no-right hint before any
				// password comparison.
				if( jo.getIntValue( "RYXX06" ) > 1 ) {
					String czy04 = Hash.getMd5Hash( jouser.getString( "PassWord" ).getBytes() );
					if( czy04.equals( jo.getString( "CZY04" ) ) ) {
						PosDM.putLSD( "SQRDM", jo.getString( "RYXX01" ) );
						return true;
					}
					else {
						passWordText.requestFocus();
						Tip.info( passWordText, passWordNotMatchHint );
					}
				}
				else {
					userNameText.requestFocus();
					Tip.info( userNameText, userNameNoRightHint );
				}
			}
			else {
				userNameText.requestFocus();
				Tip.info( userNameText, userNameNotExistsHint );
			}
		}
		return false;
	}

	/**
	 * Runs the same lookup for the logged-in user's CZY01 from PosDM.joUser, with no password. A
	 * record with RYXX06 above 1 stores RYXX01 as SQRDM here at construction, even if the dialog
	 * is later cancelled.
	 */
	private Boolean CheckPersonFirst() {
		Boolean result = false;
		JSONObject jo = Json.JO();
		jo.put( "BM01", Constants.SERVER_SCM_DEPTID );
		jo.put( "CZY01", PosDM.joUser.getString( "CZY01" ) );
		IAction czyAction = Api.getAction( "CZY" );
		JSONObject jores = czyAction.select( jo );
		if( ! jores.isEmpty() && jores.getIntValue( "RYXX06" ) > 1 ) {
			PosDM.putLSD( "SQRDM", jores.getString( "RYXX01" ) );
			result = true;
		}
		return result;
	}

	/**
	 * Only strictly positive prices pass: 0 and negatives fail, and so does NaN, because NaN > 0
	 * is false.
	 */
	private Boolean CheckPrice( Double price ) {
		if( price > 0 ) {
			return true;
		}
		return false;
	}

	public void attachCashDesk( CashDesk cashDesk ) {
		this.cashDesk = cashDesk;
	}

	/**
	 * Callback supplied by the creator of the dialog; it receives the validated positive price
	 * once authorization has passed.
	 */
	public static interface AuthorizeAction {
		void action( double price );
	}
}
