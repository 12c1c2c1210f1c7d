/*
 * Screen for closing one open position at market price. The position id comes from the intent, the
 * position and its product are looked up in AppSession, and the quantity field is prefilled with
 * the position's size. While resumed, the screen receives AppSession broadcasts and refreshes the
 * live buy and sell prices when a PUSH_ORDER message concerns this product. Confirming validates
 * the quantity, sends a close in the opposite direction at the current market price and shows a
 * non-cancelable wait dialog. That dialog is ended either by the close-complete listener or by a
 * timeout runnable, and the outcome is shown as a toast.
 */
package com.xm.gt6trade;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.util.ViewHelper;

import java.util.Map;

public class MarketClosePositionActivity extends NavChildActivity implements AppSession.BroadcastReceiver {

    // INTENT数据
    private int mPositionId;
    // 产品信息
    private String mProductCode;
    /**
     * Direction of the open position: the close request is sent with the opposite side, and the
     * button label shows the opposite action.
     */
    private boolean mIsBuy;
    // 界面组件
    private TextView mPriceBuy;
    private TextView mPriceSell;
    private EditText mInputNumber;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_market_close_position);

        // The launching intent must carry com.xm.gt6trade.PositionId in its extras.
        mPositionId = getIntent().getExtras().getInt("com.xm.gt6trade.PositionId");
        final Position pos = AppSession.getInstance().getPosition(mPositionId);
        if (pos == null) {
            // Returning right after goBack skips the rest of onCreate, so the views and
            // mProductCode are never set up.
            goBack(); // 不应该
            return;
        }
        final Merp merp = AppSession.getInstance().getMerp(pos.mProductCode);
        if (merp == null) {
            goBack(); // 不应该
            return;
        }
        mProductCode = merp.productCode;
        mIsBuy = pos.mIsBuy;

        final TextView productName = (TextView) findViewById(R.id.productName);
        mPriceBuy = (TextView) findViewById(R.id.priceBuy);
        mPriceSell = (TextView) findViewById(R.id.priceSell);
        mInputNumber = (EditText) findViewById(R.id.inputNumber);
        final Button confirmButton = (Button) findViewById(R.id.confirmButton);

        productName.setText(merp.productName);
        final int numberPrecision = AppSession.getInstance().getNumberPrecision();
        // Builds the quantity format from the precision: with precision 2, "%%.%df" becomes
        // "%.2f", and a size of 1.5 is shown as 1.50.
        final String numberFormat = String.format("%%.%df", numberPrecision);
        mInputNumber.setText(String.format(numberFormat, pos.mNumber));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionClosePosition();
            }
        });
        // A buy position shows the sell action and a sell position shows the buy action.
        confirmButton.setText(
                getResources().getText(mIsBuy ? R.string.action_sell : R.string.action_buy));
        // The quantity input is limited to the session's number precision, the same precision used
        // to prefill it.
        ViewHelper.addCurrencyFilter(numberPrecision, mInputNumber);
        updatePrice();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so price pushes don't
        // touch the screen while it is paused.
        AppSession.getInstance().registerBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        AppSession.getInstance().unregisterBroadcastReceiver(this);

        super.onPause();
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public void onBroadcastMessage(AppSession session, Object msg) {
        // A refresh happens only for a Map whose messageType is PUSH_ORDER, compared ignoring
        // case, and only when the last pushed order is for this product.
        if (msg instanceof Map && ((Map) msg).get("messageType").toString().equalsIgnoreCase("PUSH_ORDER")) {
            MerpOrder order = AppSession.getInstance().getLastOrder();
            if (order != null && order.productCode.equalsIgnoreCase(mProductCode)) {
                updatePrice();
            }
        }
    }

    /**
     * Prices come from the current order for the product. A trend above zero colours both prices
     * nm_red, below zero nm_green, and zero nm_white; with no order known, both fields are
     * blanked.
     */
    private void updatePrice() {
        // 更新买/卖价
        final MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
        if (order != null) {
            mPriceBuy.setText(AppSession.getInstance().formatCurrency(mProductCode, order.buyPriceMarket));
            mPriceSell.setText(AppSession.getInstance().formatCurrency(mProductCode, order.sellPriceMarket));
            int colorId;
            if (order.priceIncDecTrending > 0) {
                colorId = R.color.nm_red;
            } else if (order.priceIncDecTrending < 0) {
                colorId = R.color.nm_green;
            } else {
                colorId = R.color.nm_white;
            }
            int color = getResources().getColor(colorId);
            mPriceBuy.setTextColor(color);
            mPriceSell.setTextColor(color);
        } else {
            mPriceBuy.setText("");
            mPriceSell.setText("");
        }
    }

    void displayMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void actionClosePosition() {
        // 校验手数
        double number = 0;
        try {
            number = Double.parseDouble(mInputNumber.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (number <= 0) {
            mInputNumber.requestFocus();
            displayMessage(getResources().getText(R.string.cc_invalid_number));
            return;
        }

        // 发送交易请求
        final MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
        // With no current order for the product, nothing is sent and no message is shown.
        if (order != null) {
            double price;
            if (mIsBuy) {
                // 持仓是买入，平仓即为卖出
                price = order.buyPriceMarket;
            } else {
                // 持仓是卖出，平仓即为买入
                price = order.sellPriceMarket;
            }
            // The side sent is !mIsBuy. The returned id ties the timeout, the ignore call and the
            // listener to this one request.
            final String id = AppSession.getInstance()
                    .beginClosePosition(mProductCode, !mIsBuy, number, price, mPositionId);

            // 等待结果
            final ProgressDialog dialog = new ProgressDialog(getParent().getParent());
            dialog.setMessage(getResources().getText(R.string.cc_please_wait));
            // Because the dialog can't be cancelled, only the timeout runnable or the listener can
            // close it.
            dialog.setCancelable(false);
            // Posted on the input view's handler. After TRADE_TIMEOUT_MS it acts only if the
            // dialog is still showing, meaning no result has arrived yet; it then tells AppSession
            // to ignore the id and reports a timeout.
            mInputNumber.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        AppSession.getInstance().ignoreClosePosition(id);
                        onActionClosePositionFinished(true, false, 0);
                    }
                }
            }, Constants.TRADE_TIMEOUT_MS);
            // The listener is registered after the timeout is posted and before show(); it reports
            // with timedout false and passes on the send flag and result code.
            AppSession.getInstance().listenClosePosition(
                    id, new AppSession.OnClosePositionCompleteListener() {
                        @Override
                        public void onClosePositionComplete(boolean sendOk, int result) {
                            dialog.dismiss();
                            onActionClosePositionFinished(false, sendOk, result);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Maps a result code to its bs_ string when one is listed, for example 20 to bs_20. Any other
     * code yields null, so the caller can fall back to the generic text.
     */
    CharSequence findMessage(int result) {
        int resId;
        switch (result) {
            case 1:
                resId = R.string.bs_1;
                break;
            case 2:
                resId = R.string.bs_2;
                break;
            case 3:
                resId = R.string.bs_3;
                break;
            case 4:
                resId = R.string.bs_4;
                break;
            case 5:
                resId = R.string.bs_5;
                break;
            case 20:
                resId = R.string.bs_20;
                break;
            case 21:
                resId = R.string.bs_21;
                break;
            case 22:
                resId = R.string.bs_22;
                break;
            case 23:
                resId = R.string.bs_23;
                break;
            case 25:
                resId = R.string.bs_25;
                break;
            case 26:
                resId = R.string.bs_26;
                break;
            case 27:
                resId = R.string.bs_27;
                break;
            case 30:
                resId = R.string.bs_30;
                break;
            case 31:
                resId = R.string.bs_31;
                break;
            case 32:
                resId = R.string.bs_32;
                break;
            case 51:
                resId = R.string.bs_51;
                break;
            default:
                resId = 0;
                break;
        }

        if (resId != 0) {
            return getResources().getText(resId);
        } else {
            return null;
        }
    }

    /**
     * A timeout shows cc_timedout and goes back. A send failure stays on this screen so the user
     * can try again. Otherwise the code's message is shown, or cc_unknown_result_code formatted
     * with the number, such as 99, and only result 1 returns to the previous screen.
     */
    private void onActionClosePositionFinished(boolean timedout, boolean sendOk, int result) {
        if (timedout) {
            displayMessage(getResources().getText(R.string.cc_timedout));
            goBack();
        } else if (!sendOk) {
            displayMessage(getResources().getText(R.string.cc_send_failed));
        } else {
            CharSequence msg = findMessage(result);
            if (msg == null) {
                msg = String.format(
                        getResources().getText(R.string.cc_unknown_result_code).toString(), result);
            }
            displayMessage(msg);
            if (result == 1) {
                goBack();
            }
        }
    }
}
