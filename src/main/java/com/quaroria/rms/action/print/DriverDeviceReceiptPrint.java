/*
 * Prints a receipt with PaginationPrinter. TEXT may be finished text, or an object that is
 * rendered through the port_device template, chosen per department with a default fallback. It
 * returns the request and the printed text.
 */
package com.quaroria.rms.action.print;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.PaginationPrinter;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.awt.print.PrinterException;
import java.io.File;

/*
 * 打印[小票打印]
 * 
 */
public class DriverDeviceReceiptPrint extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		String text = null;
		// A string is printed as given, while anything else is converted to JSON and used as the
		// template's data model.
		if (jo.get("TEXT") instanceof String) {
			text = jo.getString("TEXT");
		} else {
			text = getTemplateText(Json.toJO(jo.get("TEXT")));
		}

		if (!Common.isBlank(text)) {
			try {
				new PaginationPrinter(text, "Receipt");
			} catch (PrinterException e) {
				throw new RtException(e);
			}
		}
		JSONObject result = Json.JO();
		result.put("DATA", jo);
		result.put("TEXT", text);
		return result;
	}

	/**
	 * It uses the same lookup as PortDeviceReceiptPrint: the department file if it exists under
	 * TEXT_TEMPLATES_PATH, otherwise port_device_default.ftl.
	 */
	private String getTemplateText(JSONObject jo) {
		String filePath = String.format("%s/print/receipt/port_device_%s.ftl", Constants.TEXT_TEMPLATES_PATH,
				Constants.SERVER_SCM_DEPTID);
		File file = new File(filePath);
		String fileName;
		if (!file.exists()) {
			fileName = String.format("print/receipt/port_device_default.ftl");
		} else {
			fileName = String.format("print/receipt/port_device_%s.ftl", Constants.SERVER_SCM_DEPTID);

		}
		return Render.TXT.process(fileName, jo);
	}
}
