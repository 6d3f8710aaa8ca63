/*
 * Renders a receipt from a FreeMarker driver_device template and prints it through HtmlPrinter. It
 * uses the department-specific template when that file exists and otherwise the default one. It
 * returns the input and the rendered text.
 */
package com.quaroria.rms.action.print;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.HtmlPrinter;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.io.File;

/*
 * 打印[小票打印]
 * 
 */
public class DriverDeviceHtmlReceiptPrint extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		String filePath = String.format("%s/print/receipt/driver_device_%s.ftl", Constants.TEXT_TEMPLATES_PATH,
				Constants.SERVER_SCM_DEPTID);
		// Existence is checked on the full path under TEXT_TEMPLATES_PATH, but Render gets the
		// path relative to that root.
		File file = new File(filePath);
		String fileName;
		if (!file.exists()) {
			fileName = String.format("print/receipt/driver_device_default.ftl");
		} else {
			fileName = String.format("print/receipt/driver_device_%s.ftl", Constants.SERVER_SCM_DEPTID);

		}
		String text = Render.TXT.process(fileName, jo);
		// Blank output skips printing but is still returned as TEXT.
		if (!Common.isBlank(text)) {
			try {
				new HtmlPrinter(text, "Receipt");
			} catch (Exception e) {
				// Any printer failure is wrapped in the unchecked RtException.
				throw new RtException(e);
			}
		}

		JSONObject result = Json.JO();
		result.put("DATA", jo);
		result.put("TEXT", text);
		return result;
	}
}
