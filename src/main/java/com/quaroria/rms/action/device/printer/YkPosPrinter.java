/*
 * Prints a receipt on the POS device: a blank lead, a header template, the body, a footer
 * template, and for object input a barcode of LSDH. The body is either a TEXT string printed as
 * is, or a TEXT object whose LIST lines with SCBJ 1 are dropped before it is rendered through
 * Render.TXT with a department or general template. RMS_CHECK true only checks the device. Results
 * go in RID as S or E, with MSG on failure.
 */
package com.quaroria.rms.action.device.printer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.devices.Pos;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Json;

import java.io.File;
import java.util.Iterator;

import org.drools.core.util.StringUtils;

/**
 * default yuankun pos printer
 * 
 */
public class YkPosPrinter extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();
        String text = null;

        try {
            IPos iPos = Pos.builder();
            if(jo != null && jo.getBooleanValue("RMS_CHECK")){
            	iPos.checkDevice();
            }
            
            if (jo != null && !jo.getBooleanValue("RMS_CHECK")) {
            	// A TEXT string is printed unchanged; any other value is treated as an object
            	// carrying LIST and rendered.
            	if(jo.get("TEXT") instanceof String){
            		text = jo.getString("TEXT");
            	}else{
            		// Filtering runs before rendering, so lines flagged SCBJ 1 never reach the
            		// template.
            		text = getTemplateText(filter(Json.toJO(jo.get("TEXT"))));
            	}
               
            	iPos.printText("", 3, 0);
                // Header and footer file names come from the Pos config section, falling back to
                // 3chub_header and 3chub_footer; both are rendered with null data.
                iPos.printText(getTemplateText ("PrintHeaderFileName","3chub_header", null), 0, 0);
                iPos.printText(text, 0, 0);
                iPos.printText(getTemplateText("PrintFooterFileName","3chub_footer",null), 0, 0);
                // Only a TEXT object carries the slip number for the barcode.
                if (!(jo.get("TEXT") instanceof String)) {
                    iPos.printBarCode(jo.getJSONObject("TEXT").getString("LSDH"));
                }
                
                iPos.printText(" \n", 0, 3);

            }

            result.put("RID", "S");
        } catch (Exception e) {
            result.put("RID", "E");
            result.put("MSG", e.getMessage());
            RtLogger.error(this, e);
        }

        return result;
    }
    
    /**
     * 用小票模板渲染小票内容（有部门专用模板时优先使用，否则使用通用模板）
     * 
     * @param jo
     *            小票参数
     * @return 渲染后的小票文本
     */
	private String getTemplateText(JSONObject jo) {       
        // The existence check uses the full path under TEXT_TEMPLATES_PATH, but Render receives a
        // relative one; for example, department 12 gives print/3chub/3chub_12.ftl if that file
        // exists, otherwise print/3chub/3chub.ftl.
        String filePath = String.format("%s/print/3chub/3chub_%s.ftl", Constants.TEXT_TEMPLATES_PATH,Constants.SERVER_SCM_DEPTID);
        File file = new File(filePath);
        if (!file.exists()) {
        	  filePath = String.format("print/3chub/3chub.ftl");       
        }else{
        	filePath = String.format("print/3chub/3chub_%s.ftl", Constants.SERVER_SCM_DEPTID);        	
        }
        return Render.TXT.process(filePath, jo);
    }
    /**
     * 根据SCBJ标志决定是否打印该明细行（删除1）
     * 
     * @param jo
     *            小票参数
     * @return 删除打印行后的小票参数
     */
	private JSONObject filter(JSONObject jo) {
		// Lines are removed from jo itself through the iterator, so the list can shrink while it
		// is walked; with no LIST the iterator call throws and doit reports E.
		JSONArray list = jo.getJSONArray("LIST");
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			JSONObject o = Json.toJO(iterator.next());
			if (o.getIntValue("SCBJ") == 1) {
				iterator.remove();
			}
		}
		return jo;
	}
    
    private String getTemplateText (String key,String defaultValue,JSONObject data) {   
    	String filePath = String.format("print/3chub/%s.ftl",this.getFileName(key,defaultValue));
        return Render.TXT.process(filePath,data);
    }
    
    private String getFileName (String key,String defaultValue) {    		    	
    	// A null or empty config value yields the default name.
    	String fileName= WiniConfig.builder().get("Pos").getString(key);    	        
        if(StringUtils.isEmpty(fileName))fileName = defaultValue;
        return fileName;
    }
}
