/*
 * Screen for changing the stop-loss and stop-profit prices of one open position, using the same
 * lookup, broadcast and wait-dialog pattern as the close screen. The position id from the intent
 * selects the position and its product. Both inputs are prefilled with the current values,
 * formatted for the product and limited to its price precision. Modify validates both prices,
 * sends a change-price request, and waits for either the complete listener or a timeout before a
 * toast reports the outcome. While resumed, PUSH_ORDER broadcasts for this product refresh the
 * live buy and sell prices.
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

public class MarketModifyPriceActivity extends NavChildActivity implements AppSession.BroadcastReceiver {

    // INTENT数据
    private int mPositionId;
    // 产品信息
    private String mProductCode;
    // 界面组件
    private TextView mPriceBuy;
    private TextView mPriceSell;
    private EditText mInputStopLossPrice;
    private EditText mInputStopProfitPrice;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_market_modify_price);

        // The launching intent must carry com.xm.gt6trade.PositionId in its extras; a missing
        // position or product sends the user back before any view is set up.
        mPositionId = getIntent().getExtras().getInt("com.xm.gt6trade.PositionId");
        final Position pos = AppSession.getInstance().getPosition(mPositionId);
        if (pos == null) {
            goBack(); // 不应该
            return;
        }
        final Merp merp = AppSession.getInstance().getMerp(pos.mProductCode);
        if (merp == null) {
            goBack(); // 不应该
            return;
        }
        mProductCode = merp.productCode;

        final TextView productCode = (TextView) findViewById(R.id.productCode);
        final TextView productName = (TextView) findViewById(R.id.productName);
        final TextView dealType = (TextView) findViewById(R.id.dealType);
        mPriceBuy = (TextView) findViewById(R.id.priceBuy);
        mPriceSell = (TextView) findViewById(R.id.priceSell);
        mInputStopLossPrice = (EditText) findViewById(R.id.inputStopLossPrice);
        mInputStopProfitPrice = (EditText) findViewById(R.id.inputStopProfitPrice);
        final Button modifyButton = (Button) findViewById(R.id.modifyButton);

        productCode.setText(merp.productCode);
        productName.setText(merp.productName);
        // Shows order_buy_m or order_sell_m according to the position's direction.
        dealType.setText(
                getResources().getText(
                        pos.mIsBuy ? R.string.order_buy_m : R.string.order_sell_m));
        // Both inputs start with the position's current stop prices, formatted by AppSession for
        // this product.
        mInputStopLossPrice.setText(
                AppSession.getInstance().formatCurrency(merp.productCode, pos.mStopLossPrice));
        mInputStopProfitPrice.setText(
                AppSession.getInstance().formatCurrency(merp.productCode, pos.mStopProfitPrice));
        modifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionModify();
            }
        });

        // Unlike the close screen's quantity field, these inputs are limited by the product's own
        // price precision.
        ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputStopLossPrice);
        ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputStopProfitPrice);

        updatePrice();
    }

    private void actionModify() {
        // 检查止损止盈价
        double stopLossPrice = -1;
        try {
            stopLossPrice = Double.parseDouble(mInputStopLossPrice.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (stopLossPrice < 0) {
            mInputStopLossPrice.requestFocus();
            displayMessage(getResources().getText(R.string.cc_invalid_price));
        } else {
            double stopProfitPrice = -1;
            try {
                stopProfitPrice = Double.parseDouble(mInputStopProfitPrice.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            if (stopProfitPrice < 0) {
                mInputStopProfitPrice.requestFocus();
                displayMessage(getResources().getText(R.string.cc_invalid_price));
            } else {

                // 发送改价请求
                final String id = AppSession.getInstance().beginChangePrice(
                        mPositionId, stopLossPrice, stopProfitPrice);
                // Built on the grandparent activity and made non-cancelable, so only the timeout
                // or the listener closes it.
                final ProgressDialog dialog = new ProgressDialog(getParent().getParent());
                dialog.setMessage(getResources().getText(R.string.cc_please_wait));
                dialog.setCancelable(false);
                // After TRADE_TIMEOUT_MS this acts only if no result has closed the dialog yet; it
                // then ignores the id in AppSession and reports a timeout.
                mInputStopLossPrice.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            AppSession.getInstance().ignoreChangePrice(id);
                            onActionChangePriceFinished(true, false, 0);
                        }
                    }
                }, Constants.TRADE_TIMEOUT_MS);
                // The listener is registered before show(); it dismisses the dialog and passes the
                // send flag and result code on.
                AppSession.getInstance().listenChangePrice(
                        id, new AppSession.OnChangePriceCompleteListener() {
                            @Override
                            public void onChangePriceComplete(boolean sendOk, int result) {
                                dialog.dismiss();
                                onActionChangePriceFinished(false, sendOk, result);
                            }
                        });
                dialog.show();
            }
        }
    }

    void displayMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only codes 0, 2, 3 and 22 have cp_ strings; any other code returns null so the caller
     * formats cc_unknown_result_code with the number.
     */
    private CharSequence findMessage(int result) {
        int resId;
        switch (result) {
            case 0:
                resId = R.string.cp_0;
                break;
            case 2:
                resId = R.string.cp_2;
                break;
            case 3:
                resId = R.string.cp_3;
                break;
            case 22:
                resId = R.string.cp_22;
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
     * A timeout goes back and a send failure stays on this screen. Here result 0, not 1 as on the
     * close screen, is the only code that returns to the previous screen.
     */
    private void onActionChangePriceFinished(boolean timedout, boolean sendOk, int result) {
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
            if (result == 0) {
                goBack();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed; onPause unregisters before calling super.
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
        // Refreshes only for a Map whose messageType is PUSH_ORDER, compared ignoring case, and
        // whose last pushed order matches this product.
        if (msg instanceof Map && ((Map) msg).get("messageType").toString().equalsIgnoreCase("PUSH_ORDER")) {
            MerpOrder order = AppSession.getInstance().getLastOrder();
            if (order != null && order.productCode.equalsIgnoreCase(mProductCode)) {
                updatePrice();
            }
        }
    }

    /**
     * With no current order, both price fields are blanked; otherwise the trend sign picks the
     * colour: nm_red above zero, nm_green below zero, nm_white at zero.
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
}
