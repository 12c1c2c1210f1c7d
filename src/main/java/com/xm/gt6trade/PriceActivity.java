/*
 * Shows a six-row price ladder for one product, with three sell levels above three buy levels.
 * onCreate builds the adapter rows and fills them from the order the session already holds.
 * Between onResume and onPause the activity receives session broadcasts and applies any order
 * pushed for its product. The adapter keeps one mutable list of row items, and each update changes
 * those items in place before the list is redrawn.
 */
package com.xm.gt6trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PriceActivity extends NavChildActivity implements
        AppSession.BroadcastReceiver {

    private ListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);

        // The product code comes from the launching intent's extras and selects both the title
        // metadata and the order entry that the adapter follows.
        final String productCode = getIntent().getExtras().getString(
                "com.xm.gt6trade.ProductCode");

        AppSession session = AppSession.getInstance();

        Merp meta = session.getMerp(productCode);
        // The title is only filled when the session has metadata for this code; otherwise the
        // layout's own text stays.
        if (meta != null) {
            TextView view = (TextView) findViewById(R.id.titleProductName);
            view.setText(String.format(getText(R.string.product_name_n)
                    .toString(), meta.productName));
        }

        mAdapter = new ListAdapter(this);
        // setup is called before the adapter is attached, so the list has all six labelled rows
        // from its first draw.
        mAdapter.setup(productCode);

        final ListView listView = (ListView) findViewById(R.id.priceListView);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppSession session = AppSession.getInstance();
        // Registration lasts only while the activity is in the foreground and is paired with the
        // unregister call in onPause.
        session.registerBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        // The receiver is dropped before super.onPause, so no broadcast updates the rows once
        // pausing has begun.
        AppSession session = AppSession.getInstance();
        session.unregisterBroadcastReceiver(this);

        super.onPause();
    }

    /**
     * Only Map messages whose messageType is PUSH_ALL are acted on, compared case-insensitively;
     * their orderMap is keyed by product code and only this product's entry updates the rows.
     */
    @Override
    public void onBroadcastMessage(AppSession session, Object message) {
        if (message instanceof Map) {
            Map<?, ?> messages = (Map<?, ?>) message;
            Object messageType = messages.get("messageType");
            if (messageType.toString().equalsIgnoreCase("PUSH_ALL")) {
                Object orders = messages.get("orderMap");
                if (orders instanceof Map) {
                    // The cast is unchecked, so the values are only known to be MerpOrder when
                    // they are read out of the map.
                    @SuppressWarnings("unchecked")
                    Map<String, MerpOrder> orderMap = (Map<String, MerpOrder>) orders;
                    MerpOrder order = orderMap.get(mAdapter.getProductCode());
                    if (order != null) {
                        mAdapter.update(order);
                    }
                }
            }
        }
    }

    /**
     * Row indexes 0 to 2 hold sell levels and 3 to 5 hold buy levels; update and the colouring
     * loop in setup both depend on this layout.
     */
    private static class ListAdapter extends BaseAdapter {

        static class ViewHolder {
            TextView cellLevel;
            TextView cellNumber;
            TextView cellPrice;
        }

        private class Item {
            int mColor;
            String mLevel;
            int mNumber;
            double mPrice;
        }

        private final List<Item> mDataList = new ArrayList<Item>();

        private String mProductCode;

        private final LayoutInflater mInflater;

        private final PriceActivity mActivity;

        public ListAdapter(PriceActivity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (v == null) {
                v = mInflater.inflate(R.layout.row_price, null);
                holder = new ViewHolder();
                holder.cellPrice = (TextView) v.findViewById(R.id.cellPrice);
                holder.cellLevel = (TextView) v.findViewById(R.id.cellLevel);
                holder.cellNumber = (TextView) v.findViewById(R.id.cellNumber);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Item item = mDataList.get(position);
            holder.cellLevel.setText(item.mLevel);
            holder.cellNumber.setText(String.format("%d", item.mNumber));
            // Currency formatting is left to the session and depends on the product code, so the
            // same price can display differently for different products.
            holder.cellPrice.setText(AppSession.getInstance().formatCurrency(
                    mProductCode, item.mPrice));
            holder.cellNumber.setTextColor(item.mColor);
            holder.cellPrice.setTextColor(item.mColor);
            return v;
        }

        public void setup(String productCode) {
            mProductCode = productCode;
            // Clearing first means a repeated setup call rebuilds the six rows instead of
            // appending more.
            mDataList.clear();

            // The order of these ids fixes the row order from top to bottom: sell 3, sell 2, sell
            // 1, buy 1, buy 2, buy 3.
            int[] textIds = new int[] { R.string.row_sell_3, R.string.row_sell_2,
                    R.string.row_sell_1, R.string.row_buy_1, R.string.row_buy_2,
                    R.string.row_buy_3 };

            for (int i = 0; i < textIds.length; i++) {
                Item item = new Item();
                item.mLevel = mActivity.getText(textIds[i]).toString();
                mDataList.add(item);
            }

            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    mDataList.get(i).mColor = mActivity.getResources().getColor(
                            R.color.nm_red);
                } else {
                    mDataList.get(i).mColor = mActivity.getResources().getColor(
                            R.color.pm_blue);
                }
            }

            AppSession session = AppSession.getInstance();
            MerpOrder order = session.getOrder(productCode);
            // Without a cached order the rows keep a number and price of zero, and
            // notifyDataSetChanged still runs so the labels appear.
            if (order != null) {
                update(order);
            } else {
                notifyDataSetChanged();
            }

        }

        public String getProductCode() {
            return mProductCode;
        }

        public void update(MerpOrder order) {
            // Sell rows are listed from level 3 down to level 1
            for (int i = 0; i < 3; i++) {
                Item item = mDataList.get(i);
                // With i = 0 the first row reads index 2 (sell level 3), and with i = 2 the third
                // row reads index 0. Sell level 1 therefore sits directly above buy level 1.
                item.mNumber = order.sellNumber[2 - i];
                item.mPrice = order.sellPrice[2 - i];
            }

            // Buy rows keep array order, so row 3 takes buyNumber[0] and row 5 takes buyNumber[2].
            for (int i = 0; i < 3; i++) {
                Item item = mDataList.get(3 + i);
                item.mNumber = order.buyNumber[i];
                item.mPrice = order.buyPrice[i];
            }

            notifyDataSetChanged();
        }

    }
}
