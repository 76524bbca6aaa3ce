/*
 * Tests how Gs1RuleFilter rewrites GS1 data through JSON rules, for both raw and bracketed input.
 */
package com.torvovia.libs.scanengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Gs1RuleFilterTest {
    /**
     * The group separator ends a variable-length field in raw GS1 data.
     */
    private static final String GS = "\u001d";

    private static String rewrite(String rules, String barcode) throws Exception {
        return Gs1RuleFilter.create(new JSONArray(rules)).decodeWithRules(barcode);
    }

    @Test
    public void firstRuleSetWithAllRequiredAisWins() throws Exception {
        String rules = "[[{\"ai\":\"21\",\"output\":\"S:__value__\"}],"
                + "[{\"ai\":\"01\",\"output\":\"__title__ __value__\"},{\"ai\":\"10\",\"output\":\"LOT __value__\",\"separator\":\"|\"},"
                + "{\"ai\":\"17\",\"output\":\"EXP __value__\",\"optional\":true}]]";

        // The first set needs AI 21, which is absent, so the second set applies: 17 is optional
        // and missing, 01 gets its title, and the separator joins the parts.
        assertEquals("GTIN 09506000134352|LOT ABC12", rewrite(rules, "0109506000134352" + "10ABC12"));
        assertEquals("GTIN 09506000134352|LOT ABC12", rewrite(rules, "(01)09506000134352(10)ABC12"));
        // Without 01, neither set has all of its required AIs, so the result is null.
        assertNull(rewrite(rules, "(10)ABC12"));
    }

    @Test
    public void impliedDecimalAndMultiplier() throws Exception {
        String rules = "[{\"ai\":\"3100-3105\",\"output\":\"__value__ kg\",\"decimal\":true,\"multiplier\":\"2\"}]";

        // AI 3103 holds 001250 with three implied decimals, which is 1.250, and the multiplier
        // doubles it to 2.500; the range 3100-3105 covers this AI.
        assertEquals("2.500 kg", rewrite(rules, "0109506000134352" + "3103001250" + GS));
        // Seven tenths of ten is exactly 7.0, not a truncated 6.9.
        assertEquals("7.0", rewrite("[{\"ai\":\"30\",\"output\":\"__value__\",\"multiplier\":\"0.7\"}]", "(30)10"));
    }
}
