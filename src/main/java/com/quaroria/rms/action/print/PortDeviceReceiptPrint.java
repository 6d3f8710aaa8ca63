/*
 * Renders a port_device receipt template with the request as its data and sends the text to
 * ReceiptPrinter. The department-specific template is used when its file exists and the default
 * otherwise. It returns the input and the text.
 */
package com.quaroria.rms.action.print;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.ReceiptPrinter;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.io.File;

/*
 * 打印[小票打印]
 * 
 */
public class PortDeviceReceiptPrint extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		// An empty request is rejected before any template is read, because there would be nothing
		// to render.
		if (jo == null || jo.isEmpty()) {
			throw new RtApiException("jo is empty.");
		}
		String filePath = String.format("%s/print/receipt/port_device_%s.ftl", Constants.TEXT_TEMPLATES_PATH,
				Constants.SERVER_SCM_DEPTID);
		File file = new File(filePath);
		String fileName;
		if (!file.exists()) {
			fileName = String.format("print/receipt/port_device_default.ftl");
		} else {
			fileName = String.format("print/receipt/port_device_%s.ftl", Constants.SERVER_SCM_DEPTID);

		}
		String text = Render.TXT.process(fileName, jo);
		// Blank rendered text skips the printer entirely.
		if (!Common.isBlank(text)) {
			try {
				ReceiptPrinter rp = new ReceiptPrinter();
				rp.print(text);
			} catch (Exception e) {
				// Printer errors are logged first, then rethrown as RtApiException, so the caller
				// sees the failure.
				RtLogger.error(this, e);
				throw new RtApiException(e);
			}
		}

		JSONObject result = Json.JO();
		result.put("DATA", jo);
		result.put("TEXT", text);
		return result;
	}
}
