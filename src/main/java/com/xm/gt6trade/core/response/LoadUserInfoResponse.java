/*
 * Builds a user snapshot from one JSON reply: the balance, pending orders from "orderlist" and
 * positions from "positionlist". The static parse creates an instance and fills it through
 * parseImpl, and the getters then return the stored objects. Which optional fields are read
 * depends on the market mode and trade server type taken from the AppSession singleton at parse
 * time.
 */
package com.xm.gt6trade.core.response;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.PendingOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.gt6trade.pojo.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadUserInfoResponse {

	private final UserInfo mUserInfo = new UserInfo();
	private List<PendingOrder> mPendingOrderList;
	private List<Position> mPositionList;

	public static LoadUserInfoResponse parse(JSONObject obj) throws JSONException {
		LoadUserInfoResponse ret = new LoadUserInfoResponse();
		ret.parseImpl(obj);
		return ret;
	}
	
	private void parseImpl(JSONObject obj) throws JSONException {
		// 挂单
		List<PendingOrder> poList = new ArrayList<PendingOrder>();
		boolean isMarketMode = AppSession.getInstance().isMarketMode();
        // The server type is read once here and applies to every position in the reply.
        int tradeServerType = AppSession.getInstance().getTradeServerType();
        // The balance comes from the top-level "price" key; a missing key throws JSONException and
        // the whole parse fails.
        mUserInfo.balance = obj.getDouble("price");
		JSONArray json_orderList = obj.getJSONArray("orderlist");
		for (int i = 0; i < json_orderList.length(); ++i) {
			JSONObject order = json_orderList.getJSONObject(i);
			PendingOrder po = new PendingOrder();
			po.mOrderId = order.getInt("id");
			po.mProductCode = order.getString("mmcode");
			po.mIsBuy = order.getInt("isbuy") == 1;
			po.mTime = order.getString("time");
			po.mNumber = order.getDouble("number");
			// An "adverse" value of 0 marks an opening order; any other value gives false.
			po.mIsOpen = order.getInt("adverse") == 0;
			po.mPrice = order.getDouble("price");
			// 市价模式下挂单带止损止盈
			if (isMarketMode) {
				// Outside market mode the stop prices keep their PendingOrder default of 0.
				po.mStopLossPrice = order.getDouble("loss");
				po.mStopProfitPrice = order.getDouble("profit");
			}
			poList.add(po);
		}
		//持仓
		isMarketMode = AppSession.getInstance().isMarketMode();
	    List<Position> pList = new ArrayList<Position>();
		JSONArray json_posList = obj.getJSONArray("positionlist");
		for (int i = 0; i < json_posList.length(); ++i) {
			JSONObject pos = json_posList.getJSONObject(i);
			Position p = new Position();
			p.mId = pos.getInt("id");
			p.mProductCode = pos.getString("mmcode");
			p.mIsBuy = pos.getInt("Isbuy") == 1;
			p.mPrice = pos.getDouble("price");
			p.mStopLossPrice = pos.getDouble("loss");
			p.mNumber = pos.getDouble("number");
			// 市价模式或交易服务器类型82时带止盈、时间和利息
			if (isMarketMode||tradeServerType == 82) {
				p.mStopProfitPrice = pos.getDouble("profit");
				p.mTime = pos.getString("time");
				p.mAcrual = pos.getDouble("accrual");
			}
			// optDouble without a default yields NaN when "firstprice" is absent instead of
			// throwing.
			p.mFirstPrice = pos.optDouble("firstprice");
			pList.add(p);
		}
		// The lists are stored only after both loops finish, so a JSONException in either loop
		// leaves no partially built list behind.
		mPendingOrderList = poList;
		mPositionList = pList;
	}

	public List<PendingOrder> getPendingOrderList() {
		return mPendingOrderList;
	}
	
	public List<Position> getPositionList() {
		return mPositionList;
	}
	
	public UserInfo getUserInfo() {
		return mUserInfo;
	}
}
