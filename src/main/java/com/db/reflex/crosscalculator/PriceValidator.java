/*
 * A yes/no check of one price for a given currency pair.
 */
package com.db.reflex.crosscalculator;

import com.db.reflex.messages.rates.SimplePrice;

public interface PriceValidator {
    public boolean isValid (String ccyPair, SimplePrice price);
}
