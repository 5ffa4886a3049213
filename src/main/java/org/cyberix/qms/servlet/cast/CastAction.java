/*
 * Maps each of the four cast protocols to a request action name and a load-file path, and decides
 * a user's view or edit right for that protocol by reading the matching UserInfo flag.
 * getActionByProtocol turns a protocol into its constant, and toString yields the action name.
 */
package org.cyberix.qms.servlet.cast;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.servlet.common.UserInfo;

public enum CastAction {
	CAST_MC ("castMC", "castMC/loadFile", ProtocolType.UDP),
	CAST_HLS ("castHLS", "castHLS/loadFile", ProtocolType.HLS),
	CAST_HTTP ("castHTTP", "castHTTP/loadFile", ProtocolType.HTTP),
	CAST_RTP ("castRTP", "castRTP/loadFile", ProtocolType.RTP);

	CastAction(String action, String load_cast_action, ProtocolType protocolType) {
		this.action = action;
		this.load_cast_action = load_cast_action;
		this.protocolType = protocolType;
	}

	private String action;
	private String load_cast_action;
	private ProtocolType protocolType;
	
	@Override
	public String toString() {
		return action;
	}

	public String getLoadCastAction() {
		return load_cast_action;
	}

	/**
	 * Linear scan over values(), returning the first constant whose protocol matches, or null when
	 * none does.
	 */
	public static CastAction getActionByProtocol(ProtocolType protocolType) {
		for (CastAction action : CastAction.values())
			if (action.getProtocolType() == protocolType)
				return action;
		return null;
	}

	public ProtocolType getProtocolType() {
		return protocolType;
	}

	/**
	 * Dispatches on protocolType to the per-protocol UserInfo flag; a protocol outside the four
	 * handled here yields false. user must be non-null.
	 */
	public boolean checkViewAccess(UserInfo user) {
		if (protocolType == ProtocolType.UDP)
			return user.isViewCastsMC();
		else if (protocolType == ProtocolType.HLS)
			return user.isViewCastsHLS();
		else if (protocolType == ProtocolType.RTP)
			return user.isViewCastsRtp();
		else if (protocolType == ProtocolType.HTTP)
			return user.isViewCastsHttp();
		
		return false;
	}
	
	public boolean checkEditAccess(UserInfo user) {
		if (protocolType == ProtocolType.UDP)
			return user.isEditCastsMC();
		else if (protocolType == ProtocolType.HLS)
			return user.isEditCastsHLS();
		else if (protocolType == ProtocolType.RTP)
			return user.isEditCastsRtp();
		else if (protocolType == ProtocolType.HTTP)
			return user.isEditCastsHttp();

		return false;
	}
}
