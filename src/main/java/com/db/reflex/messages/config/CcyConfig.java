package com.db.reflex.messages.config;

import com.db.reflex.reflexIIutils.Utils;

/**
 * The admin config of one currency pair. A source of "Cross" or "Reciprocal" is calculated
 * from other pairs; any other source is priced from the pair's own spot rate and ladders.
 */
public class CcyConfig {

	private final String ccyPair;
	private final String source;
	private final double roundingTicks;
	private CrossConfig crossConfig;
	private boolean manualTradeable = true;
	private double manualShade;
	private LadderGroup[] ladders = new LadderGroup[0];
	private String coreLadderName;
	private String valueDate;
	private boolean forwardPointsSpecified;
	private double minForwardPoints;
	private double maxForwardPoints;

	public CcyConfig(String ccyPair, String source, double roundingTicks) {
		this.ccyPair = ccyPair;
		this.source = source;
		this.roundingTicks = roundingTicks;
	}

	public String getCcyPair() {
		return ccyPair;
	}

	public String getSource() {
		return source;
	}

	public boolean isCalculated() {
		return source.equalsIgnoreCase("Cross") || source.equalsIgnoreCase("Reciprocal");
	}

	public double getRoundingTicks() {
		return roundingTicks;
	}

	public CrossConfig getCrossConfig() {
		return crossConfig;
	}

	public void setCrossConfig(CrossConfig crossConfig) {
		this.crossConfig = crossConfig;
	}

	public boolean getManualTradeable() {
		return manualTradeable;
	}

	public void setManualTradeable(boolean manualTradeable) {
		this.manualTradeable = manualTradeable;
	}

	/**
	 * @return the shade added to a calculated price's mid, in rate units
	 */
	public double getManualShade() {
		return manualShade;
	}

	public void setManualShade(double manualShade) {
		this.manualShade = manualShade;
	}

	public LadderGroup[] getLadders() {
		return ladders;
	}

	public void setLadders(LadderGroup[] ladders, String coreLadderName) {
		this.ladders = ladders;
		this.coreLadderName = coreLadderName;
	}

	/**
	 * @return the ladder of that name, or null
	 */
	public LadderGroup getLadder(String name) {
		for (int i = 0; i < ladders.length; i++) {
			if (ladders[i].getName().equals(name)) {
				return ladders[i];
			}
		}
		return null;
	}

	public LadderGroup getCoreLadder() {
		return getLadder(coreLadderName);
	}

	/**
	 * @return the rung priced as the pair's core price: the core ladder's first enabled rung, or null
	 */
	public LadderRung getCoreRung() {
		LadderGroup core = getCoreLadder();
		return core == null ? null : core.getActiveSubLadder().getLimitRung(0);
	}

	/**
	 * @return the number of ladders whose active sub-ladder has a non-zero phi
	 */
	public int countDampedLadders() {
		int count = 0;
		for (int i = 0; i < ladders.length; i++) {
			SubLadder active = ladders[i].getActiveSubLadder();
			if (active != null && Utils.compareDoubles(0.0, active.getPhi(), 1e-05) != 0) {
				count++;
			}
		}
		return count;
	}

	public boolean isDampingActive() {
		return countDampedLadders() > 0;
	}

	/**
	 * @return the spot value date as "dd-MMM-yyyy" in Locale.UK
	 */
	public String getValueDate() {
		return valueDate;
	}

	public void setValueDate(String valueDate) {
		this.valueDate = valueDate;
	}

	public boolean getForwardPointsSpecified() {
		return forwardPointsSpecified;
	}

	/**
	 * @return the least forward points allowed, in rate units a day
	 */
	public double getMinForwardPoints() {
		return minForwardPoints;
	}

	/**
	 * @return the most forward points allowed, in rate units a day
	 */
	public double getMaxForwardPoints() {
		return maxForwardPoints;
	}

	public void setForwardPoints(double minForwardPoints, double maxForwardPoints) {
		this.forwardPointsSpecified = true;
		this.minForwardPoints = minForwardPoints;
		this.maxForwardPoints = maxForwardPoints;
	}
}
