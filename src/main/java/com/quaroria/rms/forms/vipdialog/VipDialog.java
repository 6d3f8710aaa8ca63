/*
 * Asks for a membership card number and, on Enter, loads that card into the shared PosDM.joHYK.
 * The lookup goes through the "VIP" action with the card number and the store's SCM department. No
 * match is an error, one match is used directly, and several are passed to MoreVipDialog for a
 * choice. A found card is checked for an error flag, expiry and QYHYJG. Its fields are then
 * copied, its stored balance is fetched into SFHYCZ and its points rate may be raised by the Z009
 * rule, after which the dialog closes. ESC replaces PosDM.joHYK with an empty object.
 */
package com.quaroria.rms.forms.vipdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.miginfocom.swing.MigLayout;

public class VipDialog extends RmsDialog{

	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	private int fontTitleSize = Constants.GUI_FONT_SIZE06;
	
	private RmsPanel cashInfoPanel;
	@I18nRes("CardNumber")
	private RmsLabel cardLabel;
	private RmsTextField cardText;
	@I18nRes("Tip")
	private RmsLabel infoLabel;
	
	/**
	 * Shown for no match, an "E" MSGID or a QYHYJG of 0; cardYXQGQsHint is shown for an expired
	 * card.
	 */
	@I18nRes("CardNumberError")
	private String cardNotExistsHint = "会员卡错误，请重新输入";
	@I18nRes("PassWordErrort")
	private String passWordNotMatchHint = "密码错误，请重新输入";
	@I18nRes("CardExpiration")
	private String cardYXQGQsHint = "会员卡已过期，不允许使用！";
	
	private Frame parent;
	
	public VipDialog(Frame owner){
		super(owner, true);
		parent = owner;
		initComponents(this);
		setKeyListener();
	}
	
	private void initComponents(Component owner){
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(400,150);
		setResizable(false);
		setLocationRelativeTo(owner);
		setTitle("会员卡信息");
	
		LayoutManager layout = new MigLayout("wrap 1");
		cashInfoPanel = new RmsPanel(layout);
		add(cashInfoPanel, BorderLayout.SOUTH);
		
		cardLabel = new RmsLabel("卡号");
		cardLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		cardText = new RmsTextField(20);
		cardText.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		cashInfoPanel.add(cardLabel);
		cashInfoPanel.add(cardText);
		infoLabel = new RmsLabel("【Enter】确定 【ESC】取消 并 清除会员信息");
		infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
		infoLabel.setLayout(new FlowLayout(FlowLayout.CENTER));
		cashInfoPanel.add(infoLabel, BorderLayout.CENTER);
		
	}
	
