package com.db.reflex.messages.rates;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The spot rate of one currency pair as the rate feed sends it, with a {@link LadderPrice}
 * for each ladder of the pair's config.
 */
public class ReflexSpotPrice extends SimplePriceImpl {

	private final String ccyPair;
	private final Header header;
	private final long processingEndTime;
	private final Map laddersByName = new HashMap();
	private String[] alerts = new String[0];

	public ReflexSpotPrice(String ccyPair, double bid, double ask, boolean tradeable, String sentBy, long processingEndTime) {
		super(bid, ask, tradeable);
		this.ccyPair = ccyPair;
		this.header = new Header(sentBy);
		this.processingEndTime = processingEndTime;
	}

	public String getCcyPair() {
		return ccyPair;
	}

	public String[] getAlerts() {
		return alerts;
	}

	public void setAlerts(String[] alerts) {
		this.alerts = alerts;
	}

	public void addLadder(String ladderName, String[] ladderAlerts, boolean ladderTradeable) {
		laddersByName.put(ladderName, new LadderPrice(this, ladderAlerts, ladderTradeable));
	}

	/**
	 * @return the ladder's price, or null for an unknown or null name
	 */
	public LadderPrice getLadder(String ladderName) {
		return (LadderPrice) laddersByName.get(ladderName);
	}

	public boolean allLaddersTradeable() {
		for (Iterator i = laddersByName.values().iterator(); i.hasNext();) {
			if (!((LadderPrice) i.next()).isTradeable()) {
				return false;
			}
		}
		return isTradeable();
	}

	/**
	 * @return when the feed finished processing this rate, in milliseconds
	 */
	public long getProcessingEndTime() {
		return processingEndTime;
	}

	public Header getHeader() {
		return header;
	}

	public static class Header {
		private final String sentBy;

		Header(String sentBy) {
			this.sentBy = sentBy;
		}

		public String getSentBy() {
			return sentBy;
		}
	}
}
