/*
 * A map of tick sizes per currency pair that returns the override put for a pair, or otherwise
 * that pair's configured rounding ticks.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.cache.SpotAdminConfigCache;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

public class DefaultTicksMap extends AbstractMap {

    SpotAdminConfigCache config;
    HashMap overrides;
    
    public DefaultTicksMap (SpotAdminConfigCache config) {
        this.config = config;
        overrides = new HashMap();
    }
    
    
    public Set entrySet() {
        return null;
    }

    // Falls back to the configured rounding ticks when no override is set.
    public Object get(Object key) {
        // Values must be Double, because they are cast here. get therefore returns a value for any
        // configured pair, so CrossPriceCalculator's override branch always applies with this map.
        Double d = (Double)overrides.get(key);
        if (d == null) {
            d = new Double (config.getCcyConfig((String)key).getRoundingTicks());
        }
        return d;
    }

    public Object put(Object key, Object value) {
        return overrides.put(key, value);
    }

    public Object remove(Object key) {
        return overrides.remove(key);
    }

}