	private void setKeyListener(){
		cardText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// A blank field keeps focus and skips the lookup.
					if(Common.isBlank(cardText.getText())){
						cardText.requestFocus();
					}else{
						loadVIP();
					}
				}else if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
					// A new empty object replaces the shared card, so any card loaded earlier is
					// dropped, not just hidden.
					PosDM.joHYK = Json.JO();
					VipDialog.this.setVisible(false);
					parent.repaint();
					VipDialog.this.dispose();
				}
			}
		});
		cardLabel.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
				
			}

			@Override
			public void focusLost(FocusEvent e) {
				loadVIP();
			}
			
		});
	}
	
	private void loadVIP(){
		
		String hyk01 = cardText.getText();
		
		JSONObject joparam = Json.JO();
		joparam.put("HYK01", hyk01);
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		
		IAction vipAction = Api.getAction("VIP");
		JSONArray ja = vipAction.selectList(joparam);
		JSONObject jo = Json.JO();
		if(ja.isEmpty()){
			jo = Json.JO();
		}else if(ja.size() == 1){
			jo = ja.getJSONObject(0);
		}else{
			// The chooser blocks here; if it is closed with ESC its result is empty and falls into
			// the not-found branch below.
			MoreVipDialog moreVipDialog = new MoreVipDialog(parent, ja);
			jo = moreVipDialog.getSelectVIP();
		}
		
		if(jo.isEmpty() || "E".equals(jo.getString("MSGID"))){	
			// Each rejection clears the field and returns focus to it, so another number can be
			// typed while the dialog stays open.
			cardText.setText("");
			cardText.requestFocus();
			Dialog.showError(cardNotExistsHint);
			return;
		}
		
		String yxq = jo.containsKey("YXRQ") ? jo.getString("YXRQ") : "";
		if(!Common.isBlank(yxq)){
			// Both dates are cut to the day in this format, so a card stays valid through its
			// expiry day and is rejected from the next day on. A date that fails to parse is
			// logged and the expiry check is skipped.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date dYXQ = dateFormatter.parse(yxq);
				Date date = dateFormatter.parse(dateFormatter.format(new Date()));
				if(dYXQ.getTime() < date.getTime()){
					cardText.setText("");
					cardText.requestFocus();
					Dialog.showError(cardYXQGQsHint);
					return;
				} 
			} catch (Exception e) {
				e.printStackTrace();
				RtLogger.error(e);
			}
		}
		//卡验证结果为0表示验证失败
		if(jo.getDouble("QYHYJG") == 0){
			cardText.setText("");
			cardText.requestFocus();
			Dialog.showError(cardNotExistsHint);
			return;
		}
		
		// 开始载入会员应用
		PosDM.joHYK.put("HYK01", jo.getString("HYK01"));
		PosDM.joHYK.put("HYMC", jo.getString("HYMC"));
		PosDM.joHYK.put("LXFS", jo.getString("LXFS01"));
		PosDM.joHYK.put("HYKZL01", jo.getString("HYKZL01"));
		PosDM.joHYK.put("ZLMC", jo.getString("ZLMC"));
		PosDM.joHYK.put("HYJF", jo.getDouble("HYJF"));
		PosDM.joHYK.put("HYCZ", jo.getDouble("HYCZ"));
		PosDM.joHYK.put("HYDZQ", jo.getDouble("HYDZQ"));
		PosDM.joHYK.put("HYJFL", jo.getDouble("HYJFL"));
		PosDM.joHYK.put("HYYFL", jo.getDouble("HYYFL"));
		PosDM.joHYK.put("CSRQ", jo.getString("CSRQ"));
		PosDM.joHYK.put("SRJFBS", jo.getDouble("SRJFBS"));
		PosDM.joHYK.put("YXRQ", jo.containsKey("YXRQ") ? jo.getString("YXRQ") : "");
		PosDM.joHYK.put("XKZKE", jo.containsKey("XKZKE") ? jo.getString("XKZKE") : 0);
		PosDM.joHYK.put("XKZKSYBL", jo.containsKey("XKZKSYBL") ? jo.getString("XKZKSYBL") : 0);
		PosDM.joHYK.put("KJFBJ", jo.containsKey("KJFBJ") ? jo.getString("KJFBJ") : 1);
		PosDM.joHYK.put("KCZBJ", jo.containsKey("KCZBJ") ? jo.getString("KCZBJ") : 1);
		PosDM.joHYK.put("KYJFBJ", jo.containsKey("KYJFBJ") ? jo.getString("KYJFBJ") : 1);
		PosDM.joHYK.put("SRZK01", jo.get("SRZK01"));
		PosDM.joHYK.put("ZKXSR", jo.get("ZKXSR"));
		PosDM.joHYK.put("ZKL", jo.get("ZKL"));
		PosDM.joHYK.put("YR", jo.get("YR"));
		// The balance and the rule rate are added after the copy above, since they read HYK01 and
		// HYKZL01 from it and write into the same object.
		selectSFHYCZ(PosDM.joHYK);
		
		getRULE(PosDM.joHYK);
		
		setVisible(false);
		parent.repaint();
		this.dispose();
	}
	
	private void getRULE(JSONObject jo){
		
		// The request has topic Z009 and one fact with the card type, SFHY 1 and the user's
		// XSBM01.
		JSONObject jorule = Json.JO();
		jorule.put("topic", "Z009");
		JSONArray ja = Json.JA();
		JSONObject data = Json.JO();
		data.put("HYKZL01", jo.get("HYKZL01"));
		data.put("SFHY", 1);
		data.put("XSBM01", PosDM.joUser.get("XSBM01"));
		ja.add(data);
		jorule.put("facts", ja);

		JSONArray jaresult = Json.JA();
		try {
			IAction ruleAction = Api.getAction("RULE");
			jaresult = ruleAction.selectList(jorule);
		} catch (Exception e) {
			e.printStackTrace();
			RtLogger.error(this, e);
		}
		
		// A failed rule call leaves the array empty, so HYJFL keeps the card's own value.
		if(jaresult.isEmpty()) return;
		
		// Each result holds a JSON array string of objects with a calc value, and the largest calc
		// over all of them wins. For example, calc values 0.5 and 1.2 set HYJFL to 1.2, while
		// values that are all at or below 0 leave it unchanged.
		double dHYZFL = 0;
		for(Iterator<?> itresult = jaresult.iterator(); itresult.hasNext();){
			JSONObject joresult = (JSONObject) itresult.next();
			JSONArray jazkxx = Json.toJA(joresult.getString("result"));
			for(Iterator<?> itzkxx = jazkxx.iterator(); itzkxx.hasNext();){
				JSONObject jozkxx = (JSONObject) itzkxx.next();
				double calc = jozkxx.getDouble("calc");
				if(calc > dHYZFL) dHYZFL = calc;
			}
		}
		if(dHYZFL > 0){
			PosDM.joHYK.put("HYJFL", dHYZFL);
		}
		
	}
	
	/**
	 * 查询会员卡储值，结果写入 SFHYCZ
	 * @param jo 会员卡信息
	 */
	public void selectSFHYCZ(JSONObject jo){
	
		JSONObject hyk = Json.JO();
		hyk.put("HYK01", jo.getString("HYK01"));
		
		JSONObject sfxx = Json.JO();
		try {
			sfxx = HttpApi.getScmJO("njlh.bainian.get.hyxx", hyk);
		} catch (Exception e) {
			RtLogger.error(e);
		}
		
		// A failed call, a returnCode other than "00" or an empty cardInfos each give a numeric 0.
		// Otherwise the first card's cBalance is stored as a two-decimal string, e.g. 12.5 becomes
		// "12.50".
		if(sfxx.isEmpty()){
			jo.put("SFHYCZ", 0);
		}else{
			if(!"00".equals(sfxx.getString("returnCode"))){
				jo.put("SFHYCZ", 0);
			}else{
				if(sfxx.getJSONArray("cardInfos").size() < 1){
					jo.put("SFHYCZ", 0);
				}else{
					JSONObject hykxx = sfxx.getJSONArray("cardInfos").getJSONObject(0);
					jo.put("SFHYCZ", new DecimalFormat("#0.00").format(hykxx.getDouble("cBalance")));
				}
			}
		}
		
	}
	
}
