package com.adventnet.appmanager.util;

import java.util.HashMap;

/**
 * The APM Insight agents that report to this server.
 */
public class APMInsightCommonUtil {

	/**
	 * AgentType and AgentVersion of the agent instance; empty when there is none.
	 */
	public static HashMap<String, Object> getAPMInsightAgentInfoByInsId(long instanceId) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		String[] row = DBUtil.getRow("SELECT AGENTTYPE, AGENTVERSION FROM AM_APMINSIGHT_INSTANCE WHERE ID = ?", instanceId);
		if (row != null) {
			info.put("AgentType", row[0]);
			info.put("AgentVersion", row[1]);
		}
		return info;
	}
}
