/*
 * Parses a login reply: when "rst" is "T" in any letter case, the comma-separated "reason" string
 * supplies user details and "merlist" supplies the tradable products; otherwise "reason" is kept
 * as the failure message. parse builds an instance through parseImpl, and callers check
 * succeeded() before using the user info or the product list and map. Products are held both in
 * reply order and keyed by product code.
 */
package com.xm.gt6trade.core.response;

import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
	private final UserInfo mUserInfo = new UserInfo();
	private boolean mSucceeded;
	private String mReason;
	List<Merp> mMerpList = new ArrayList<Merp>();
	/**
	 * The map is keyed by productCode; a repeated code keeps the later product in the map while
	 * the list holds both.
	 */
	Map<String, Merp> mMerpMap = new HashMap<String, Merp>();

	public static LoginResponse parse(JSONObject obj) throws JSONException {
		LoginResponse ret = new LoginResponse();
		ret.parseImpl(obj);
		return ret;
	}

	private void parseImpl(JSONObject obj) throws JSONException {
		String reason = obj.getString("reason");
		String status = obj.getString("rst");
		if (status.equalsIgnoreCase("T")) {
			String[] reasonArr = reason.split(",");
			// Fewer than four parts is not treated as a login failure but thrown as an unchecked
			// exception outside parse's JSONException signature.
			if (reasonArr.length < 4) {
				throw new RuntimeException("Invalid reason parts [" + reason + "]");
			}
			mUserInfo.name = reasonArr[0];
			mUserInfo.bankNo = reasonArr[1];
			mUserInfo.status = reasonArr[2];
			// Integer.valueOf throws NumberFormatException when this part is not an integer, for
			// example "abc".
			mUserInfo.delayTime = Integer.valueOf(reasonArr[3]);
			// Example: reason "n,b,s,5,3" gives gradeId 3, while "n,b,s,5" falls back to 1.
			if (reasonArr.length >= 5) {
				mUserInfo.gradeId = Integer.valueOf(reasonArr[4]);
			} else {
				mUserInfo.gradeId = 1;
			}
			mUserInfo.userId = obj.getInt("uid");
			
			JSONArray merpListJson = obj.getJSONArray("merlist");
			for (int i = 0; i < merpListJson.length(); ++i) {
				JSONObject merpJson = merpListJson.getJSONObject(i);
				Merp merp = new Merp();
				merp.productId = merpJson.getInt("mpid");
				merp.productName = merpJson.getString("mpname");
				merp.productCode = merpJson.getString("mpcode");
				merp.mpdiff = merpJson.getDouble("mpdiff");
				merp.mpxchange = merpJson.getDouble("mpxchange");
				merp.amount = merpJson.getDouble("mpamount");
				merp.ucglmcale = merpJson.getInt("ucglmcale");
				merp.ucglmargin = merpJson.getDouble("ucglmargin");
				merp.ucgldccalesell = merpJson.getInt("ucgldccalesell");
				merp.ucgldealcostsell = merpJson.getDouble("ucgldealcostsell");
				merp.ucgldccalebuy = merpJson.getInt("ucgldccalebuy");
				merp.ucgldealcostbuy = merpJson.getDouble("ucgldealcostbuy");
				// A missing span defaults to 20, a missing mpprecision to 2.
				merp.span = merpJson.optDouble("span", 20);
				// 处理小数精度
				merp.mpprecision = merpJson.optInt("mpprecision", 2);
				// 由价格步长得出价格精度
				double mppicstep = merpJson.optDouble("mppicstep", 0.01);
				// The step is compared exactly, so a step such as 0.001 or 0.05 reaches the last
				// branch and gets precision 2, as does the 0.01 default.
				if (mppicstep == 1.0) {
					merp.pricePrecision = 0;
				} else if (mppicstep == 0.1) {
					merp.pricePrecision = 1;
				} else if (mppicstep == 0.01) {
					merp.pricePrecision = 2;
				} else {
					merp.pricePrecision = 2;
				}

				mMerpList.add(merp);
				mMerpMap.put(merp.productCode, merp);
			}
			// Success is set only after every product is parsed; a bad product entry throws
			// instead.
			mSucceeded = true;
		} else {
			mSucceeded = false;
			mReason = reason;
		}
	}

	public boolean succeeded() {
		return mSucceeded;
	}

	/**
	 * Returns an empty string on success, so the reason is exposed only for failed logins.
	 */
	public String getFailReason() {
		if (mSucceeded) {
			return "";
		} else {
			return mReason;
		}
	}

	public List<Merp> getMerpList() {
		return mMerpList;
	}

	public Map<String, Merp> getMerpMap() {
		return mMerpMap;
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}
}
