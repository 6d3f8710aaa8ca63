/*
 * Reads the RULE_ID, SFMZ and SFJE rows of RMS_SCENE for one scene, ordered by RULE_ID, through
 * the database handle set up by RmsHandler.
 */
package com.quaroria.rms.dao.masterdata;

import com.quaroria.rms.dao.pub.RmsHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmsSceneHandler  extends RmsHandler{
	
	public List<Map<String,Object>> selectAllOrderByscene(String scene) {
		String sql=" select RULE_ID,SFMZ, SFJE "
				+ "  from RMS_SCENE where SCENE = :SCENE "
				+ " order by RULE_ID";
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("SCENE", scene);
		return queryForList(sql,map);
	}
	
}
