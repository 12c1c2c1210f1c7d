/*
 * Runs plain unit checks under Robolectric, without the UI helpers. They cover parsing a login
 * response, reading XML property lists, the money rules in Calc and the decimal-place input filter
 * from ViewHelper. Each test builds its input inline and asserts exact values, so the expected
 * numbers serve as worked examples of each rule.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.InputFilter;
import android.text.SpannedString;
import android.widget.EditText;

import com.xm.gt6trade.core.Calc;
import com.xm.gt6trade.core.response.LoginResponse;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PendingOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.util.PListParser;
import com.xm.util.ViewHelper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void loginResponse() throws Exception {
        // The reason field packs comma-separated user fields: name, grade and delay come from its
        // first, third and fourth parts, and uid becomes userId. Merlist entries are keyed by
        // mpcode. A lowercase 't' in rst still counts as success.
        LoginResponse ok = LoginResponse.parse(new JSONObject("{rst:'t',reason:'Ann,6222,1,30',uid:7,merlist:[{mpid:1,mpname:'Silver',"
                + "mpcode:'AG',mpdiff:8,mpxchange:1,mpamount:15,ucglmcale:0,ucglmargin:1,ucgldccalesell:0,ucgldealcostsell:1,"
                + "ucgldccalebuy:0,ucgldealcostbuy:1,mppicstep:0.1}]}"));
        assertTrue(ok.succeeded());
        assertEquals("", ok.getFailReason());
        assertEquals("Ann", ok.getUserInfo().name);
        assertEquals(30, ok.getUserInfo().delayTime);
        assertEquals(1, ok.getUserInfo().gradeId);
        assertEquals(7, ok.getUserInfo().userId);
        Merp merp = ok.getMerpMap().get("AG");
        // An mppicstep of 0.1 gives a price precision of one decimal place.
        assertEquals(1, merp.pricePrecision);
        assertEquals(20, merp.span, 0);
        assertEquals(2, merp.mpprecision);

        // On failure the whole reason string is passed through as the fail reason rather than
        // split into user fields.
        LoginResponse bad = LoginResponse.parse(new JSONObject("{rst:'F',reason:'Wrong password'}"));
        assertFalse(bad.succeeded());
        assertEquals("Wrong password", bad.getFailReason());

        // A successful result whose reason has only three parts makes parse throw a
        // RuntimeException instead of returning a half-filled response.
        try {
            LoginResponse.parse(new JSONObject("{rst:'T',reason:'a,b,c',uid:1,merlist:[]}"));
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void plistValues() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>a</key><array>"
                + "<integer>3</integer><real>2.5</real><string>x</string><true/></array><key>b</key><dict/></dict></plist>";
        Map<?, ?> dict = (Map<?, ?>) PListParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // Each plist element maps to a Java type: integer to Integer, real to Double, string to
        // String and true to Boolean, kept in array order.
        assertEquals(Arrays.asList(3, 2.5, "x", true), dict.get("a"));
        assertTrue(((Map<?, ?>) dict.get("b")).isEmpty());
    }

    @Test
    public void calcRules() {
        Merp merp = new Merp();
        merp.productCode = "AG";
        merp.amount = 10;
        merp.mpxchange = 1;
        merp.ucglmargin = 100;
        MerpOrder quote = new MerpOrder();
        quote.lastPrice = 105;
        quote.sellPriceMarket = 104;
        quote.buyPriceMarket = 106;
        Position buy = position(true, 100, 2);
        Position sell = position(false, 110, 1);

        // 12.344 becomes 1234, the amount in hundredths with the third decimal dropped.
        assertEquals(1234, Calc.fixCurrency(12.344));
        // With amount 10 and exchange 1, the buy of 2 at 100 gives 80, which matches (104 - 100) ×
        // 2 × 10 against the market sell price. With the flag false it gives 100, which matches
        // (105 - 100) × 2 × 10 using the last price 105.
        assertEquals(80, Calc.calcProfit(buy, quote, merp, true), 1e-9);
        assertEquals(100, Calc.calcProfit(buy, quote, merp, false), 1e-9);
        // The sell of 1 at 110 against the market buy price 106 gives 40, which matches (110 -
        // 106) × 1 × 10.
        assertEquals(40, Calc.calcProfit(sell, quote, merp, true), 1e-9);
        // 200 matches 2 lots × margin 100 for the buy, and the sell of 1 gives 100 the same way.
        assertEquals(200, Calc.calcPositionFreeze(buy, merp), 1e-9);
        List<Position> positions = Arrays.asList(buy, sell);
        Map<String, Merp> merps = Collections.singletonMap("AG", merp);
        // With true the total is 300, the sum of both positions' 200 and 100. With false it is
        // 200, which equals the buy position's figure.
        assertEquals(300, Calc.calcTotalPositionFreeze(positions, merps, true), 1e-9);
        assertEquals(200, Calc.calcTotalPositionFreeze(positions, merps, false), 1e-9);

        merp.ucglmcale = 100;
        merp.ucgldealcostbuy = 1;
        PendingOrder order = new PendingOrder();
        order.mIsOpen = true;
        order.mNumber = 2;
        order.mPrice = 100;
        // Once ucglmcale and a buy deal cost of 1 are set, an opening order of 2 at 100 freezes
        // 2002. The same order marked as closing freezes nothing.
        assertEquals(2002, Calc.calcEntrustmentFreeze(order, merp), 1e-9);
        order.mIsOpen = false;
        assertEquals(0, Calc.calcEntrustmentFreeze(order, merp), 1e-9);
    }

    /**
     * Every position is made on AG, so each one matches the single Merp keyed "AG" in the freeze
     * totals.
     */
    private static Position position(boolean isBuy, double price, double number) {
        Position p = new Position();
        p.mProductCode = "AG";
        p.mIsBuy = isBuy;
        p.mPrice = price;
        p.mNumber = number;
        return p;
    }

    @Test
    public void currencyFilter() {
        EditText two = new EditText(RuntimeEnvironment.getApplication());
        ViewHelper.addCurrencyFilter(2, two);
        // Reads the last filter on the field as the one addCurrencyFilter installed.
        InputFilter f = two.getFilters()[two.getFilters().length - 1];
        // Under InputFilter's contract, null accepts the change and "" refuses it. A second
        // decimal is accepted, a third is refused, and deleting the third decimal of 12.345 is
        // accepted.
        assertNull(f.filter("4", 0, 1, new SpannedString("12.3"), 4, 4));
        assertEquals("", f.filter("5", 0, 1, new SpannedString("12.34"), 5, 5));
        assertNull(f.filter("", 0, 0, new SpannedString("12.345"), 5, 6));

        EditText none = new EditText(RuntimeEnvironment.getApplication());
        ViewHelper.addCurrencyFilter(0, none);
        InputFilter g = none.getFilters()[none.getFilters().length - 1];
        // With zero decimal places, the point itself is refused while digits pass.
        assertEquals("", g.filter(".", 0, 1, new SpannedString("12"), 2, 2));
        assertNull(g.filter("3", 0, 1, new SpannedString("12"), 2, 2));
    }
}
