/*
 * Prints a receipt in up to four separately rendered sections: header, detail, footer and extra.
 * Request flags switch each section on, and the sections run in that fixed order. Each section
 * picks its own department-specific or default template, is rendered, and is sent to Api.print at
 * once. The concatenated text is returned.
 */
package com.quaroria.rms.action.print;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.io.File;

/*
 * 快速打印[小票打印]
 * 
 */
public class PortDeviceReceiptQuickPrint extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		if (jo == null || jo.isEmpty()) {
			throw new RtApiException("jo is empty.");
		}

		// Missing flags read as false, so a request with no flags prints nothing and returns an
		// empty TEXT.
		boolean headerPrint = jo.getBooleanValue("HeaderPrint");
		boolean detailPrint = jo.getBooleanValue("DetailPrint");
		boolean footerPrint = jo.getBooleanValue("FooterPrint");
		boolean extraPrint = jo.getBooleanValue("ExtraPrint");
		int extraDelay = jo.getIntValue("ExtraDelay");

		String text = "";

		if (headerPrint) {
			text += print("header", jo);
		}

		if (detailPrint) {
			text += print("detail", jo);
		}

		if (footerPrint) {
			text += print("footer", jo);
		}

		if (extraPrint) {
			// ExtraDelay is in milliseconds and delays only the extra section. For example,
			// HeaderPrint true, ExtraPrint true and ExtraDelay 500 print the header, wait half a
			// second, then print the extra.
			if (extraDelay > 0) {
				try {
					Thread.sleep(extraDelay);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and restores the thread's interrupt flag,
					// and the extra section is still printed.
					Thread.currentThread().interrupt();
				}
			}
			text += print("extra", jo);
		}

		JSONObject result = Json.JO();
		result.put("DATA", jo);
		result.put("TEXT", text);
		return result;
	}

	/**
	 * The template path follows the port_device_<type>_<department>.ftl pattern under
	 * receipt_quick, falling back to port_device_<type>_default.ftl when that file is absent.
	 */
	private String print(String type, JSONObject jo) {
		String filePath = String.format("%s/print/receipt_quick/port_device_%s_%s.ftl", Constants.TEXT_TEMPLATES_PATH,
				type, Constants.SERVER_SCM_DEPTID);
		File file = new File(filePath);
		String fileName;
		if (!file.exists()) {
			fileName = String.format("print/receipt_quick/port_device_%s_default.ftl", type);
		} else {
			fileName = String.format("print/receipt_quick/port_device_%s_%s.ftl", type, Constants.SERVER_SCM_DEPTID);

		}

		String text = Render.TXT.process(fileName, jo);
		if (!Common.isBlank(text)) {
			try {
				Api.print(text);
			} catch (Exception e) {
				// Errors are only logged, so a failed section does not stop later sections, and
				// its text is still returned.
				RtLogger.error(this, e);
			}
		}

		return text;
	}
}
