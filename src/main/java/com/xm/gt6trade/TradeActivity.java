/*
 * Lists the user's pending orders from the session and lets the user cancel one by tapping it. A
 * tap opens a yes/no dialog. Yes sends a delete request and shows a progress dialog that cannot be
 * cancelled; a completion listener and a delayed timeout both try to end the wait. The timeout
 * acts only while the dialog is still showing, so once the listener has dismissed it the timer
 * does nothing. Outcomes are shown as toasts, and result code 1 also asks the session to reload
 * user info. The list is rebuilt on resume and on PUSH_ALL or LOAD_USER_INFO broadcasts, which are
 * received only while the activity is resumed.
 */
package com.xm.gt6trade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PendingOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TradeActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
	private ListAdapter mAdapter;
	private ListView mMainList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_trade);

	    mAdapter = new ListAdapter(this);
	    
		mMainList = (ListView) findViewById(R.id.mainList);
		mMainList.setAdapter(mAdapter);
		
		Button reloadButton = (Button) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This only asks the session to reload; the list changes when a PUSH_ALL or
				// LOAD_USER_INFO broadcast reaches onBroadcastMessage.
				AppSession.getInstance().reloadUserInfo();
			}
		});
		
		mMainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pending order of the tapped row is the one the confirmation dialog and the
				// delete act on.
				actionDelete(mAdapter.getItemAt(position));
			}
		});

		// The empty view is shown in place of the list whenever the adapter count is zero.
		mMainList.setEmptyView(findViewById(R.id.emptyView));
	}
	
	private void actionDelete(final PendingOrder pendingOrder) {
		// The dialog uses the grandparent activity as its context, because this activity is hosted
		// two levels deep inside parent activities.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent().getParent());
		// The confirmation string is a format that takes the order id.
		builder.setMessage(String.format(getResources().getText(R.string.cc_confirm_delete_pending_order).toString(), pendingOrder.mOrderId));
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int which) {  
		    	doDelete(pendingOrder);
		    }  
		});  
		// No just closes the dialog, and no request is sent.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	private void doDelete(final PendingOrder pendingOrder) {
		// Sends the delete request for this order id; its outcome arrives through the listener
		// registered below.
		AppSession.getInstance().beginDeletePendingOrder(pendingOrder.mOrderId);
		
		// throbber
		final ProgressDialog pd = new ProgressDialog(getParent().getParent());
		pd.setMessage(this.getResources().getText(R.string.cc_please_wait));
		// Not cancellable, so the user has to wait for either the response or the timeout.
		pd.setCancelable(false);

		// Posted on the list view, so it runs on the UI thread after TRADE_TIMEOUT_MS.
		mMainList.postDelayed(new Runnable() {
			public void run() {
				// A dialog that is still showing means no response has arrived yet; if the
				// listener already dismissed it, the timeout is a no-op.
				if (pd.isShowing()) {
					pd.dismiss();
					// After a timeout the session is told to ignore this order id; only the
					// timedout flag matters to the call that follows, and the other two arguments
					// are not read.
					AppSession.getInstance().ignoreDeletePendingOrder(pendingOrder.mOrderId);
					onActionDeleteFinished(true, false, 0);
				}
			}
		}, Constants.TRADE_TIMEOUT_MS);
		
		AppSession.getInstance().listenDeletePendingOrder(pendingOrder.mOrderId, new AppSession.OnDeletePendingOrderCompleteListener() {
			public void onDeletePendingOrderComplete(boolean sendOk, int result) {
				// Dismissal is unconditional here, and that is what makes the delayed timer skip
				// its branch later.
				pd.dismiss();
				
				onActionDeleteFinished(false, sendOk, result);
			}
		});
		
		// The dialog is shown last, after both the timer and the listener are in place.
		pd.show();
	}

	void displayMessage(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Maps the known result codes 1, 12, 13 and 15 to string resources; any other code returns
	 * null and the caller builds a generic message.
	 */
	CharSequence findMessage(int result) {
		int rid = 0;
		
		switch (result) {
		case 1: rid = R.string.dpo_1; break;
		case 12: rid = R.string.dpo_12; break;
		case 13: rid = R.string.dpo_13; break;
		case 15: rid = R.string.dpo_15; break;
		}
		
		// Resource ids are positive, so a zero rid means the switch found no match.
		if (rid > 0)
			return (getResources().getText(rid));
		
		return null;
	}
	
	/**
	 * @param timedout - time-out waiting for any response.
	 * @param sendOk - whether or not the request was sent.
	 * @param result - result code
	 */
	private void onActionDeleteFinished(boolean timedout, boolean sendOk, int result) {
		// Checked in order: timeout first, then a send failure, then the result code, so each
		// outcome produces exactly one toast.
		if (timedout) {
			displayMessage(getResources().getText(R.string.cc_timedout));
		} else {
			// received a response
			if (!sendOk) {
				displayMessage(getResources().getText(R.string.cc_send_failed));
			} else {
				CharSequence message = findMessage(result);
				// For example, an unlisted code such as 7 is formatted into the
				// unknown-result-code string.
				if (message == null)
					message = String.format(getResources().getText(R.string.cc_unknown_result_code).toString(), result);
				
				displayMessage(message);

				// Code 1 is the only result that asks the session to reload user info.
				if (result == 1) {
					AppSession.getInstance().reloadUserInfo();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppSession.getInstance().registerBroadcastReceiver(this);
		
		// The list is rebuilt at once from the cached session data and rebuilt again when a reload
		// broadcast arrives.
		AppSession.getInstance().reloadUserInfo();
		mAdapter.reloadData();
	}

	@Override
	protected void onPause() {
		AppSession.getInstance().unregisterBroadcastReceiver(this);
		super.onPause();
	}

	public void onBroadcastMessage(AppSession session, Object msg) {
		if (msg instanceof Map) {
			Map map = (Map) msg;
			String messageType = map.get("messageType").toString();
			
			// Both message types rebuild the whole list rather than patching individual rows.
			if (messageType.equalsIgnoreCase("PUSH_ALL") || messageType.equalsIgnoreCase("LOAD_USER_INFO")) {
				mAdapter.reloadData();
			}
		}
	}

	/**
	 * Adapts the session's pending-order list to rows, with one Item per order.
	 */
	public static class ListAdapter extends BaseAdapter {
		/**
		 * Replaced as a whole by reloadData and never changed in place.
		 */
		List<Item> mDataList = new ArrayList<Item>();
		private final TradeActivity mActivity;
		private final LayoutInflater mInflater;
		
		public ListAdapter(TradeActivity activity) {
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
	    	// The item id is the order id, so an id stays with its order even when reloads change
	    	// positions.
	    	return mDataList.get(position).mPendingOrder.mOrderId;
	    }

	    public PendingOrder getItemAt(int position) {
	    	return mDataList.get(position).mPendingOrder;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	AppSession app = AppSession.getInstance();

	    	ViewHolder holder;
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.row_pending_order, null);
	            
	    		holder = new ViewHolder();
				holder.mProductName = (TextView) convertView.findViewById(R.id.productName);
				holder.mPrice = (TextView) convertView.findViewById(R.id.priceLabel);
				holder.mOrderType = (TextView) convertView.findViewById(R.id.orderTypeLabel);
				holder.mType = (TextView) convertView.findViewById(R.id.type);
				holder.mOrderPrice = (TextView) convertView.findViewById(R.id.orderPriceLabel);
				holder.mOrderNumber = (TextView) convertView.findViewById(R.id.orderNumberLabel);
				holder.mOrderId = (TextView) convertView.findViewById(R.id.orderId);
				holder.mTime = (TextView) convertView.findViewById(R.id.timeLabel);
				holder.mLossProfitLabel = (TextView) convertView.findViewById(R.id.lossProfitLabel);

				// The market-only part is hidden only at inflation, so recycled rows keep that
				// choice; the mode is assumed not to change while the list is alive.
				if (AppSession.getInstance().isMarketMode() == false) {
					convertView.findViewById(R.id.marketPart).setVisibility(View.GONE);
				}

	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	
	    	Resources res = mActivity.getResources();
	    	Item item = mDataList.get(position);
	    	
			Merp merp = app.getMerp(item.mPendingOrder.mProductCode);
			if (merp != null) {
				holder.mProductName.setText(merp.productName);
			} else {
				holder.mProductName.setText("");
			}
			
			MerpOrder order = app.getOrder(item.mPendingOrder.mProductCode);
			if (order != null) {
				if (app.isMarketMode()) {
					// In market mode, buy orders show the market sell price and sell orders show
					// the market buy price.
					if (item.mPendingOrder.mIsBuy) {
						holder.mPrice.setText(app.formatCurrency(item.mPendingOrder.mProductCode, order.sellPriceMarket));
					} else {
						holder.mPrice.setText(app.formatCurrency(item.mPendingOrder.mProductCode, order.buyPriceMarket));
					}
					
				} else {
					holder.mPrice.setText(app.formatCurrency(item.mPendingOrder.mProductCode, order.lastPrice));
				}
				
				// The price colour follows the trend sign: positive is red, negative is green, and
				// zero is white.
				if (order.priceIncDecTrending > 0) {
					holder.mPrice.setTextColor(res.getColor(R.color.nm_red));    		
				} else if (order.priceIncDecTrending < 0) {
					holder.mPrice.setTextColor(res.getColor(R.color.nm_green));
				} else {
					holder.mPrice.setTextColor(res.getColor(R.color.nm_white));
				}
			} else {
				// Without a cached quote for the product, the price cell is left blank.
				holder.mPrice.setText("");
			}
			
			holder.mOrderId.setText(String.format("%d", item.mPendingOrder.mOrderId));
			holder.mOrderPrice.setText(app.formatCurrency(item.mPendingOrder.mProductCode, item.mPendingOrder.mPrice));
			holder.mOrderNumber.setText(app.formatQuantity(item.mPendingOrder.mProductCode, item.mPendingOrder.mNumber));
			holder.mTime.setText(item.mPendingOrder.mTime);
			
			String orderTypeText;
			
			// Side and mode together pick one of four order-type labels.
			if (item.mPendingOrder.mIsBuy) {
				if (app.isMarketMode()) {
					orderTypeText = mActivity.getText(R.string.order_buy_m).toString();
				} else {
					orderTypeText = mActivity.getText(R.string.order_buy).toString();					
				}
			} else {
				if (app.isMarketMode()) {
					orderTypeText = mActivity.getText(R.string.order_sell_m).toString();
				} else {
					orderTypeText = mActivity.getText(R.string.order_sell).toString();					
				}
			}
			
			holder.mOrderType.setText(orderTypeText);
			
			if (item.mPendingOrder.mIsOpen) {
				holder.mType.setText(mActivity.getText(R.string.open_position).toString());
			} else {
				holder.mType.setText(mActivity.getText(R.string.close_position).toString());
			}
			
			// market mode only
			if (app.isMarketMode()) {
				// Shown as "stop-loss/stop-profit", each value formatted in the product's
				// currency.
				holder.mLossProfitLabel.setText(String.format("%s/%s",
						app.formatCurrency(item.mPendingOrder.mProductCode, item.mPendingOrder.mStopLossPrice),
						app.formatCurrency(item.mPendingOrder.mProductCode, item.mPendingOrder.mStopProfitPrice)));
			}

	    	return convertView;
	    }
	     
	    public void reloadData() {
	    	// A new list is built and then swapped in, so the adapter never exposes a list that is
	    	// only partly filled.
	    	List<Item> dataList = new ArrayList<Item>();

	    	List<PendingOrder> pendingOrderList = AppSession.getInstance().getPendingOrderList();
			
			for (PendingOrder e : pendingOrderList) {
				Item item = new Item();
				item.mPendingOrder = e;
				
				dataList.add(item);
			}
			
			mDataList = dataList;
			notifyDataSetChanged();
	    }
	     
	    private static class Item {
	    	/**
	    	 * The pending order shown by this row.
	    	 */
	    	PendingOrder mPendingOrder;
	    }

	    private static class ViewHolder {
		    TextView mProductName;
			TextView mPrice;
			TextView mLossProfitLabel;
			TextView mOrderType;
			TextView mType;
			TextView mOrderPrice;
			TextView mOrderNumber;
			TextView mOrderId;
			TextView mTime;
	    }
	}
}
