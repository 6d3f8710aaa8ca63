/*
 * Shows a borderless window holding a JavaFX WebView that loads ad/index.html from the working
 * directory and mirrors the cashier's goods list onto it. The constructor registers with the event
 * bus and creates the JFXPanel, then queues the scene build on the FX thread. Once the page
 * finishes loading, a WebViewUtils instance is published to its script as window.javaUtils. Each
 * RmsEvent copies PosDM.jaSPMX, and for the "goodsList" type the lines and their totals are pushed
 * into the page's sdk object.
 */
package com.quaroria.rms.forms.screen;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.Subscribe;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Screen;
import com.sun.javafx.webkit.WebConsoleListener;

import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JWindow;

import netscape.javascript.JSObject;

public class SecondaryScreen extends JWindow {
	
	private JFXPanel jfxPanel;
	private WebView webView;
	private WebViewUtils javaApp;
	
	public SecondaryScreen() {
		
		EventBusHolder.POOL.register(this);
		
		// Creating the JFXPanel starts the JavaFX runtime, so it has to come before the
		// Platform.runLater call below, which fails if the runtime is not running.
		jfxPanel = new JFXPanel();
		this.add(jfxPanel);
		
		javaApp = new WebViewUtils();
		
		WebConsoleListener.setDefaultListener((view, message, lineNumber, sourceId) -> {
			System.out.println("来自webview: " + message + " 【" + sourceId + " - " + lineNumber + "】");
		});
		
		Platform.runLater(()->{initComponents();});	
		initListener();
		
	}
	
	private void initComponents() {
		
		BorderPane root = new BorderPane();
		Scene scene = new Scene(root);
		jfxPanel.setScene(scene);

		webView = new WebView();
		root.setCenter(webView);
		WebEngine engine = webView.getEngine();
		engine.setJavaScriptEnabled(true);
		engine.setOnAlert((event) -> System.out.println(event.getData()));
		webView.setCache(false);
		
		// The listener fires on every move to SUCCEEDED, so a reloaded page also gets javaUtils
		// again.
		engine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (Worker.State.SUCCEEDED == observable.getValue()) {
                //webView加载成功
                JSObject window = (JSObject) engine.executeScript("window");
                window.setMember("javaUtils", javaApp);
            }
        });
		
		loadUrl();
	
	}
	
	private void initListener() {
		
	}
	
	private void loadUrl() {
		File file = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "ad/index.html");
		String url = file.toURI().toString();
		webView.getEngine().load(url);
	}
	
	@Subscribe
	public void handle(RmsEvent event) {
		// Bus handlers run on the posting thread, which changes the goods list: the lines are copied
		// there, and script calls into the page are marshalled onto the FX thread.
		JSONArray jaSPMX = Json.cloneJA(PosDM.jaSPMX);
		Platform.runLater(()->{
			// "sdk" has to be a global defined by the loaded page; it is looked up again on each
			// event rather than kept.
			JSObject sdk = (JSObject) webView.getEngine().executeScript("sdk");
			String type = event.getData();
			switch(type){
			case "goodsList":
				sdk.call("setGoodsList", jaSPMX);
				// Lines whose SCBJ or MCSPBJ is "1" are still sent to the page but left out of the
				// footer; e.g. lines with XSSL/XSJE of 2/10 and 1/5, the second flagged SCBJ "1",
				// give a footer of 2 and 10.
				double num = 0, price = 0;
				for(Object o : jaSPMX){
					JSONObject item = Json.toJO(o);
					if("1".equals(item.getString("SCBJ")) || "1".equals(item.getString("MCSPBJ"))){
						continue;
					}
					num = Arith.add(num, item.getDouble("XSSL"));
					price = Arith.add(price, item.getDouble("XSJE"));
				}
				sdk.call("setFooter", num, price);
				break;
			case "DJ":
				break;
			}
			
		});
	}
	
	public static void main(String[] args) {
		SecondaryScreen secondaryScreen = Screen.showOnScreen(0, SecondaryScreen.class);
		secondaryScreen.setVisible(true);
	}

}
