/*
 * Decodes the price server's binary stream into quotes, chart series and session times. Each
 * readNext() reads a two-byte header, picks a fixed-size body by its first byte, byte-swaps
 * multi-byte fields with DataIO so DataInputStream's big-endian reads see the right values, and
 * records the result in getPacketType(). Product packets fill an id-to-code map that later price
 * packets depend on; quotes are kept per product code with a trend flag derived from the previous
 * quote.
 */
package com.xm.gt6trade.core;

import android.util.SparseArray;

import com.xm.gt6trade.pojo.DailyPriceData;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PriceGraphData;
import com.xm.util.DataIO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceReader
{
    public static final int PACKET_CHART = 3;
    public static final int PACKET_PRODUCT = 1;
    public static final int PACKET_PRICE = 2;
    public static final int PACKET_EMPTY = -1;

    private final InputStream mInputStream;
    private final Map<String, Merp> mMerpMap;
    /**
     * Filled only by product packets and never cleared; a price packet whose id is not yet here is
     * reported as empty.
     */
    private final SparseArray<String> mIdMap = new SparseArray<String>();
    private final Map<String, MerpOrder> mOrderMap = new HashMap<String, MerpOrder>();
    /**
     * Last price per product code, the baseline for the next quote's trend.
     */
    private final Map<String, Double> mPriceMap = new HashMap<String, Double>();
    private MerpOrder mLastOrder;
    private List<PriceGraphData> mPriceGraphDataList;
    private List<DailyPriceData> mDailyPriceDataList;
    private long mOpenTime;
    private long mCloseTime;
    private int mPacketType;

    public PriceReader(InputStream inputStream, Map<String, Merp> merpMap)
    {
        mInputStream = inputStream;
        mMerpMap = merpMap;

        System.out.println(mMerpMap);
    }

    public void readNext() throws EOFException, IOException
    {
        byte[] data = new byte[1 * 1024];

        // Only the first header byte selects the body; each body read below overwrites the header
        // at offset 0.
        DataIO.readFull(mInputStream, data, 0, 2);

        switch (data[0])
        {
            case 1:
                // Body: a two-byte id, the only field swapped, followed by up to 24 single-byte
                // product code characters.
                DataIO.readFull(mInputStream, data, 0, 26);
                DataIO.swapShort(data, 0);
                decodeProduct(new DataInputStream(new ByteArrayInputStream(data, 0, 26)), data);
                mPacketType = PACKET_PRODUCT;
                break;

            case 2:
                // Body: a two-byte id, 19 four-byte fields at offsets 2 to 77, and an eight-byte
                // time at 78, so 2 + 19 * 4 + 8 = 86 bytes.
                DataIO.readFull(mInputStream, data, 0, 86);
                DataIO.swapShort(data, 0);
                for (int i = 0; i < 19; ++i)
                    DataIO.swapInt(data, 2 + i * 4);
                DataIO.swapLong(data, 78);
                // The whole body is already consumed, so an unknown product still leaves the
                // stream at the next packet boundary.
                if (decodePrice(new DataInputStream(new ByteArrayInputStream(data, 0, 86))))
                    mPacketType = PACKET_PRICE;
                else
                    mPacketType = PACKET_EMPTY;
                break;

            case 3:
                decodeGraph(mInputStream, data);
                mPacketType = PACKET_CHART;
                break;

            case 4:
                throw new java.io.IOException("Unexpected Packet!");

            case 5:
                throw new java.io.IOException("Unexpected Packet!");

            case 6:
                // Trading session open and close times
                DataIO.readFull(mInputStream, data, 0, 22);
                // Times sit at offsets 6 and 14 of the 22-byte body in seconds and become
                // milliseconds; the type is reported as 6, which has no named constant.
                DataIO.swapLong(data, 6);
                DataIO.swapLong(data, 14);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 6, 16));
                mOpenTime = dis.readLong() * 1000;
                mCloseTime = dis.readLong() * 1000;
                mPacketType = 6;
                break;

            case 13:
                DataIO.readFull(mInputStream, data, 0, 2);
                mPacketType = PACKET_EMPTY;
                break;

            default:
                throw new IOException("Bad packet");
        }
    }

    public int getPacketType()
    {
        return mPacketType;
    }

    private void decodeGraph(InputStream is, byte[] data) throws EOFException, IOException
    {
        // The record count is the short at offset 0x1A of this 30-byte header; records follow at
        // 32 bytes each.
        DataIO.readFull(mInputStream, data, 0, 0x1E);

        DataIO.swapShort(data, 0x1A);
        DataIO.swapShort(data, 0x1C);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0x1A, 4));
        int nStock = dis.readShort();
        if (nStock > 0)
        {
            byte[] subData = new byte[nStock * 32];
            DataIO.readFull(is, subData, 0, subData.length);
            // The type is taken from the start of the first record and applied to all; any type
            // other than 4 or 5 leaves both lists unchanged.
            DataIO.swapShort(subData, 0);

            DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(subData, 0, 2));
            short type = dis1.readShort();

            if (type == 4)
            {
                List<PriceGraphData> priceGraphDataList = new ArrayList<PriceGraphData>();

                // Records are walked last to first, so the list comes out in reverse stream order;
                // each has four-byte fields from offset 4 and a time in seconds at 24.
                for (int i = nStock - 1; i >= 0; --i)
                {
                    for (int k = 0; k < 5; ++k)
                    {
                        DataIO.swapInt(subData, i * 32 + 4 + k * 4);
                    }
                    DataIO.swapLong(subData, i * 32 + 24);

                    DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(subData, i * 32 + 4, 28));

                    PriceGraphData priceGraphData = new PriceGraphData();
                    priceGraphData.firstPrice = dis2.readFloat();
                    priceGraphData.lastPrice = dis2.readFloat();
                    priceGraphData.maxPrice = dis2.readFloat();
                    priceGraphData.minPrice = dis2.readFloat();
                    // The fifth four-byte field is skipped.
                    dis2.readInt();
                    priceGraphData.time = dis2.readLong() * 1000;
                    priceGraphDataList.add(priceGraphData);
                }

                mPriceGraphDataList = priceGraphDataList;
                mDailyPriceDataList = null;
            }
            else if (type == 5)
            {
                List<DailyPriceData> dailyPriceDataList = new ArrayList<DailyPriceData>();

                for (int i = nStock - 1; i >= 0; --i)
                {
                    for (int k = 0; k < 5; ++k)
                    {
                        DataIO.swapInt(subData, i * 32 + 4 + k * 4);
                    }
                    DataIO.swapLong(subData, i * 32 + 24);

                    DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(subData, i * 32 + 4, 28));

                    DailyPriceData dailyPriceData = new DailyPriceData();
                    dailyPriceData.avgPrice = dis2.readFloat();
                    dailyPriceData.lastPrice = dis2.readFloat();
                    dailyPriceData.allTranNum = dis2.readInt();
                    dailyPriceData.maxPrice = dis2.readFloat();
                    dailyPriceData.minPrice = dis2.readFloat();
                    dailyPriceData.time = dis2.readLong() * 1000;
                    dailyPriceDataList.add(dailyPriceData);

                    // Only the first two entries are compared: when the first built, from the last
                    // record, has a larger allTranNum than the next, its count is set to 0.
                    if (dailyPriceDataList.size() > 1 && dailyPriceDataList.get(0).allTranNum > dailyPriceDataList.get(1).allTranNum)
                        dailyPriceDataList.get(0).allTranNum = 0;
                }

                mPriceGraphDataList = null;
                mDailyPriceDataList = dailyPriceDataList;
            }
        }
        else
        {
            // A count of zero or less clears both lists.
            mPriceGraphDataList = null;
            mDailyPriceDataList = null;
        }
    }

    private void decodeProduct(DataInputStream dis, byte[] data) throws IOException
    {
        // Product code is a zero-terminated string of at most 24 bytes after the id
        int len = 0;
        for (int i = 0; i < 24; ++i)
            if (data[2 + i] == 0)
                break;
            else
                ++len;

        // The id is the first short; a repeated id replaces the earlier code.
        mIdMap.put(dis.readShort(), new String(data, 2, len, "UTF-8"));
    }

    private boolean decodePrice(DataInputStream dis) throws IOException
    {
        MerpOrder order = new MerpOrder();

        order.productId = dis.readShort();
        // An id no product packet has mapped yet gives null here.
        order.productCode = mIdMap.get(order.productId);
        if (order.productCode == null)
            return false;

        Merp merp = mMerpMap.get(order.productCode);
        if (merp == null)
            return false;
        order.productName = merp.productName;

        order.lastPrice = dis.readFloat();
        order.highPrice = dis.readFloat();
        order.lowPrice = dis.readFloat();
        order.openPrice = dis.readFloat();
        order.closePrice = dis.readFloat();
        order.totalTranNumber = dis.readInt();
        order.totalTranPrice = dis.readFloat();

        for (int i = 0; i < 3; ++i)
        {
            order.buyNumber[i] = dis.readInt();
            order.buyPrice[i] = dis.readFloat();
        }

        for (int i = 0; i < 3; ++i)
        {
            order.sellNumber[i] = dis.readInt();
            order.sellPrice[i] = dis.readFloat();
        }

        order.time = dis.readLong() * 1000;

        // Sell side is the last price and buy side adds merp.mpdiff, e.g. 10.5 with mpdiff 0.5
        // gives 11.0; Calc uses both for market-price profit.
        order.sellPriceMarket = order.lastPrice;
        order.buyPriceMarket = order.lastPrice + merp.mpdiff;

        // Trend is 1 on a rise, -1 on a fall, the previous quote's trend when unchanged and 0 for
        // a product's first quote; e.g. 10.5 then 10.75 gives 1, and another 10.75 keeps 1.
        Double lastPrice = mPriceMap.get(merp.productCode);
        if (lastPrice == null)
        {
            order.priceIncDecTrending = 0;
        }
        else
        {
            double d = lastPrice;

            if (order.lastPrice > d)
            {
                order.priceIncDecTrending = 1;
            }
            else if (order.lastPrice == d)
            {
                MerpOrder lastOrder = mOrderMap.get(order.productCode);
                if (lastOrder != null)
                    order.priceIncDecTrending = lastOrder.priceIncDecTrending;
                else
                    order.priceIncDecTrending = 0;
            }
            else
            {
                order.priceIncDecTrending = -1;
            }
        }

        mPriceMap.put(merp.productCode, order.lastPrice);
        mOrderMap.put(order.productCode, order);

        // Moves only on a decoded quote; empty packets leave the previous one.
        mLastOrder = order;

        return true;
    }

    /**
     * Returns the field itself, which later readNext() calls keep updating.
     */
    public Map<String, MerpOrder> getOrderMap()
    {
        return mOrderMap;
    }

    public List<PriceGraphData> getPriceGraphDataList()
    {
        return mPriceGraphDataList;
    }

    public List<DailyPriceData> getDailyPriceDataList()
    {
        return mDailyPriceDataList;
    }

    public long getOpenTime()
    {
        return mOpenTime;
    }

    public long getCloseTime()
    {
        return mCloseTime;
    }

    public MerpOrder getLastOrder()
    {
        return mLastOrder;
    }
}
