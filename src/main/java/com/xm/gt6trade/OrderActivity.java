/*
 * Shows the user's open positions as an expandable list under a summary of balance, net value,
 * used margin, free margin and risk ratio, all read from the AppSession singleton. While resumed,
 * the activity listens to session broadcasts and rebuilds both the list and the summary on
 * PUSH_ALL or LOAD_USER_INFO messages. Tapping a row makes the adapter animate that row's action
 * menu open and close any other open row. The menu buttons call back into the activity, which
 * collapses the row and opens a close, price-change or delivery screen for the position through
 * getNav(). The adapter defers list reloads until a running animation ends, so the row indices the
 * animation captured stay valid.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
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
import com.xm.gt6trade.core.Calc;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.util.SimpleAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderActivity extends NavChildActivity implements AppSession.BroadcastReceiver
{
	/**
	 * Owns the row data and the expand and collapse state, and is rebuilt from the session on each
	 * refresh.
	 */
	private ListAdapter mAdapter;

	/**
	 * Summary labels that updateFields fills in from session totals.
	 */
	private TextView mBalanceField;
	private TextView mNetValueField;
	private TextView mUsedMarginField;
	private TextView mFreeMarginField;
	private TextView mRiskRatioField;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order);

		mAdapter = new ListAdapter(this);

		ListView mainList = (ListView) findViewById(R.id.mainList);

		mBalanceField = (TextView) findViewById(R.id.balanceField);
		mNetValueField = (TextView) findViewById(R.id.netValueField);
		mUsedMarginField = (TextView) findViewById(R.id.usedMarginField);
		mFreeMarginField = (TextView) findViewById(R.id.freeMarginField);
		mRiskRatioField = (TextView) findViewById(R.id.riskRatioField);

		// A row tap only toggles that row's menu; the trading actions are on the menu's buttons.
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAdapter.toggle(position);
			}
		});
		mainList.setAdapter(mAdapter);
		mainList.setEmptyView(findViewById(R.id.emptyView));

		// Asks the session to refresh user info; the screen itself refreshes when the matching
		// broadcast arrives.
		Button reloadButton = (Button) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppSession.getInstance().reloadUserInfo();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registration comes before reloadUserInfo, so any broadcast the reload triggers while the
		// screen is registered reaches onBroadcastMessage.
		AppSession.getInstance().registerBroadcastReceiver(this);

		AppSession.getInstance().reloadUserInfo();

		// Shows the session's current data at once instead of waiting for the next broadcast.
		mAdapter.reloadData();

		updateFields();
	}

	@Override
	protected void onPause()
	{
		// Pairs with the registration in onResume, so a paused screen gets no broadcasts.
		AppSession.getInstance().unregisterBroadcastReceiver(this);

		super.onPause();
	}

	@Override
	public void onBroadcastMessage(AppSession session, Object msg)
	{
		// Messages that are not Maps are ignored, and the two message types are matched without
		// regard to case.
		if (msg instanceof Map)
		{
			Map arg = (Map) msg;
			String messageType = arg.get("messageType").toString();
			if (messageType.equalsIgnoreCase("PUSH_ALL") || messageType.equalsIgnoreCase("LOAD_USER_INFO"))
			{
				mAdapter.reloadData();
				updateFields();
			}
		}
	}

	/**
	 * Derives the summary from session data: net value = balance + floating profit, used margin =
	 * position freeze + pending-order freeze, free margin = net value - used margin, risk ratio =
	 * net value as a percentage of used margin. For example, balance 1000, profit 50 and used
	 * margin 200 give net value 1050, free margin 850 and risk ratio 525.
	 */
	private void updateFields()
	{
		AppSession app = AppSession.getInstance();

		double profit = Calc.calcTotalProfit(app.getPositionList(), app.getOrderMap(), app.getMerpMap(), app.isMarketMode());
		double positionFreeze = app.calcTotalPositionFreeze();
		double entrustmentFreeze = Calc.calcTotalEntrustmentFreeze(app.getPendingOrderList(), app.getMerpMap());

		double balance = app.getUserInfo().balance;
		double netValue = balance + profit;
		double usedMargin = positionFreeze + entrustmentFreeze;
		double freeMargin = netValue - usedMargin;
		double riskRatio = 0;
		// The threshold guards against dividing by zero or by a near-zero margin; with no used
		// margin the ratio shows as 0.
		if (usedMargin > 0.0001)
			riskRatio = netValue * 100 / usedMargin;

		mBalanceField.setText(app.formatCurrency(null, balance));
		mNetValueField.setText(app.formatCurrency(null, netValue));
		mUsedMarginField.setText(app.formatCurrency(null, usedMargin));
		mFreeMarginField.setText(app.formatCurrency(null, freeMargin));
		mRiskRatioField.setText(app.formatCurrency(null, riskRatio) + "%");
	}

	/**
	 * Market-mode close action, reached from the row's close button; toggle runs first, so the
	 * menu on the expanded row animates shut.
	 */
	final void onActionMarketClosePosition(int position)
	{
		mAdapter.toggle(position);

		// grade 4: agent accounts may not trade
		if (AppSession.getInstance().getUserInfo().gradeId == 4)
		{
			displayMessage((getText(R.string.prompt_agent_forbidden)));
			return;
		}

		// Looks up the row after the grade check; the target screen gets only the position id.
		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, MarketClosePositionActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);
		getNav().navigateTo(intent);
	}

	/**
	 * Market-mode price-change action; it passes only the position id, like the market close
	 * action.
	 */
	final void onActionMarketModifyPrice(int position)
	{
		mAdapter.toggle(position);

		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, MarketModifyPriceActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);

		getNav().navigateTo(intent);
	}
	
	/**
	 * Market-mode delivery action, with the same grade check as closing.
	 */
	private void onActionMarketDelivery(int position)
	{
		mAdapter.toggle(position);

		if (AppSession.getInstance().getUserInfo().gradeId == 4)
		{
			displayMessage((getText(R.string.prompt_agent_forbidden)));
			return;
		}

		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, DeliveryActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);
		getNav().navigateTo(intent);
	}

	/**
	 * Match-mode close action; unlike the market variant, it also passes the product code and the
	 * buy or sell direction.
	 */
	final void onActionMatchClosePosition(int position)
	{
		mAdapter.toggle(position);

		if (AppSession.getInstance().getUserInfo().gradeId == 4)
		{
			displayMessage((getText(R.string.prompt_agent_forbidden)));
			return;
		}

		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, ClosePositionActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);
		intent.putExtra("com.xm.gt6trade.ProductCode", pos.mProductCode);
		intent.putExtra("com.xm.gt6trade.IsBuy", pos.mIsBuy);
		getNav().navigateTo(intent);
	}

	/**
	 * Match-mode price-change action, passing the same three extras as the match close action.
	 */
	final void onActionMatchModifyPrice(int position)
	{
		mAdapter.toggle(position);

		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, ModifyPriceActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);
		intent.putExtra("com.xm.gt6trade.ProductCode", pos.mProductCode);
		intent.putExtra("com.xm.gt6trade.IsBuy", pos.mIsBuy);
		getNav().navigateTo(intent);
	}
	
	/**
	 * Match-mode delivery action; it opens the same DeliveryActivity as market mode but adds the
	 * product code and direction.
	 */
	private void onActionMatchDelivery(int position)
	{
		mAdapter.toggle(position);

		if (AppSession.getInstance().getUserInfo().gradeId == 4)
		{
			displayMessage((getText(R.string.prompt_agent_forbidden)));
			return;
		}

		Position pos = mAdapter.getItemAt(position).mPosition;

		Intent intent = new Intent(this, DeliveryActivity.class);
		intent.putExtra("com.xm.gt6trade.PositionId", pos.mId);
		intent.putExtra("com.xm.gt6trade.ProductCode", pos.mProductCode);
		intent.putExtra("com.xm.gt6trade.IsBuy", pos.mIsBuy);
		getNav().navigateTo(intent);
	}

	void displayMessage(CharSequence message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Binds one row per open position and animates a menu part in and out below each row's fixed
	 * part.
	 */
	static class ListAdapter extends BaseAdapter
	{
		/**
		 * Caches row subviews; only the fields for the layout inflated in the current mode are
		 * filled, and the rest stay null.
		 */
		private static class ViewHolder
		{
			View mFixedPart;
			View mMenuPart;
			TextView mProductName;
			TextView mPrice;
			TextView mOrderTypeQualityValue;
			TextView mDealPriceLossValue;
			TextView mOrderConcludeValue;
			TextView mOrderGoodsValue;
			TextView mOrderTimeValue;

			TextView mProductCodeSNValue;
			TextView mOrderLossProfitValue;
			TextView mInterestValue;

			Button mButtonClosePosition;
			Button mButtonModifyPrice;

			TextView mProductCodeValue;
			TextView mDealStopLossValue;
			TextView mDealValue;

			Button mButtonDelivery;
		}

		static class Item
		{
			Position mPosition;

			/**
			 * Animation fraction for this row; 1 means the row is at rest, and lower values mean
			 * it is mid-transition.
			 */
			double mProgress;

			/**
			 * Resting state; during an animation it still holds the state the row is leaving until
			 * onFinished flips it.
			 */
			boolean mExpanded;
		}

		final OrderActivity mActivity;

		private final LayoutInflater mInflater;

		/**
		 * Index in mDataList of the expanded row, or -1 when no row is expanded.
		 */
		int mExpandedIndex = -1;

		private final SimpleAnimation mAni = new SimpleAnimation();

		/**
		 * Set when reloadData is called during an animation; onFinished then runs the reload.
		 */
		boolean mPendingReloadData = false;

		List<Item> mDataList = new ArrayList<Item>();

		public ListAdapter(OrderActivity activity)
		{
			mActivity = activity;
			mInflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount()
		{
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Uses the position id as the row id.
			return mDataList.get(position).mPosition.mId;
		}

		/**
		 * Does nothing while the view has no layout params yet.
		 */
		public static void modifyHeight(View view, int height)
		{
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp != null)
			{
				lp.height = height;
				view.setLayoutParams(lp);
			}

		}

		/**
		 * Only views whose layout params carry margins are changed.
		 */
		public static void modifyTopMargin(View view, int topMargin)
		{
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams)
			{
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.topMargin = topMargin;
				view.setLayoutParams(lp);
			}

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final AppSession app = AppSession.getInstance();


			boolean isMarketMode = app.isMarketMode();

			final ViewHolder holder;
			if (convertView == null)
			{
				// The row layout depends on the mode when the view is first inflated; recycled
				// views keep their holder through the tag.
				if (isMarketMode)
					convertView = mInflater.inflate(R.layout.row_market_position, null);
				else
					convertView = mInflater.inflate(R.layout.row_match_position, null);

				holder = new ViewHolder();

				holder.mProductName = (TextView) convertView.findViewById(R.id.productName);
				holder.mPrice = (TextView) convertView.findViewById(R.id.priceLabel);

				holder.mFixedPart = convertView.findViewById(R.id.fixedPart);
				holder.mMenuPart = convertView.findViewById(R.id.menuPart);

				holder.mOrderTypeQualityValue = (TextView) convertView.findViewById(R.id.orderTypeQualityValue);
				holder.mDealPriceLossValue = (TextView) convertView.findViewById(R.id.dealPriceLossValue);
				holder.mOrderConcludeValue = (TextView) convertView.findViewById(R.id.orderConcludeValue);
				holder.mOrderGoodsValue = (TextView) convertView.findViewById(R.id.orderGoodsValue);
				holder.mOrderTimeValue = (TextView) convertView.findViewById(R.id.orderTimeValue);

				if (isMarketMode)
				{
					holder.mProductCodeSNValue = (TextView) convertView.findViewById(R.id.productCodeSNValue);
					holder.mOrderLossProfitValue = (TextView) convertView.findViewById(R.id.orderLossProfitValue);
					holder.mInterestValue = (TextView) convertView.findViewById(R.id.interestValue);
				}
				else
				{
					holder.mProductCodeValue = (TextView) convertView.findViewById(R.id.productCodeValue);
					holder.mDealStopLossValue = (TextView) convertView.findViewById(R.id.dealStopLossValue);
					holder.mDealValue = (TextView) convertView.findViewById(R.id.dealValue);
				}

				holder.mButtonClosePosition = (Button) convertView.findViewById(R.id.buttonClosePosition);
				holder.mButtonModifyPrice = (Button) convertView.findViewById(R.id.buttonModifyPrice);
				holder.mButtonDelivery = (Button) convertView.findViewById(R.id.buttonDelivery);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final Resources res = mActivity.getResources();

			final Item item = mDataList.get(position);

			// Without a product record the name is blank, and profit and market value stay 0.
			Merp merp = app.getMerp(item.mPosition.mProductCode);

			if (merp != null)
			{
				holder.mProductName.setText(merp.productName);
			}

			else
			{
				holder.mProductName.setText("");
			}

			double profit = 0;
			double marketValue = 0;

			MerpOrder order = app.getOrder(item.mPosition.mProductCode);
			if (order != null)
			{
				if (isMarketMode)
				{
					
					// Buy positions show the market sell price, and sell positions show the market
					// buy price.
					if (item.mPosition.mIsBuy)
						holder.mPrice.setText(app.formatCurrency(item.mPosition.mProductCode, order.sellPriceMarket));
					else
						holder.mPrice.setText(app.formatCurrency(item.mPosition.mProductCode, order.buyPriceMarket));
				}
				else
				{
					holder.mPrice.setText(app.formatCurrency(item.mPosition.mProductCode, order.lastPrice));
				}

				// A rising trend is shown in red, a falling one in green, and no change in white.
				if (order.priceIncDecTrending > 0)
					holder.mPrice.setTextColor(res.getColor(R.color.nm_red));
				else if (order.priceIncDecTrending < 0)
					holder.mPrice.setTextColor(res.getColor(R.color.nm_green));
				else
					holder.mPrice.setTextColor(res.getColor(R.color.nm_white));

				if (merp != null)
				{
			
					profit = Calc.calcProfit(item.mPosition, order, merp, app.isMarketMode());
					
					
					marketValue = Calc.calcMarketValue(item.mPosition, order, merp, app.isMarketMode());
				}
			}
			else
			{
				holder.mPrice.setText("");
			}

			// Market rows show quantity through formatQuantity, while match rows cast the quantity
			// to int.
			if (isMarketMode)
			{
				holder.mOrderTypeQualityValue.setText(String.format("%s/%s", res.getText(item.mPosition.mIsBuy ? R.string.order_buy_m : R.string.order_sell_m).toString(), app.formatQuantity(item.mPosition.mProductCode,
						item.mPosition.mNumber)));
				holder.mInterestValue.setText(String.format("%s/%s", app.formatCurrency(item.mPosition.mProductCode, item.mPosition.mAcrual), app.formatCurrency(item.mPosition.mProductCode, marketValue)));
				holder.mProductCodeSNValue.setText(String.format("%s/%d", item.mPosition.mProductCode, item.mPosition.mId));
				holder.mOrderLossProfitValue.setText(String.format("%s/%s", app.formatCurrency(item.mPosition.mProductCode, item.mPosition.mStopLossPrice), app.formatCurrency(item.mPosition.mProductCode,
						item.mPosition.mStopProfitPrice)));
			}
			else
			{
				holder.mOrderTypeQualityValue.setText(String.format("%s/%d", res.getText(item.mPosition.mIsBuy ? R.string.order_buy : R.string.order_sell).toString(), (int) item.mPosition.mNumber));
				holder.mDealValue.setText(app.formatCurrency(item.mPosition.mProductCode, marketValue));
				holder.mProductCodeValue.setText(item.mPosition.mProductCode);
				holder.mDealStopLossValue.setText(app.formatCurrency(item.mPosition.mProductCode, item.mPosition.mStopLossPrice));
			}

			holder.mDealPriceLossValue.setText(String.format("%s", app.formatCurrency(item.mPosition.mProductCode, profit)));
			holder.mOrderConcludeValue.setText(String.format("%s", app.formatCurrency(item.mPosition.mProductCode, item.mPosition.mFirstPrice)));
			holder.mOrderGoodsValue.setText(String.format("%s", app.formatCurrency(item.mPosition.mProductCode, item.mPosition.mPrice)));
			holder.mOrderTimeValue.setText(item.mPosition.mTime);

			if (profit > 0)
				holder.mDealPriceLossValue.setTextColor(res.getColor(R.color.nm_red));
			else if (profit < 0)
				holder.mDealPriceLossValue.setTextColor(res.getColor(R.color.nm_green));
			else
				holder.mDealPriceLossValue.setTextColor(res.getColor(R.color.nm_white));

			// Listeners are set on every bind, because recycled views move between positions and
			// each closure captures this call's position.
			if (isMarketMode)
			{
				holder.mButtonClosePosition.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMarketClosePosition(position);
					}
				});
				holder.mButtonModifyPrice.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMarketModifyPrice(position);
					}
				});
				holder.mButtonDelivery.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMarketDelivery(position);
					}
				});
			}
			else
			{
				holder.mButtonClosePosition.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMatchClosePosition(position);
					}
				});
				holder.mButtonModifyPrice.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMatchModifyPrice(position);
					}
				});
				holder.mButtonDelivery.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.onActionMatchDelivery(position);
					}
				});
			}


			// Mid-animation layout moves the menu's top margin and the row height by hh = menu
			// height × progress. With fixed 100, menu 60 and progress 0.5, hh = 30.
			if (item.mProgress != 1.0)
			{
				// The row is collapsing: at progress 0 it is fully open (margin 100, height 160);
				// at 0.5 the margin is 70 and the height 130; at 1 it is fully shut.
				if (item.mExpanded)
				{

					holder.mMenuPart.setVisibility(View.VISIBLE);
					int hh = (int) (holder.mMenuPart.getHeight() * item.mProgress);
					modifyTopMargin(holder.mMenuPart, holder.mFixedPart.getHeight() - hh);
					modifyHeight(convertView, holder.mFixedPart.getHeight() + holder.mMenuPart.getHeight() - hh);
				}
				else
				{

					// The row is opening: the menu starts with its top at fixed - menu (40), so it
					// ends at the fixed part's bottom, and it slides down while the row grows. At
					// 0.5 the margin is 70 and the height 130.
					holder.mMenuPart.setVisibility(View.VISIBLE);
					int hh = (int) (holder.mMenuPart.getHeight() * item.mProgress);
					modifyTopMargin(holder.mMenuPart, holder.mFixedPart.getHeight() - holder.mMenuPart.getHeight() + hh);
					modifyHeight(convertView, holder.mFixedPart.getHeight() + hh);
				}
			}
			else
			{
				// Rows at rest either show the full menu below the fixed part or hide it and
				// shrink to the fixed part's height.
				if (item.mExpanded)
				{

					holder.mMenuPart.setVisibility(View.VISIBLE);
					modifyTopMargin(holder.mMenuPart, holder.mFixedPart.getHeight());
					modifyHeight(convertView, holder.mFixedPart.getHeight() + holder.mMenuPart.getHeight());
				}
				else
				{

					holder.mMenuPart.setVisibility(View.INVISIBLE);
					modifyTopMargin(holder.mMenuPart, holder.mFixedPart.getHeight() - holder.mMenuPart.getHeight());
					modifyHeight(convertView, holder.mFixedPart.getHeight());
				}
			}


			return convertView;
		}

		public void reloadData()
		{

			// Replacing the list mid-animation would make the indices the animation captured point
			// at other rows, or past the end of the list.
			if (mAni.isRunning())
			{
				mPendingReloadData = true;
				return;
			}

			List<Item> dataList = new ArrayList<Item>();

			List<Position> positionList = AppSession.getInstance().getPositionList();

			// Expansion and progress are carried over by position id, so a row keeps its state
			// when its index shifts.
			SparseArray<Item> oldItemsById = new SparseArray<Item>();
			for (Item e : mDataList)
			{
				oldItemsById.put(e.mPosition.mId, e);
			}

			// Recomputed against the new list. For example, an expanded row at index 3 moves to
			// index 2 if an earlier position closed.
			mExpandedIndex = -1;

			for (Position e : positionList)
			{

				// Positions with no remaining quantity get no row.
				if (e.mNumber <= 0)
					continue;

				Item dataEntry = new Item();
				dataEntry.mPosition = e;
				Item saveItem = oldItemsById.get(e.mId);
				if (saveItem == null)
				{
					// New rows start collapsed and at rest.
					dataEntry.mProgress = 1;
					dataEntry.mExpanded = false;
				}
				else
				{
					dataEntry.mProgress = saveItem.mProgress;
					dataEntry.mExpanded = saveItem.mExpanded;
					if (dataEntry.mExpanded)
						mExpandedIndex = dataList.size();
				}

				dataList.add(dataEntry);
			}

			mDataList = dataList;

			notifyDataSetChanged();
		}

		Item getItemAt(int position)
		{
			return mDataList.get(position);
		}

		/**
		 * Animates one row open or shut. Tapping the expanded row only collapses it; tapping
		 * another row collapses the current one and opens the new one together, both driven by the
		 * same percent.
		 */
		public void toggle(final int position)
		{
			// Taps during an animation are dropped rather than queued.
			if (mAni.isRunning())
				return;

			final int fromIndex = mExpandedIndex;
			final int toIndex = (position == mExpandedIndex) ? -1 : position;
			mAni.start(new SimpleAnimation.AnimationListener()
			{
				@Override
				public void onProgress(double percent)
				{
					// Both rows read the same percent; getView turns it into opposite motions
					// through each row's mExpanded.
					if (fromIndex >= 0)
					{
						Item item = getItemAt(fromIndex);
						item.mProgress = percent;
					}

					if (toIndex >= 0)
					{
						Item item = getItemAt(toIndex);
						item.mProgress = percent;
					}

					notifyDataSetChanged();
				}

				@Override
				public void onFinished()
				{
					// Final state is set here, so getView sees rows at rest with progress 1.
					if (fromIndex >= 0)
					{
						Item item = getItemAt(fromIndex);
						item.mExpanded = false;
						item.mProgress = 1;
					}

					if (toIndex >= 0)
					{
						Item item = getItemAt(toIndex);
						item.mExpanded = true;
						item.mProgress = 1;
					}

					mExpandedIndex = toIndex;

					notifyDataSetChanged();

					// Runs the reload deferred by reloadData now that the captured indices are no
					// longer used.
					if (mPendingReloadData)
					{
						mPendingReloadData = false;

						reloadData();
					}
				}
			});
		}
	}
}
