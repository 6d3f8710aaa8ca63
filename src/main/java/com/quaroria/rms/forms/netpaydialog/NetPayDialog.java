/*
 * Runs a modal dialog in which the cashier scans a customer's Alipay or WeChat payment code and
 * settles the sale amount through SCM HttpApi calls. On each Enter, the key listener looks up the
 * department's third-party payment code (SFZFCODE). It then queries the trade for the current
 * serial number, sends a scan-pay request only if that query does not report success, and confirms
 * with a final query. The queryorder and yfkm fields carry state between Enter presses, so a
 * payment the gateway reports as in progress is only queried again. On success it writes the
 * serial and a paid flag into PosDM and stores the auth code in PosDM.joUser; ESC clears that auth
 * code and closes.
 */
package com.quaroria.rms.forms.netpaydialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Only the Enter and ESC handlers on the text field close the dialog; a failed attempt leaves it
 * open so the cashier can press Enter again or scan a new code.
 */
public class NetPayDialog extends  RmsDialog {
	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	/**
	 * Font size shared by the input field and the status label.
	 */
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	private RmsPanel inputPanel;	
    @I18nRes("Tip") private RmsLabel infoLabel;	//输入框提示信息
    private RmsTextField inputText;
    /**
     * Shows gateway messages such as the in-progress text, or the failure tip for the chosen
     * channel.
     */
    private RmsLabel fkztLabel;//支付状态描述	
	private String czlx;//支付宝-ALIPAY,微信-WEIXIN
    private double skje = 0;//支付金额
    /**
     * Serial taken from PosDM.LSDH when the dialog is built. It is sent as JLWBDH, and for WeChat
     * also as outTradeNo, so every pay and query call in one dialog refers to the same trade.
     */
    private String lsdh = "";
    /**
     * Becomes true only when scan-pay answers 10003 (in progress). The next Enter with the same
     * code then skips straight to querying instead of paying again.
     */
    private boolean queryorder;//true需要queryorder
    /**
     * Compared with the newly scanned code so that a different code clears queryorder.
     */
    private String yfkm = "";//上次输入的付款码
	/**
	 * The %s is filled with the department name XSBMMC from PosDM.joUser.
	 */
	@I18nRes("Tip0")private String tip0 = "部门:%s没有维护平台三方支付ID"; 
	@I18nRes("Tip1")private String tip1 = "支付宝支付失败"; 
	@I18nRes("Tip2")private String tip2 = "支付宝支付失败,请重新输入付款码"; 
	@I18nRes("Tip3")private String tip3 = "微信支付失败"; 
	private Frame parent;
    
