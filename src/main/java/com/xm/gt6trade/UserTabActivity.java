/*
 * Shows an account summary in a fixed ten-row name/value list: name, bank number, balance, several
 * derived money figures and the app version. The buttons ask the session to log out or to reload
 * user info. On resume the activity registers for broadcasts, requests a reload and recomputes the
 * rows from session data. PUSH_ALL and LOAD_USER_INFO broadcasts trigger the same recomputation.
 */
package com.xm.gt6trade;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.core.Calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserTabActivity extends Activity implements AppSession.BroadcastReceiver {
	private ListAdapter mAdapter;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_tab);
        
        Button buttonLogoff = (Button) findViewById(R.id.buttonLogoff);
        buttonLogoff.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		AppSession.getInstance().requestLogout();
        	}
        });
        
        Button reloadButton = (Button) findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		AppSession.getInstance().reloadUserInfo();
        	}
        });

        mAdapter = new ListAdapter(this);
		
		ListView lv = (ListView) findViewById(R.id.mainList);
		lv.setAdapter(mAdapter);
    }

	@Override
	protected void onResume() {
		super.onResume();
		AppSession.getInstance().registerBroadcastReceiver(this);
		
		AppSession.getInstance().reloadUserInfo();
		mAdapter.reloadData();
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
			String messageType = map.get("messageType").toString();
			
			if (messageType.equalsIgnoreCase("PUSH_ALL") || messageType.equalsIgnoreCase("LOAD_USER_INFO")) {
				mAdapter.reloadData();
			}
		}
	}

	private static class ListAdapter extends BaseAdapter {
		List<Item> mDataList = new ArrayList<Item>();
		
		UserTabActivity mActivity;
		LayoutInflater mInflater;
		
		public ListAdapter(UserTabActivity activity) {
			super();
			
			mActivity = activity;
		    mInflater = LayoutInflater.from(activity);

		    // This order fixes the indexes used by reloadData and getView: 0 and 1 are text, 2 to
		    // 8 are money figures, and 9 is the version.
		    int ids[] = {
					R.string.row_name,
					R.string.row_bank_no,
					R.string.row_balance,
					R.string.row_money_avail,
					R.string.row_total_freeze,
					R.string.row_risk_ratio,
					R.string.row_order_freeze,
					R.string.row_position_avail,
	    			R.string.row_total_profit,
					R.string.row_app_version
			};
			
			for (int i = 0; i < ids.length; ++i)
			{
				Item item = new Item();
				item.name = activity.getText(ids[i]).toString();
				item.value = null;
				
				mDataList.add(item);
			}
			
			// Set once here; reloadData never writes index 9.
			mDataList.get(9).value = Constants.APP_VERSION_STRING;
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

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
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

			AppSession app = AppSession.getInstance();
			if (app != null)
			{
				// Positions 0, 1 and 9, and any null value, are set as plain strings; positions 2
				// to 8 are Doubles, formatted as currency with no product code.
				if (position < 2 || position >= 9 || item == null || item.value == null)
				{
					holder.cellValue.setText((String) item.value);
				}
				else
				{
					holder.cellValue.setText(app.formatCurrency(null, (Double) item.value));
				}
				
			}
			
	    	return convertView;
	    }
	     
	    private static class Item {
			String name;
			Object value;
		}
	    
	    public void reloadData() {
	    	AppSession app = AppSession.getInstance();
	    	
	    	// Total profit is computed from open positions, current quotes and the product table,
	    	// and it depends on the market mode.
	    	double totalProfit = Calc.calcTotalProfit(
	    			app.getPositionList(),
					app.getOrderMap(),
					app.getMerpMap(),
					app.isMarketMode());
			
			double positionFreeze = app.calcTotalPositionFreeze();
			double entrustFreeze = Calc.calcTotalEntrustmentFreeze(app.getPendingOrderList(), app.getMerpMap());
			
			double balance = app.getUserInfo().balance;
			
			// Worked example: balance 10000 and profit 500 give equity 10500; position freeze 2000
			// plus entrust freeze 1000 gives allFreeze 3000, available money 7500 and a margin
			// ratio of 100*10500/3000 = 350.
			double equity = balance + totalProfit;
			double allFreeze = positionFreeze + entrustFreeze;
			double availableMoney = equity - allFreeze;
			
			double marginRatio = 0.0f;
			
			// The threshold avoids dividing by a zero or near-zero freeze; with nothing frozen the
			// ratio stays 0.
			if (allFreeze > 1e-4)
			{
				marginRatio = 100.0 * equity / allFreeze;
			}
			
			// These indexes must follow the ids array built in the constructor.
			mDataList.get(0).value = app.getUserInfo().name;
			mDataList.get(1).value = app.getUserInfo().bankNo;
			mDataList.get(2).value = balance;
			mDataList.get(3).value = availableMoney;
			mDataList.get(4).value = allFreeze;
			mDataList.get(5).value = marginRatio;
			mDataList.get(6).value = entrustFreeze;
			mDataList.get(7).value = positionFreeze;
	    	mDataList.get(8).value = totalProfit;
	    	
			// All eight figures are written before this single refresh, so the rows never show a
			// mix of old and new values.
			notifyDataSetChanged();
	    }

	    private static class ViewHolder {
	    	TextView cellName;
	    	TextView cellValue;
	    }
	}
}
