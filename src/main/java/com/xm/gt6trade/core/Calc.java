/*
 * Static money arithmetic over positions, pending orders and live quotes. The per-item helpers
 * compute profit, market value, margin freeze and fees from a Merp's settings. The total methods
 * look each item up by product code in the supplied maps and add the results, skipping items whose
 * product has no Merp (or, for profit, no quote) instead of failing.
 */
package com.xm.gt6trade.core;

import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PendingOrder;
import com.xm.gt6trade.pojo.Position;

import java.util.List;
import java.util.Map;

public class Calc
{
    /**
     * Scales to hundredths and rounds to the nearest whole number, e.g. 12.346 becomes 1234.6 and
     * then 1235.
     */
    public static long fixCurrency(double currency)
    {
        return Math.round(currency * 100.0);
    }

    /**
     * With inMarketPrice set, buy positions are valued at sellPriceMarket and sell positions at
     * buyPriceMarket; otherwise both use lastPrice. E.g. a buy at 100 with sellPriceMarket 102,
     * amount 10 and 3 lots gives (102 - 100) * 10 * 3 = 60.
     */
    public static double calcProfit(Position position, MerpOrder order, Merp merp, boolean inMarketPrice)
    {
        double profit;

        if (inMarketPrice)
        {
            if (position.mIsBuy)
                profit = (order.sellPriceMarket - position.mPrice) * merp.amount * position.mNumber;
            else
                profit = (position.mPrice - order.buyPriceMarket) * merp.amount * position.mNumber;
        }
        else
        {
            if (position.mIsBuy)
                profit = (order.lastPrice - position.mPrice) * merp.amount * position.mNumber;
            else
                profit = (position.mPrice - order.lastPrice) * merp.amount * position.mNumber;
        }

        return profit;
    }

    /**
     * Uses the same price choice as calcProfit but multiplies the price alone by amount and lot
     * count, so direction only matters in market-price mode.
     */
    public static double calcMarketValue(Position position, MerpOrder order, Merp merp, boolean inMarketPrice)
    {
        double marketValue;

        if (inMarketPrice)
        {
            if (position.mIsBuy)
                marketValue = order.sellPriceMarket * merp.amount * position.mNumber;
            else
                marketValue = order.buyPriceMarket * merp.amount * position.mNumber;
        }
        else
        {
            marketValue = order.lastPrice * merp.amount * position.mNumber;
        }

        return marketValue;
    }

    public static double calcPositionFreeze(Position position, Merp merp)
    {
        double freeze;

        // A zero ucglmcale selects a flat margin per lot and keeps the division out; otherwise
        // margin scales with price and amount, e.g. ucglmargin 0.1, mpxchange 1, 2 lots, price 50,
        // amount 100 and ucglmcale 1 give 1000.
        if (merp.ucglmcale == 0)
            freeze = merp.ucglmargin * merp.mpxchange * position.mNumber;
        else
            freeze = merp.ucglmargin * merp.mpxchange * position.mNumber * position.mPrice * merp.amount / merp.ucglmcale;

        return freeze;
    }

    public static double calcEntrustmentFreeze(PendingOrder order, Merp merp)
    {
        double freeze = 0;

        // Only opening orders freeze margin; calcFee also returns 0 for closing orders, so those
        // freeze nothing.
        if (order.mIsOpen)
        {
            if (merp.ucglmcale == 0)
                freeze = merp.ucglmargin * merp.mpxchange * order.mNumber;
            else
                freeze = merp.ucglmargin * merp.mpxchange * order.mNumber * order.mPrice * merp.amount / merp.ucglmcale;
        }

        freeze += calcFee(merp, order);

        return freeze;
    }

    private static double calcFee(Merp merp, PendingOrder order)
    {
        double fee = 0;

        if (order.mIsOpen)
        {
            // Buy and sell sides use their own cost and divisor fields, each with the same
            // zero-divisor switch between a flat fee per lot and a fee proportional to order
            // value.
            if (order.mIsBuy)
            {
                if (merp.ucgldccalebuy == 0)
                    fee = merp.ucgldealcostbuy * order.mNumber;
                else
                    fee = merp.ucgldealcostbuy * order.mNumber * order.mPrice * merp.amount * merp.mpxchange / merp.ucgldccalebuy;
            }
            else
            {
                if (merp.ucgldccalesell == 0)
                    fee = merp.ucgldealcostsell * order.mNumber;
                else
                    fee = merp.ucgldealcostsell * order.mNumber * order.mPrice * merp.amount * merp.mpxchange / merp.ucgldccalesell;
            }
        }

        return fee;
    }

    public static double calcTotalProfit(List<Position> positionList, Map<String, MerpOrder> orderMap, Map<String, Merp> merpMap, boolean inMarketPrice)
    {
        double profit = 0;

        for (Position position : positionList)
        {
            MerpOrder order = orderMap.get(position.mProductCode);
            Merp merp = merpMap.get(position.mProductCode);

            if (merp != null && order != null)
                profit += calcProfit(position, order, merp, inMarketPrice);
        }

        return profit;
    }

    public static double calcTotalPositionFreeze(List<Position> positionList, Map<String, Merp> merpMap, boolean sumBuySell)
    {
        double freezeBuy = 0;
        double freezeSell = 0;

        for (Position position : positionList)
        {
            Merp merp = merpMap.get(position.mProductCode);
            if (merp != null)
            {
                if (position.mIsBuy)
                    freezeBuy += calcPositionFreeze(position, merp);
                else
                    freezeSell += calcPositionFreeze(position, merp);
            }
        }

        // With sumBuySell false only the larger side counts, e.g. buy 300 and sell 200 give 300
        // instead of 500; an empty list gives 0.
        if (sumBuySell)
            return freezeBuy + freezeSell;
        else
            return Math.max(freezeBuy, freezeSell);
    }

    public static double calcTotalEntrustmentFreeze(List<PendingOrder> orderList, Map<String, Merp> merpMap)
    {
        double freeze = 0;

        for (PendingOrder order : orderList)
        {
            Merp merp = merpMap.get(order.mProductCode);

            if (merp != null)
                freeze += calcEntrustmentFreeze(order, merp);
        }

        return freeze;
    }
}
