package com.db.reflex.cache;

import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.reflexIIutils.Utils;

/**
 * The ARM shade of each currency pair; a new shade is put with tell = true.
 */
public class ArmCache extends Cache {

	public ArmShade getArmShade(String ccyPair) {
		return (ArmShade) get(ccyPair);
	}

	/**
	 * @return the sign of the pair's shade: -1, 0 or 1, and 0 where none is set
	 */
	public int getOddPip(String ccyPair) {
		ArmShade armShade = getArmShade(ccyPair);
		return armShade == null ? 0 : Utils.compareRates(armShade.getShade(), 0.0);
	}
}
