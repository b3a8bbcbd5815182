package com.db.reflex.messages.config;

import com.db.reflex.reflexIIutils.Utils;

/**
 * One set of rungs of a {@link LadderGroup}, in rising order of trading limit, with its damping
 * (phi) and spread narrowing (zeta) parameters.
 */
public class SubLadder {

	private final String subName;
	private final double phi;
	private final double zeta;
	private final boolean alwaysTradeable;
	private final LadderRung[] rungs;

	public SubLadder(String subName, double phi, double zeta, boolean alwaysTradeable, LadderRung[] rungs) {
		this.subName = subName;
		this.phi = phi;
		this.zeta = zeta;
		this.alwaysTradeable = alwaysTradeable;
		this.rungs = rungs;
	}

	public String getSubName() {
		return subName;
	}

	public double getPhi() {
		return phi;
	}

	public double getZeta() {
		return zeta;
	}

	public boolean isAlwaysTradeable() {
		return alwaysTradeable;
	}

	public LadderRung[] getRungs() {
		return rungs;
	}

	public int getRungCount() {
		return rungs.length;
	}

	public LadderRung getRung(int index) {
		return rungs[index];
	}

	/**
	 * @return the rung of that max trading limit, or null
	 */
	public LadderRung getRung(double maxTradingLimit) {
		for (int i = 0; i < rungs.length; i++) {
			if (Utils.compareAmounts(rungs[i].getMaxTradingLimit(), maxTradingLimit) == 0) {
				return rungs[i];
			}
		}
		return null;
	}

	/**
	 * @return the n-th enabled rung, counting from 0, or null
	 */
	public LadderRung getLimitRung(int n) {
		for (int i = 0; i < rungs.length; i++) {
			if (rungs[i].isEnabled() && n-- == 0) {
				return rungs[i];
			}
		}
		return null;
	}
}