	/**
	 * czlx selects the channel branch in the Enter handler; any value other than ALIPAY or WEIXIN
	 * skips both branches, and Enter then just closes the dialog once SFZFCODE is found.
	 */
	public NetPayDialog(Frame owner, String czlx, double skje) {
		super(owner, true);	
		this.parent = owner;
		this.czlx = czlx;//ALIPAY支付宝/WEIXIN微信
		this.skje = skje;//支付金额
		this.queryorder = false;
		this.lsdh = PosDM.LSDH;
		initComponents(this);
		setKeyListener();
	}
	private void initComponents(Component owner) {    	
    	// Disables the window close button, so the dialog can only close through the key handlers.
    	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(300,150);  
        setResizable(false); 
        setLocationRelativeTo(owner);		
		setTitle("扫付款码");
	    inputPanel = new RmsPanel(new MigLayout("wrap 1"));
	    add(inputPanel, BorderLayout.CENTER);
		
		inputText = new RmsTextField(20);
		inputText.setFont(new Font(fontName, Font.BOLD, fontInputSize)); 
		inputPanel.add(inputText);
		
		fkztLabel = new RmsLabel();
		fkztLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		fkztLabel.setText("");
	    inputPanel.add(fkztLabel);
	    
		infoLabel = new RmsLabel("【Enter】确定 【ESC】取消");
	    infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
	    infoLabel.setLayout(new FlowLayout(FlowLayout.CENTER));
	    inputPanel.add(infoLabel, BorderLayout.CENTER);	    
	}
	/**
	 * All payment logic runs inside keyPressed on the input field, so it executes on the event
	 * thread and each HttpApi call blocks the dialog until it returns.
	 */
	private void  setKeyListener(){
		inputText.addKeyListener(new KeyAdapter(){
		    public void keyPressed(final KeyEvent e){
		    	 if (e.getKeyCode() == KeyEvent.VK_ENTER){  		    		 		    		    		 
		    		// Blank input sends no request and only returns focus to the field.
		    		if(Common.isBlank(inputText.getText())){
		    			inputText.requestFocus();
		    		}else{
		    			JSONObject joparam = Json.JO();// 获取三方支付ID
						joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
						// The payment code is fetched again on every Enter press. An empty reply,
						// an E message ID and a blank SFZFCODE all give the same department
						// warning and return before any payment call.
						JSONObject josfzf = HttpApi.getScmJO("jl.tjgl.select.sfzfcode", joparam);
						if(josfzf.isEmpty()){
				    		Dialog.showWarning(String.format(tip0, PosDM.joUser.getString("XSBMMC")));
				    		return;
	     		    	}
				    	if("E".equals(josfzf.getString("MSGID"))){
				    		Dialog.showWarning(String.format(tip0, PosDM.joUser.getString("XSBMMC")));
				    		return;
	     		    	}
				    	String sSFZFCODE = josfzf.containsKey("SFZFCODE")?josfzf.getString("SFZFCODE"):"";
				    	if(Common.isBlank(sSFZFCODE)){
				    		Dialog.showWarning(String.format(tip0, PosDM.joUser.getString("XSBMMC")));
				    		return;
				    	}else{//已获取到了sfzf
				    		// A changed code resets queryorder so the new code gets a fresh pay
				    		// attempt; the first scan, with yfkm still empty, leaves queryorder as
				    		// it is.
				    		if(!Common.isBlank(yfkm) && !yfkm.equals(inputText.getText().trim())){//付款码变化了
				    			queryorder = false;
				    		}
				    		yfkm = inputText.getText().trim();
				    		boolean zfcgbj = false;
				    		if("ALIPAY".equals(czlx)){//支付宝			    			
				    			// Second Enter after an in-progress reply: only the order query
				    			// runs, and any state other than 10000 shows JL_ERR and keeps the
				    			// dialog open.
				    			if(queryorder){//已经判断过一次了直接执行queryorder
			    	    			try {
				    					JSONObject joquery = Json.JO();//查询交易
										JSONObject param = Json.JO();
										param.put("JLWBDH", lsdh);
										param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
										joquery = HttpApi.getScmJO("jl.alipay.queryorder.V10", param);
										if(!"10000".equals(joquery.getString("JL_State"))){
											zfcgbj = false;//交易失败
											Dialog.showWarning(joquery.getString("JL_ERR"));
							    			fkztLabel.setText(tip1);
											return;
										}else if("10000".equals(joquery.getString("JL_State"))){
											zfcgbj = true;//交易成功
										}
									} catch (Exception e1) {
										zfcgbj = false;// 交易失败
										Dialog.showWarning(tip1);
						    			fkztLabel.setText(tip1);
		    		    		    	inputText.setText("");		    		    		    	
										return;
									}				    				
				    			}else{				    				
			    	    			// Query before paying. If an earlier attempt on this serial
			    	    			// already succeeded, zfcgbj becomes true and no new scan-pay
			    	    			// is sent. Exceptions here just count as not paid.
			    	    			try {
				    					JSONObject joquery = Json.JO();//查询交易
										JSONObject param = Json.JO();
										param.put("JLWBDH", lsdh);
										param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
										joquery = HttpApi.getScmJO("jl.alipay.queryorder.V10", param);
										if(!"10000".equals(joquery.getString("JL_State"))){
											zfcgbj = false;//交易失败
										}else if("10000".equals(joquery.getString("JL_State"))){
											zfcgbj = true;//交易成功
										}
									} catch (Exception e1) {
										zfcgbj = false;// 交易失败
									}	
			    	    			if(!zfcgbj){		    		    					    		    	
				    		    		JSONObject data = Json.JO();
				    		    		data.put("authCode", inputText.getText().trim());//扫描付款码
				    		    		data.put("GSXX01", PosDM.joUser.get("GSXX01"));
				    		    		data.put("LSXS01", "");
				    		    		data.put("BM01", Constants.SERVER_SCM_DEPTID);
				    		    		data.put("SKYDM", PosDM.getLSD().getString("SKYDM"));
				    		    		// XSJE carries skje as the raw double, unlike the WeChat
				    		    		// branch, which scales the amount.
				    		    		data.put("XSJE", skje);
				    		    		data.put("SFZFCODE", josfzf.get("SFZFCODE"));
				    		    		data.put("JLWBDH", lsdh);				    		    	
				    		    		JSONObject result = Json.JO();
				    		    		try {
				    		    			result = HttpApi.getScmJO("jl.alipay.scanpay.V10", data);
				    		    			if(!"10000".equals(result.getString("JL_State"))){
				    		    				zfcgbj = false;
				    		    				// 10003 means in progress. queryorder is set before
				    		    				// the immediate query, so if that query fails and
				    		    				// returns, the next Enter goes to the query-only
				    		    				// branch.
				    		    				if("10003".equals(result.getString("JL_State"))){//进行中
				    		    					queryorder = true;//需要用户再次按下确定
					    			    			fkztLabel.setText(result.getString("JL_ERR"));//提示客户短暂等待交易结果
					    			    			//进行交易查询
							    	    			JSONObject joquery = Json.JO();//查询交易
													JSONObject param = Json.JO();
													param.put("JLWBDH", lsdh);
													param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
													joquery = HttpApi.getScmJO("jl.alipay.queryorder.V10", param);
													if(!"10000".equals(joquery.getString("JL_State"))){
														zfcgbj = false;//交易失败
														Dialog.showWarning(joquery.getString("JL_ERR"));
										    			fkztLabel.setText(tip1);
														return;
													}else if("10000".equals(joquery.getString("JL_State"))){
														zfcgbj = true;//交易成功
													}
				    		    				}else {
				    		    					zfcgbj = false;
									    			Dialog.showWarning(result.getString("JL_ERR"));
									    			fkztLabel.setText(tip1);
				    		    					return;
				    		    				}
				    		    			}else if("10000".equals(result.getString("JL_State"))){
				    		    				// A 10000 reply with flag 2 is treated as a wrong
				    		    				// buyer password. It warns with tip2 and returns
				    		    				// without setting queryorder. Any exception in this
				    		    				// block, including one from reading the reply,
				    		    				// clears the input and shows tip1.
				    		    				if(result.getString("flag").equals("2")){//2-买家支付密码错误；
				    		    					Dialog.showWarning(tip2);
				    		    					fkztLabel.setText(tip1);
				    		    					return;
				    		    				}else{
				    		    					zfcgbj = true;
				    		    				}
				    		    			}
				        		    	}catch(Exception er){
				        		    		zfcgbj = false;
											Dialog.showWarning(tip1);
							    			fkztLabel.setText(tip1);
			    		    		    	inputText.setText("");			    		    		    								    		    	
											return;			        		    		
				        		    	}
			    					}
				    			}
								// Every path that reaches here, even one where scan-pay or a query
								// already reported 10000, is confirmed by one more order query,
								// and only a 10000 here lets the payment stand.
								try {
									JSONObject joquery = Json.JO();//查询交易
									JSONObject param = Json.JO();
									param.put("JLWBDH", lsdh);
									param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
									joquery = HttpApi.getScmJO("jl.alipay.queryorder.V10", param);
									if(!"10000".equals(joquery.getString("JL_State"))){
										zfcgbj = false;//交易失败
										Dialog.showWarning(joquery.getString("JL_ERR"));
						    			fkztLabel.setText(tip1);
										return;
									}else if("10000".equals(joquery.getString("JL_State"))){
										zfcgbj = true;//交易成功
									}
								} catch (Exception e1) {
									zfcgbj = false;// 交易失败
									Dialog.showWarning(tip1);
					    			fkztLabel.setText(tip1);
	    		    		    	inputText.setText("");		    		    		    	
									return;
								}
		    					if(!zfcgbj){			    						
				    				Dialog.showWarning(tip1);
				    				fkztLabel.setText(tip1);
				    		    	inputText.setText("");
				    				return;
			    				}else{//交易成功					    																
		    				    	// Success marks the sale: the serial goes into the LSD record
		    				    	// with ZFBJ set to 1, and the scanned code is kept under
		    				    	// alipay_authCode in PosDM.joUser.
		    				    	PosDM.putLSD("LSDH", lsdh);
		    				    	PosDM.putLSD("ZFBJ", 1);
		    				    	PosDM.joUser.put("alipay_authCode", inputText.getText().trim());
		    					}
				    		}else if("WEIXIN".equals(czlx)){//微信			    			
				    			if(queryorder){//已经判断过一次了直接执行querywx
			    	    			try {
				    					JSONObject joquery = Json.JO();//查询交易
										JSONObject param = Json.JO();
										param.put("JLWBDH", lsdh);
										param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
										joquery = HttpApi.getScmJO("jl.wxpay.scanpayquery.V10", param);
										if(!"10000".equals(joquery.getString("JL_State"))){
											zfcgbj = false;//交易失败
											Dialog.showWarning(joquery.getString("return_msg"));
											fkztLabel.setText(tip3);
											return;
										}else if("10000".equals(joquery.getString("JL_State"))){
											zfcgbj = true;//交易成功
										}
									} catch (Exception e1) {
										zfcgbj = false;// 交易失败
										Dialog.showWarning(tip3);
										fkztLabel.setText(tip3);
		    		    		    	inputText.setText("");
										return;
									}					    			    		
				    			}else{//判断交易 
			    	    			try {
				    					// Same query-before-pay step as for Alipay. A failed or
				    					// throwing query leaves zfcgbj false, so a scan-pay
				    					// follows.
				    					JSONObject joquery = Json.JO();//查询交易
										JSONObject param = Json.JO();
										param.put("JLWBDH", lsdh);
										param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
										joquery = HttpApi.getScmJO("jl.wxpay.scanpayquery.V10", param);
										if(!"10000".equals(joquery.getString("JL_State"))){
											zfcgbj = false;//交易失败
										}else if("10000".equals(joquery.getString("JL_State"))){
											zfcgbj = true;//交易成功
										}
									} catch (Exception e1) {
										zfcgbj = false;// 交易失败
									}
				    	    		if(!zfcgbj){//交易失败				    	    			
				    		    		JSONObject data = Json.JO();
				    		    		data.put("authCode", inputText.getText().trim());
				    		    		data.put("body",PosDM.joUser.getString("XSBMMC"));
				    		    		data.put("attach", Constants.SERVER_SCM_DEPTID);
				    		    		data.put("outTradeNo", lsdh);
				    		    		// totalFee is skje rounded to two places and multiplied by
				    		    		// 100, so a sale of 12.5 is sent as 1250.
				    		    		data.put("totalFee", Arith.mul(Arith.round(skje,2),100));
				    		    		data.put("deviceInfo", PosDM.joUser.getString("POSBH"));
				    		    		data.put("spBillCreateIP", Constants.SYS_HOST_ADDRESS);			    	    		    		
				    		    		data.put("default", "0");
				    		    		data.put("GSXX01", PosDM.joUser.get("GSXX01"));
				    		    		data.put("LSD01","");
				    		    		data.put("SFZFCODE", josfzf.get("SFZFCODE"));
				    		    		data.put("JLWBDH", lsdh);// 流水单号
				    		    		data.put("op_user_id", PosDM.getLSD().getString("SKYDM"));//收款员信息	    		    		
				    		    		JSONObject result = Json.JO();
				    		    		try {
				    			    		result = HttpApi.getScmJO("jl.wxpay.scanpay.V10", data);
				    			    		// Only 10000 counts as paid here; WeChat has no flag
				    			    		// check like the Alipay password case.
				    			    		if("10000".equals(result.getString("JL_State"))){
				    			    			//交易成功
				    			    			if("10000".equals(result.getString("JL_State"))){
					    			    			zfcgbj = true;
					    						}
				    			    		}else{
				    			    			zfcgbj = false;	
				    			    			//JL_State非10000
					    						if("10003".equals(result.getString("JL_State"))){//请等待
					    							//立刻查询当前订单的状态
					    							queryorder = true;
					    		    				// In progress: queryorder is set, the gateway's
					    		    				// return_msg is shown, and the order is queried at
					    		    				// once. A non-10000 result returns, and the next
					    		    				// Enter only queries.
					    		    				fkztLabel.setText(result.getString("return_msg"));//提示客户短暂等待交易结果
					    			    			//进行交易查询判断
							    	    			JSONObject joquery = Json.JO();//查询交易
													JSONObject param = Json.JO();
													param.put("JLWBDH", lsdh);
													param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
													joquery = HttpApi.getScmJO("jl.wxpay.scanpayquery.V10", param);
													if(!"10000".equals(joquery.getString("JL_State"))){
														zfcgbj = false;//交易失败
														Dialog.showWarning(joquery.getString("return_msg"));
														fkztLabel.setText(tip3);
														return;
													}else if("10000".equals(joquery.getString("JL_State"))){
														zfcgbj = true;//交易成功
													}					    		    				
					    						}else {
					    							zfcgbj = false;
									    			Dialog.showWarning(result.getString("return_msg"));
									    			fkztLabel.setText(tip3);
				    		    					return;
					    						}
				    			    		}
				    		    		}catch(Exception er){	
				    		    			zfcgbj = false;
				    						Dialog.showWarning(tip3);
				    		    			fkztLabel.setText(tip3);
				    		    		    inputText.setText("");
				    		    		    return;
				    		    		}
				    	    		}
				    			}
								// Final confirming query, as in the Alipay branch. Its exception
								// path clears the input field, while a plain non-10000 state keeps
								// the scanned code in place.
								try {
									JSONObject joquery = Json.JO();//查询交易
									JSONObject param = Json.JO();
									param.put("JLWBDH", lsdh);
									param.put("SFZFCODE", josfzf.get("SFZFCODE"));										
									joquery = HttpApi.getScmJO("jl.wxpay.scanpayquery.V10", param);
									if(!"10000".equals(joquery.getString("JL_State"))){
										zfcgbj = false;//交易失败
										Dialog.showWarning(joquery.getString("return_msg"));
										fkztLabel.setText(tip3);
												
										return;
									}else if("10000".equals(joquery.getString("JL_State"))){
										zfcgbj = true;//交易成功
									}
								} catch (Exception e1) {
									zfcgbj = false;// 交易失败
									Dialog.showWarning(tip3);
									fkztLabel.setText(tip3);
	    		    		    	inputText.setText("");				    		    		    	
									return;
								}
		    					if(!zfcgbj){
		    						Dialog.showWarning(tip3);
				    				fkztLabel.setText(tip3);
				    		    	inputText.setText("");					    				
				    				return;
			    				}else{//交易成功
			    				    	// Records the paid serial and ZFBJ flag, and stores the
			    				    	// code under weixin_authCode.
			    				    	PosDM.putLSD("LSDH", lsdh);
		    				    		PosDM.putLSD("ZFBJ", 1);
		    				    		PosDM.joUser.put("weixin_authCode", inputText.getText().trim());
		    					}
				    		}
				    		// Reached only after the channel branch finished without returning,
				    		// which for ALIPAY and WEIXIN means the final query reported 10000.
				    		setVisible(false);
				    		dispose();
				    	} 
		    		}
		    	 }else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) { 
		    		// Cancelling blanks the stored auth code for the chosen channel, so a code
		    		// saved by an earlier payment is not left in PosDM.joUser.
		    		if("ALIPAY".equals(czlx)){//支付宝
		    			PosDM.joUser.put("alipay_authCode","");
		    		}else if("WEIXIN".equals(czlx)){//微信	    			
		    			PosDM.joUser.put("weixin_authCode","");
		    		}
		    		setVisible(false);
		    	    dispose();
		    	 }
		    } 
		  });
	}

}
