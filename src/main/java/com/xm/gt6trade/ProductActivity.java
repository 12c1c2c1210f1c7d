/*
 * Shows a list of tradable products built by joining the session's merp list with its order map by
 * product code, in one of two layouts chosen by the session's market mode. While the activity is
 * resumed it listens for session broadcasts and rebuilds prices on each PUSH_ALL message. Tapping
 * a row has the adapter animate an inline button menu open or shut, one row at a time. Each menu
 * button closes the menu, then opens a trade, chart, detail or price screen for that row's product
 * code.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.util.SimpleAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must stay registered with AppSession only between onResume and onPause, so that broadcasts never
 * reach a paused screen.
 */
public class ProductActivity extends NavChildActivity implements AppSession.BroadcastReceiver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		View headerMatch = findViewById(R.id.headerMatch);
		View headerMarket = findViewById(R.id.headerMarket);

		// Market mode shows the bid/ask header and hides the single-price header; match mode does
		// the reverse, matching the row layout the adapter picks.
		if (AppSession.getInstance().isMarketMode()) {
			headerMarket.setVisibility(View.VISIBLE);
			headerMatch.setVisibility(View.GONE);
		} else {
			headerMarket.setVisibility(View.GONE);
			headerMatch.setVisibility(View.VISIBLE);
		}

		mAdapter = new ListAdapter(this);

		ListView list = (ListView) findViewById(R.id.mainList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row tap only opens or closes its menu; navigation happens through the menu
				// buttons.
				mAdapter.toggle(position);
			}
		});

		list.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshing right after registering picks up any price changes broadcast while the screen
		// was paused.
		AppSession.getInstance().registerBroadcastReceiver(this);
		mAdapter.update();
	}

	@Override
	protected void onPause() {
		AppSession.getInstance().unregisterBroadcastReceiver(this);
		super.onPause();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBroadcastMessage(AppSession session, Object msg) {

		if (msg instanceof Map) {
			// Only a message whose messageType is PUSH_ALL, in any letter case, triggers a
			// refresh; other maps and non-map messages are ignored.
			if (((Map<String, Object>) msg).get("messageType").toString()
					.equalsIgnoreCase("PUSH_ALL")) {
				mAdapter.update();
			}
		}
	}

	private ListAdapter mAdapter;

	/**
	 * Toggling first collapses this row's open menu, though toggle does nothing while an animation
	 * is still running.
	 */
	final void onActionMarketTrade(int position) {
		mAdapter.toggle(position);

		// Users whose gradeId is 4 get the forbidden prompt and no trade screen; the match trade
		// action applies the same check.
		if (AppSession.getInstance().getUserInfo().gradeId == 4) {
			displayMessage(getText(R.string.prompt_agent_forbidden));
		} else {
			Intent intent = new Intent(this, MarketOpenPositionActivity.class);
			intent.putExtra("com.xm.gt6trade.ProductCode",
					mAdapter.getItemAt(position).mOrder.productCode);
			getNav().navigateTo(intent);
		}
	}

	final void onActionMarketChart(int position) {
		mAdapter.toggle(position);

		String productCode = mAdapter.getItemAt(position).mOrder.productCode;
		// Chart data for the product is restarted with "S1" before the chart screen opens, and
		// that screen is started directly rather than through the nav container.
		AppSession.getInstance().restartChartData(productCode, "S1");

		Intent intent = new Intent(this, NewChartActivity.class);
		intent.putExtra("com.xm.gt6trade.ProductCode", productCode);
		startActivity(intent);
	}

	final void onActionMatchTrade(int position) {
		mAdapter.toggle(position);

		if (AppSession.getInstance().getUserInfo().gradeId == 4) {
			displayMessage(getText(R.string.prompt_agent_forbidden));
		} else {
			Intent intent = new Intent(this, OpenPositionActivity.class);
			intent.putExtra("com.xm.gt6trade.ProductCode",
					mAdapter.getItemAt(position).mOrder.productCode);
			getNav().navigateTo(intent);
		}
	}

	final void onActionMatchChart(int position) {
		mAdapter.toggle(position);

		String productCode = mAdapter.getItemAt(position).mOrder.productCode;
		AppSession.getInstance().restartChartData(productCode, "S1");

		Intent intent = new Intent(this, NewChartActivity.class);
		intent.putExtra("com.xm.gt6trade.ProductCode", productCode);
		startActivity(intent);
	}

	final void onActionMatchDetail(int position) {
		mAdapter.toggle(position);

		Intent intent = new Intent(this, ProductDetailActivity.class);
		intent.putExtra("com.xm.gt6trade.ProductCode",
				mAdapter.getItemAt(position).mOrder.productCode);
		getNav().navigateTo(intent);
	}

	final void onActionMatchPrice(int position) {
		mAdapter.toggle(position);

		Intent intent = new Intent(this, PriceActivity.class);
		intent.putExtra("com.xm.gt6trade.ProductCode",
				mAdapter.getItemAt(position).mOrder.productCode);
		getNav().navigateTo(intent);
	}

	void displayMessage(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Holds one Item per product code, in the order codes first appeared, and tracks which single
	 * row, if any, has its menu expanded.
	 */
	static class ListAdapter extends BaseAdapter {

		/**
		 * Per-row state: mId is the list position when the item was created, mPercent is 1.0 at
		 * rest and the animation progress while the row opens or closes, and the two previous
		 * prices are what update compares against for direction.
		 */
		static class Item {
			long mId;
			MerpOrder mOrder;

			boolean mExpanded;
			double mPercent;
			double mPrevBuyPrice;
			double mPrevSellPrice;

			int flags;

			private Item() {}
		}
		
		/**
		 * Filled once when a row view is inflated; in match mode buyPriceUp and buyPriceDown hold
		 * the last-price arrows, and the sell arrows stay unset.
		 */
		static class ViewHolder {
			TextView productName;
			TextView productCode;
			TextView buyPrice;
			TextView sellPrice;
			TextView lastPrice;
			TextView cellLowPrice;
			TextView cellHighPrice;

			View menuPart;
			View menuButtonPart;
			View rowPart;
			View itemPart;

			View buyPriceUp;
			View buyPriceDown;
			View sellPriceUp;
			View sellPriceDown;

			Button buttonTrade;
			Button buttonChart;
			Button buttonDetail;
			Button buttonPrice;
		}
		
		// Price-change direction bits kept in Item.flags
		private static final int SELL_PRICE_INC = 0x01;
		private static final int SELL_PRICE_DEC = 0x02;
		private static final int SELL_PRICE_MASK = SELL_PRICE_INC | SELL_PRICE_DEC;
		private static final int BUY_PRICE_INC = 0x04;
		private static final int BUY_PRICE_DEC = 0x08;
		private static final int BUY_PRICE_MASK = BUY_PRICE_INC | BUY_PRICE_DEC;
		
		private static final int LAST_PRICE_INC = 0x10;
		private static final int LAST_PRICE_DEC = 0x20;
		private static final int LAST_PRICE_MASK = LAST_PRICE_INC | LAST_PRICE_DEC;

		public ListAdapter(ProductActivity activity) {
			mActivity = activity;
			mInflater = LayoutInflater.from(mActivity);

			// A 200 ms accelerating animation drives every open and close; toggle refuses new taps
			// until it ends.
			mAni.setDuration(200L);
			mAni.setInterpolator(new AccelerateInterpolator(2.0f));
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return getItemAt(position).mId;
		}

		/**
		 * Does nothing when the view has no layout params yet, so a detached view keeps its size.
		 */
		public static void modifyHeight(View view, int height) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp != null) {
				lp.height = height;
				view.setLayoutParams(lp);
			}
		}
		
		/**
		 * Only margin-capable layout params are changed; any other kind is left alone.
		 */
		public static void modifyTopMargin(View view, int topMargin) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lp).topMargin = topMargin;
				view.setLayoutParams(lp);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				
				// The mode-specific parts are hidden and looked up once, at inflation, so a
				// recycled view assumes market mode has not changed since it was created.
				convertView = mInflater.inflate(R.layout.product_row, null);

				holder = new ViewHolder();
				holder.productName = (TextView) convertView.findViewById(R.id.productName);
				holder.productCode = (TextView) convertView.findViewById(R.id.productCode);
				
				holder.menuPart = convertView.findViewById(R.id.menuPart);
				holder.rowPart = convertView.findViewById(R.id.rowPart);
				holder.itemPart = convertView.findViewById(R.id.itemPart);
				
				holder.cellLowPrice = (TextView) convertView.findViewById(R.id.cellLowPrice);
				holder.cellHighPrice = (TextView) convertView.findViewById(R.id.cellHighPrice);
				holder.sellPrice = (TextView) convertView.findViewById(R.id.sellPrice);
				holder.buyPrice = (TextView) convertView.findViewById(R.id.buyPrice);
				holder.lastPrice = (TextView) convertView.findViewById(R.id.lastPrice);
				
				convertView.setTag(holder);
				
				if (AppSession.getInstance().isMarketMode()) {
					convertView.findViewById(R.id.cellMatch).setVisibility(View.GONE);
					
					convertView.findViewById(R.id.menuMatchPart).setVisibility(View.GONE);
					holder.menuButtonPart = convertView.findViewById(R.id.menuMarketPart);
					
					holder.buyPriceUp = convertView.findViewById(R.id.buyPriceUp);
					holder.buyPriceDown = convertView.findViewById(R.id.buyPriceDown);
					holder.sellPriceUp = convertView.findViewById(R.id.sellPriceUp);
					holder.sellPriceDown = convertView.findViewById(R.id.sellPriceDown);
					
					holder.buttonTrade = (Button) convertView.findViewById(R.id.buttonMarketTrade);
					holder.buttonChart = (Button) convertView.findViewById(R.id.buttonMarketChart);
				} else {
					convertView.findViewById(R.id.cellMarket).setVisibility(View.GONE);
					
					convertView.findViewById(R.id.menuMarketPart).setVisibility(View.GONE);
					holder.menuButtonPart = convertView.findViewById(R.id.menuMatchPart);
					
					holder.buyPriceUp = convertView.findViewById(R.id.lastPriceUp);
					holder.buyPriceDown = convertView.findViewById(R.id.lastPriceDown);

					holder.buttonTrade = (Button) convertView.findViewById(R.id.buttonMatchTrade);
					holder.buttonChart = (Button) convertView.findViewById(R.id.buttonMatchChart);
					holder.buttonDetail = (Button) convertView.findViewById(R.id.buttonMatchDetail);
					holder.buttonPrice = (Button) convertView.findViewById(R.id.buttonMatchPrice);
				}
				
			} else {
				// Recycled view: reuse the holder stored by setTag at inflation.
				holder = (ViewHolder) convertView.getTag();
			}
			
			Item item = getItemAt(position);

			holder.productName.setText(item.mOrder.productName);
			holder.productCode.setText(item.mOrder.productCode);

			holder.cellLowPrice.setText(String.format("%s%s",
					mActivity.getText(R.string.fmt_low_price).toString(),
					AppSession.getInstance().formatCurrency(item.mOrder.productCode,item.mOrder.lowPrice)));
			holder.cellHighPrice.setText(String.format("%s%s",
					mActivity.getText(R.string.fmt_high_price).toString(),
					AppSession.getInstance().formatCurrency(item.mOrder.productCode,item.mOrder.highPrice)));
										
			Resources res = mActivity.getResources();
									
			if (AppSession.getInstance().isMarketMode()) {
				holder.sellPrice.setText(AppSession.getInstance().formatCurrency(
						item.mOrder.productCode, item.mOrder.sellPriceMarket));
				holder.buyPrice.setText(AppSession.getInstance().formatCurrency(
						item.mOrder.productCode, item.mOrder.buyPriceMarket));
				
				// Text colour and arrows follow the order's priceIncDecTrending sign: positive
				// shows red with the up arrow, negative green with the down arrow, zero white with
				// no arrow.
				int flags = item.flags & SELL_PRICE_MASK;

				if (item.mOrder.priceIncDecTrending > 0) {
					holder.sellPrice.setTextColor(res
							.getColor(R.color.nm_red));
					holder.sellPriceUp.setVisibility(View.VISIBLE);
					holder.sellPriceDown.setVisibility(View.INVISIBLE);
				} else if (item.mOrder.priceIncDecTrending < 0) {
					holder.sellPrice.setTextColor(res
							.getColor(R.color.nm_green));
					holder.sellPriceUp.setVisibility(View.INVISIBLE);
					holder.sellPriceDown.setVisibility(View.VISIBLE);
				} else {
					holder.sellPrice.setTextColor(res.getColor(R.color.nm_white));
					holder.sellPriceUp.setVisibility(View.INVISIBLE);
					holder.sellPriceDown.setVisibility(View.INVISIBLE);
				}

				flags = item.flags & BUY_PRICE_MASK;

				if (item.mOrder.priceIncDecTrending > 0) {
					holder.buyPrice.setTextColor(res.getColor(R.color.nm_red));
					holder.buyPriceUp.setVisibility(View.VISIBLE);
					holder.buyPriceDown.setVisibility(View.INVISIBLE);
				} else if (item.mOrder.priceIncDecTrending < 0) {
					holder.buyPrice.setTextColor(res.getColor(R.color.nm_green));
					holder.buyPriceUp.setVisibility(View.INVISIBLE);
					holder.buyPriceDown.setVisibility(View.VISIBLE);
				} else {
					holder.buyPrice.setTextColor(res.getColor(R.color.nm_white));
					holder.buyPriceUp.setVisibility(View.INVISIBLE);
					holder.buyPriceDown.setVisibility(View.INVISIBLE);
				}
				
				// Listeners are set again on every bind because a recycled view may now show a
				// different position, and each listener captures its own position.
				holder.buttonTrade.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMarketTrade(position);
					}
				});
				
				holder.buttonChart.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMarketChart(position);
					}
				});
				
			} else {
				holder.lastPrice.setText(AppSession.getInstance().formatCurrency(
						item.mOrder.productCode, item.mOrder.lastPrice));

				int flags = item.flags & LAST_PRICE_MASK;

				if (item.mOrder.priceIncDecTrending > 0) {
					holder.lastPrice.setTextColor(res.getColor(R.color.nm_red));
					holder.buyPriceUp.setVisibility(View.VISIBLE);
					holder.buyPriceDown.setVisibility(View.INVISIBLE);
				} else if (item.mOrder.priceIncDecTrending < 0) {
					holder.lastPrice.setTextColor(res.getColor(R.color.nm_green));
					holder.buyPriceUp.setVisibility(View.INVISIBLE);
					holder.buyPriceDown.setVisibility(View.VISIBLE);
				} else {
					holder.lastPrice.setTextColor(res.getColor(R.color.nm_white));
					holder.buyPriceUp.setVisibility(View.INVISIBLE);
					holder.buyPriceDown.setVisibility(View.INVISIBLE);
				}

				holder.buttonTrade.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMatchTrade(position);
					}
				});
				
				holder.buttonChart.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMatchChart(position);
					}
				});
				
				holder.buttonDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMatchDetail(position);
					}
				});				
				
				holder.buttonPrice.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onActionMatchPrice(position);
					}
				});
			}
			
			// Row height and menu offset come from itemPart's height. While animating, a row still
			// marked expanded is closing and shrinks from 2x toward 1x; a row not marked expanded
			// is opening and grows. With a height of 60 and percent 0.25, the closing row is 105
			// high with menu margin 45, the opening row 75 with margin 15.
			int totalHeight = holder.itemPart.getLayoutParams().height;
			if (item.mPercent != 1.0) {
				if (item.mExpanded) {
					modifyHeight(holder.rowPart, (int) (totalHeight * (2.0 - item.mPercent)));
					modifyTopMargin(holder.menuPart, (int) (totalHeight * (1.0 - item.mPercent)));
					
					// The menu buttons stay visible for the whole animation so they slide with the
					// row.
					holder.menuButtonPart.setVisibility(View.VISIBLE);
				} else {
					modifyHeight(holder.rowPart, (int) (totalHeight * (1.0 + item.mPercent)));
					modifyTopMargin(holder.menuPart, (int) (totalHeight * item.mPercent));

					holder.menuButtonPart.setVisibility(View.VISIBLE);
				}
			} else {
				if (item.mExpanded) {
					modifyHeight(holder.rowPart, totalHeight * 2);
					modifyTopMargin(holder.menuPart, totalHeight);
					
					holder.menuButtonPart.setVisibility(View.VISIBLE);
				} else {
					modifyHeight(holder.rowPart, totalHeight);
					modifyTopMargin(holder.menuPart, 0);		
					
					// Only a collapsed row at rest hides its buttons.
					holder.menuButtonPart.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}
		
		/**
		 * Merges the session's current orders into the list, skipping products that have no order.
		 * Items are added but never removed, so positions and mIndexByCode stay valid.
		 */
		public void update() {
			
			boolean isMarket = AppSession.getInstance().isMarketMode();			
			Map<String, MerpOrder> orderMap = AppSession.getInstance().getOrderMap();
		
			for (Merp merp : AppSession.getInstance().getMerpList()) {
				MerpOrder order = orderMap.get(merp.productCode);
				if (order != null) {
					
					Integer index = mIndexByCode.get(order.productCode);
					if (index == null) {
										
						Item item = new Item();
												
						// Equal to the new item's position, since the list only grows.
						item.mId = mList.size();
						item.mOrder  = order;
						item.mExpanded = false;
						item.mPercent  = 1.0;
						
						if (isMarket) {
							item.mPrevBuyPrice = order.buyPriceMarket;
							item.mPrevSellPrice = order.sellPriceMarket;							
						} else {
							// In match mode mPrevBuyPrice stores the last price, and
							// mPrevSellPrice is not used.
							item.mPrevBuyPrice = order.lastPrice;
						}
												
						int pos = mList.size();
						mList.add(item);	
						mIndexByCode.put(order.productCode, pos);
						
					} else {
						
						Item item = mList.get(index);
						
						if (isMarket) {
							int oldFlag = item.flags & SELL_PRICE_MASK;
							int newFlag = 0;
							double delta = order.sellPriceMarket - item.mPrevSellPrice;
							if (delta > 0) {
								newFlag = SELL_PRICE_INC;
							} else if (delta < 0) {
								newFlag = SELL_PRICE_DEC;
							}
							
							// A direction bit is replaced only when the price actually moved, so
							// an unchanged price keeps the last direction. For example, a sell
							// price going from 10.0 to 10.5 sets SELL_PRICE_INC, and a following
							// update that is still 10.5 leaves it set.
							if (newFlag != 0 && oldFlag != newFlag) {
								item.flags &= ~SELL_PRICE_MASK;
								item.flags |= newFlag;
							}
							
							// The buy side is tracked the same way in its own pair of bits,
							// independent of the sell side.
							oldFlag = item.flags & BUY_PRICE_MASK;
							newFlag = 0;
							delta = order.buyPriceMarket - item.mPrevBuyPrice;
							if (delta > 0) {
								newFlag = BUY_PRICE_INC;
							} else if (delta < 0) {
								newFlag = BUY_PRICE_DEC;
							}
							
							if (newFlag != 0 && oldFlag != newFlag) {
								item.flags &= ~BUY_PRICE_MASK;
								item.flags |= newFlag;
							}
							
							// The previous prices are always overwritten, so the next delta is
							// measured from this update.
							item.mPrevBuyPrice = order.buyPriceMarket;
							item.mPrevSellPrice = order.sellPriceMarket;
							
						} else {
							int oldFlag = item.flags & LAST_PRICE_MASK;
							int newFlag = 0;
							double delta = order.lastPrice - item.mPrevBuyPrice;
							if (delta > 0) {
								newFlag = LAST_PRICE_INC;
							} else if (delta < 0) {
								newFlag = LAST_PRICE_DEC;
							}
							
							if (newFlag != 0 && oldFlag != newFlag) {
								item.flags &= ~LAST_PRICE_MASK;
								item.flags |= newFlag;
							}
							item.mPrevBuyPrice = order.lastPrice;
						}
						
						// The row now points at the session's current order object for display.
						item.mOrder = order;
					}
				}
			}
			
			notifyDataSetChanged();
		}

		/**
		 * Tapping the expanded row collapses it (target -1); tapping any other row collapses the
		 * current one, if any, and expands the tapped one in the same animation.
		 */
		public void toggle(int position) {
			if (mAni.isRunning()) {
				return;
			}

			// The indices are captured before the animation starts, so the listener works on these
			// rows even though mExpandedIndex changes only when it finishes.
			final int fromIndex = mExpandedIndex;
			final int toIndex = (position == mExpandedIndex) ? -1 : position;

			mAni.start(new SimpleAnimation.AnimationListener() {

				@Override
				public void onProgress(double percent) {
					if (fromIndex >= 0) {
						Item item = getItemAt(fromIndex);
						// getView reads mExpanded to tell whether this row is opening or closing,
						// and mPercent for how far along it is.
						item.mPercent = percent;
					}

					if (toIndex >= 0) {
						Item item = getItemAt(toIndex);
						item.mPercent = percent;
					}

					notifyDataSetChanged();
				}

				@Override
				public void onFinished() {
					// Final state is set here: the old row is collapsed, the new row expanded, and
					// both go back to percent 1.0 so getView uses the at-rest layout.
					if (fromIndex >= 0) {
						Item item = getItemAt(fromIndex);
						item.mExpanded = false;
						item.mPercent = 1.0;
					}

					if (toIndex >= 0) {
						Item item = getItemAt(toIndex);
						item.mExpanded = true;
						item.mPercent = 1.0;
					}

					mExpandedIndex = toIndex;
					notifyDataSetChanged();
				}
			});
		}

		
		Item getItemAt(int position) {
			return mList.get(position);
		}

		private final List<Item> mList = new ArrayList<Item>();
		/**
		 * -1 means no row is expanded; changed only when a toggle animation finishes.
		 */
		int mExpandedIndex = -1;
		/**
		 * Maps a product code to its position in mList; update uses it to find existing rows.
		 */
		private final Map<String, Integer> mIndexByCode = new HashMap<String, Integer>();
		private final SimpleAnimation mAni = new SimpleAnimation();

		final ProductActivity mActivity;
		private final LayoutInflater mInflater;
	}
}
