package com.db.reflex.crosscalculator;

import static com.db.reflex.crosscalculator.Engine.assertPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.rates.ReflexSpotPrice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimplePriceCalcTest {

	// EURUSD 1.0999/1.1001 spreads to 0.0002, 0.0004 and 0.0006 on the 1, 5 and 10 million rungs.
	@Test
	public void directLadderPrice() {
		Engine e = new Engine();
		ReflexSpotPrice rate = e.spot("EURUSD", 1.0999, 1.1001, 1000L);
		// The Core ladder gets the reason Wide. getLadderReasons reports it while the price stays
		// tradeable.
		rate.addLadder(Engine.CORE, new String[] { "Wide" }, true);
		e.rates.put("EURUSD", rate, true);
		CalculatedPrice cp = e.prices.getPrice("EURUSD");

		assertPrice(1.0999, 1.1001, true, cp.getPrice());
		// 7 million is 40% of the way from the 5 to the 10 million rung: 1.09976/1.10024, rounded out
		assertPrice(1.0997, 1.1003, true, cp.getPrice("EUR", 7000000, null));
		// 7.7 million dollars are 7 million euros at the core mid of 1.1
		assertPrice(1.0997, 1.1003, true, cp.getPrice("USD", 7700000, null));
		// The limits are the lowest and highest rung sizes.
		assertEquals(1000000, cp.getMinSizeLimit(null), 0);
		assertEquals(10000000, cp.getMaxSizeLimit(null), 0);
		assertEquals(1.1, cp.getCalculator().getMid(7000000, null), 1e-9);
		// spread 0.00048 between the rungs, rounded up to a tick
		assertEquals(0.0005, cp.getCalculator().getOutputSpread(7000000, null), 1e-9);
		Map ladderMap = new HashMap();
		// Maps the pair to the ladder whose reasons are read.
		ladderMap.put("EURUSD", Engine.CORE);
		assertEquals(Arrays.asList(new String[] { "Wide" }), Arrays.asList(cp.getLadderReasons(ladderMap)));
		assertEquals("Feed", cp.getSentBy());
	}

	@Test
	public void untradeableReasons() {
		Engine e = new Engine();
		// no rate yet: no price, for an amount in dollars too
		assertNull(e.prices.getPrice("EURUSD").getPrice("USD", 1000000, null));
		e.rate("EURUSD", 1.0999, 1.1001);
		CalculatedPrice cp = e.prices.getPrice("EURUSD");

		// beyond the top rung: its price, untradeable
		assertPrice(1.0997, 1.1003, false, cp.getPrice("EUR", 20000000, null));
		// An amount above the top rung gives the reason Limit.
		assertReasons(new String[] { "Limit" }, cp.getCalculator().getUntradeableReasons());

		CcyConfig config = Engine.direct("EURUSD", 0.0001, 0.0);
		// Manual tradeable off keeps the bid and ask but clears tradeable, with reason Manual.
		config.setManualTradeable(false);
		e.configs.putCcyConfig(config);
		assertPrice(1.0999, 1.1001, false, cp.getPrice());
		assertReasons(new String[] { "Manual" }, cp.getReasons());

		config = new CcyConfig("EURUSD", "Blend", 0.0001);
		// Core is not manually tradeable, and every rung of Bank is disabled.
		config.setLadders(new LadderGroup[] { Engine.ladder(Engine.CORE, 0.0001, 0.0, false, true),
				Engine.ladder("Bank", 0.0001, 0.0, true, false) }, Engine.CORE);
		e.configs.putCcyConfig(config);
		// Put again so the rate carries a ladder price for Bank as well as Core.
		e.rate("EURUSD", 1.0999, 1.1001);
		assertPrice(1.0999, 1.1001, false, cp.getPrice());
		assertReasons(new String[] { "Ladder" }, cp.getReasons());

		// a ladder with no enabled rung
		Map ladderMap = new HashMap();
		ladderMap.put("EURUSD", "Bank");
		assertTrue(!cp.getPrice("EUR", 1000000, ladderMap).isTradeable());
		assertReasons(new String[] { "NoRung" }, cp.getCalculator().getUntradeableReasons());

		// A zero rate gives 0/0 with reason ZeroPrice here, where the bridge cache keeps the last
		// good rate.
		e.rate("EURUSD", 0, 0);
		assertPrice(0, 0, false, cp.getPrice());
		assertReasons(new String[] { "ZeroPrice" }, cp.getReasons());
	}

	static void assertReasons(String[] expected, String[] reasons) {
		// Sorts the reasons array in place, so expected must be listed in sorted order.
		Arrays.sort(reasons);
		assertEquals(Arrays.asList(expected), Arrays.asList(reasons));
	}
}
