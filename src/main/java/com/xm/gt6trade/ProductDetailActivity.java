/*
 * Shows a two-column name/value table for one product, whose code arrives in the launching
 * intent's extras, and keeps it current from session broadcasts. onCreate builds the adapter and
 * calls setup. Setup creates the labelled rows, fills in the code and name from the session, and
 * fills in prices from the session's cached order when one exists. While the activity is resumed
 * it receives broadcasts; a PUSH_ALL message carrying an order map passes this product's order to
 * update, which rewrites the price rows by fixed index and refreshes the list. Market mode decides
 * whether the sell and buy rows exist, so setup and update must see the same mode.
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

public class ProductDetailActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
	private ListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_product_detail);
		
		Bundle bundle = getIntent().getExtras();
		// The caller must put the product code under this key; it is the key for every session
		// lookup that follows.
		String productCode = bundle.getString("com.xm.gt6trade.ProductCode");
		
		mAdapter = new ListAdapter(this);
		// Setup fills the rows before the list view is attached, so the first draw already shows
		// any cached values.
		mAdapter.setup(productCode);
		
		ListView lv = (ListView) findViewById(R.id.detailListView);
		lv.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts are received only between resume and pause; the rows are not rebuilt on
		// resume, so pushes missed while paused show up only with the next PUSH_ALL.
		AppSession.getInstance().registerBroadcastReceiver(this);
	}
	
	@Override
	protected void onPause() {
		AppSession.getInstance().unregisterBroadcastReceiver(this);
		super.onPause();
	}

	@Override
	public void onBroadcastMessage(AppSession session, Object msg) {
		if (msg instanceof Map) {
			Map map = (Map) msg;
			// Only full pushes are handled; any other message type leaves the rows as they are.
			if (map.get("messageType").toString().equalsIgnoreCase("PUSH_ALL")) {
				Object orders = map.get("orderMap");
				if (orders instanceof Map) {
					// The map is assumed to hold MerpOrder values keyed by product code; a push
					// without an entry for this product keeps the previous values.
					Map<String,MerpOrder> orderMap = (Map<String,MerpOrder>) orders;
					MerpOrder order = orderMap.get(mAdapter.getProductCode());
					if (order != null) {
						mAdapter.update(order);
					}
				}
			}
		}
	}
	
	/**
	 * Backs the detail list with a fixed set of labelled rows whose positions are known to update,
	 * so values are written by index rather than by looking up the label.
	 */
	private static class ListAdapter extends BaseAdapter {
		/**
		 * One table row: the label text and a value whose runtime type decides how getView formats
		 * it.
		 */
		private static class Item {
			String name;
			Object value;
		}

		/**
		 * Kept for the push lookup and also passed to formatCurrency, so Double values use this
		 * product's format.
		 */
		private String mProductCode;
	    private final List<Item> mDataList = new ArrayList<Item>();
	     
	    private final ProductDetailActivity mActivity;
	    private final LayoutInflater mInflater;
	    
	    public ListAdapter(ProductDetailActivity activity) {
	    	super();
	     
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
	    	// The rows never move once setup has run, so the position serves as a stable id.
	    	return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// Recycled rows already carry a ViewHolder in their tag, so the findViewById calls run
	    	// only once per inflated row.
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.row_product_detail, null);
	            
	    		holder = new ViewHolder();
	    		holder.cellName = (TextView) convertView.findViewById(R.id.cellName);
	    		holder.cellValue = (TextView) convertView.findViewById(R.id.cellValue);

	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}

	    	Item item = mDataList.get(position);
	    	holder.cellName.setText(item.name);
	    	
	    	if (item.value != null) {
		    	// Integers are printed as-is, Doubles are formatted as this product's currency,
		    	// and anything else (the code and name strings) goes through toString.
		    	if (item.value instanceof Integer)
				{
					holder.cellValue.setText(item.value.toString());
				}
				else if (item.value instanceof Double)
				{
					holder.cellValue.setText(AppSession.getInstance().formatCurrency(mProductCode, ((Double) item.value)));
				}
				else
				{
					holder.cellValue.setText(item.value.toString());
				}
	    	} else {
	    		// A null value must clear the cell, or a recycled row would keep the text from its
	    		// previous position.
	    		holder.cellValue.setText("");
	    	}
	    	return convertView;
	    }
	     
	    public void setup(String productCode) {
	    	mProductCode = productCode;
	    	
			mDataList.clear();

			// The order of this array fixes the row indexes that update writes to; reordering it
			// requires changing both branches of update.
			int ids[] = {
					R.string.row_product_code,
					R.string.row_product_name,
					R.string.row_last_price,
					R.string.row_sell_price,
					R.string.row_buy_price,
					R.string.row_high_price,
					R.string.row_low_price,
					R.string.row_total_trans_number,
					R.string.row_total_trans_price,
					R.string.row_avg_price,
					R.string.row_close_price,
					R.string.row_open_price
			};
			
			boolean isMarket = AppSession.getInstance().isMarketMode();
			for (int id : ids)
			{
				// Outside market mode the sell and buy rows are skipped, leaving 10 rows instead
				// of 12 and moving every later row up by two: high price is index 5 in market mode
				// but index 3 otherwise.
				if (!isMarket)
				{
					if (id == R.string.row_sell_price || id == R.string.row_buy_price)
						continue;
				}
				
				Item item = new Item();
				item.name = mActivity.getText(id).toString();
				
				mDataList.add(item);
			}
			
			// Indexes 0 and 1 are the same in both layouts, because the skip only removes later
			// ids.
			mDataList.get(0).value = productCode;
			
			Merp merp = AppSession.getInstance().getMerp(mProductCode);
			if (merp != null)
				mDataList.get(1).value = merp.productName;
			
			MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
			if (order != null)
			{
				// update ends with notifyDataSetChanged, so only the no-order branch needs its own
				// call.
				update(order);
			}
			else
			{
				notifyDataSetChanged();
			}
	    }
	     
	    public String getProductCode() {
	    	return mProductCode;
	    }
	    
	    public void update(MerpOrder order) {
	    	// NOTE: the indexes must be consistent with ids array
    		mDataList.get(2).value = order.lastPrice;

			// The mode must match the one setup saw, because this branch chooses which index
			// layout to write.
			boolean isMarket = AppSession.getInstance().isMarketMode();
	    	if (isMarket)
	    	{
	    		// Only the first entry of the sell and buy price arrays is shown.
	    		mDataList.get(3).value = order.sellPrice[0];
	    		mDataList.get(4).value = order.buyPrice[0];
	    		mDataList.get(5).value = order.highPrice;
	    		mDataList.get(6).value = order.lowPrice;
		    	mDataList.get(7).value = order.totalTranNumber;
		    	mDataList.get(8).value = order.totalTranPrice;
		    	// The average is total price over total number, e.g. 5000 over 40 gives 125; empty
		    	// before the first trade.
		    	mDataList.get(9).value = order.totalTranNumber > 0 ? order.totalTranPrice / order.totalTranNumber : null;
	    		mDataList.get(10).value = order.closePrice;
	    		mDataList.get(11).value = order.openPrice;
	    	}
	    	else
	    	{
		    	mDataList.get(3).value = order.highPrice;
		    	mDataList.get(4).value = order.lowPrice;
		    	mDataList.get(5).value = order.totalTranNumber;
		    	mDataList.get(6).value = order.totalTranPrice;
		    	// The same average as index 9 in the market layout; it stays null, and the cell
		    	// empty, until the first trade.
		    	mDataList.get(7).value = order.totalTranNumber > 0 ? order.totalTranPrice / order.totalTranNumber : null;
	    		mDataList.get(8).value = order.closePrice;
	    		mDataList.get(9).value = order.openPrice;
	    	}

	    	notifyDataSetChanged();
	    }

	    /**
	     * Caches the two text views of an inflated row in its tag.
	     */
	    static class ViewHolder {
	    	TextView cellName;
	    	TextView cellValue;
	    }
	}

}
