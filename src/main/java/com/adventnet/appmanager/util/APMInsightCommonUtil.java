package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT AGENTTYPE, AGENTVERSION FROM AM_APMINSIGHT_INSTANCE WHERE ID = ?");
			ps.setLong(1, instanceId);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				info.put("AgentType", rs.getString("AGENTTYPE"));
				info.put("AgentVersion", rs.getString("AGENTVERSION"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return info;
	}
}
