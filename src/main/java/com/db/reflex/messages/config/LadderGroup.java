package com.db.reflex.messages.config;

/**
 * A named ladder of a currency pair: its sub-ladders, one of them active.
 */
public class LadderGroup {

	private final String name;
	private final boolean manualTradeable;
	private final double spreadAdjust;
	private final SubLadder[] subLadders;
	private final String activeSubName;

	public LadderGroup(String name, boolean manualTradeable, double spreadAdjust, SubLadder[] subLadders, String activeSubName) {
		this.name = name;
		this.manualTradeable = manualTradeable;
		this.spreadAdjust = spreadAdjust;
		this.subLadders = subLadders;
		this.activeSubName = activeSubName;
	}

	public String getName() {
		return name;
	}

	public boolean isManualTradeable() {
		return manualTradeable;
	}

	public double getSpreadAdjust() {
		return spreadAdjust;
	}

	/**
	 * @return the active sub-ladder, or null when none has the active name
	 */
	public SubLadder getActiveSubLadder() {
		for (int i = 0; i < subLadders.length; i++) {
			if (subLadders[i].getSubName().equals(activeSubName)) {
				return subLadders[i];
			}
		}
		return null;
	}
}
