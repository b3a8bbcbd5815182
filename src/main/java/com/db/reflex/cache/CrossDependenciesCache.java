package com.db.reflex.cache;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Which currency pairs are priced from which, worked out from the configs that the
 * SpotAdminConfigCache holds now: a Cross from its two legs, a Reciprocal from its inverse.
 * Its methods are not synchronized: callers lock on it while they walk the dependents.
 */
public class CrossDependenciesCache {

	private final SpotAdminConfigCache spotAdminConfigCache;

	public CrossDependenciesCache(SpotAdminConfigCache spotAdminConfigCache) {
		this.spotAdminConfigCache = spotAdminConfigCache;
	}

	/**
	 * @return the pairs priced from ccyPair, directly or through other calculated pairs
	 */
	public Set getDependents(String ccyPair) {
		String[] ccyPairs = (String[]) spotAdminConfigCache.getKeysAsSortedArray(0);
		CcyConfig[] configs = new CcyConfig[ccyPairs.length];
		for (int i = 0; i < ccyPairs.length; i++) {
			configs[i] = spotAdminConfigCache.getCcyConfig(ccyPairs[i]);
		}
		Set dependents = new HashSet();
		LinkedList toVisit = new LinkedList();
		toVisit.add(ccyPair);
		while (!toVisit.isEmpty()) {
			String sourceCcyPair = (String) toVisit.removeFirst();
			for (int i = 0; i < ccyPairs.length; i++) {
				if (!ccyPairs[i].equals(ccyPair) && !dependents.contains(ccyPairs[i])
						&& isPricedFrom(configs[i], sourceCcyPair)) {
					dependents.add(ccyPairs[i]);
					toVisit.add(ccyPairs[i]);
				}
			}
		}
		return dependents;
	}

	private boolean isPricedFrom(CcyConfig config, String sourceCcyPair) {
		String ccyPair = config.getCcyPair();
		if (config.getSource().equalsIgnoreCase("Cross")) {
			CrossConfig cross = config.getCrossConfig();
			return sourceCcyPair.equals(cross.getCcyPair1()) || sourceCcyPair.equals(cross.getCcyPair2());
		}
		return config.getSource().equalsIgnoreCase("Reciprocal")
				&& sourceCcyPair.equals(ccyPair.substring(3, 6) + ccyPair.substring(0, 3));
	}

	/**
	 * @return true when a leg of the cross is, or is priced from, the cross pair itself
	 */
	public boolean detectCircular(CrossConfig crossConfig) {
		String ccyPair = crossConfig.getCcyPair();
		Set dependents = getDependents(ccyPair);
		return ccyPair.equals(crossConfig.getCcyPair1()) || ccyPair.equals(crossConfig.getCcyPair2())
				|| dependents.contains(crossConfig.getCcyPair1()) || dependents.contains(crossConfig.getCcyPair2());
	}

	/**
	 * @return true when the inverse pair is priced from ccyPair
	 */
	public boolean detectCircular(CcyConfig inverseConfig, String ccyPair) {
		return getDependents(ccyPair).contains(inverseConfig.getCcyPair());
	}
}
