/*
 * Stand-in for CMTHybridConstants of the hybrid cloud client library (not served by any registry): the hybrid server types and the attachment strategies of
 * a sync.
 */
package com.cm.jni.CMTHybrid;

public class CMTHybridConstants {
	public static final String CM_CMT_HYBRID_SERVER_NONE = "none";
	public static final String CM_CMT_HYBRID_SERVER_PRODUCTION = "production";
	public static final String CM_CMT_HYBRID_SERVER_STAGING = "staging";
	public static final String CM_CMT_HYBRID_SERVER_QA_STAGING = "qa_staging";
	public static final String CM_CMT_HYBRID_SERVER_QA_LOCAL = "qa_local";

	public static final int CM_CMT_SYNC_STRATEGY_DOWNLOAD_ATTACHMENTS = 0;
	public static final int CM_CMT_SYNC_STRATEGY_POSTPONE_ATTACHMENTS = 1;
}
