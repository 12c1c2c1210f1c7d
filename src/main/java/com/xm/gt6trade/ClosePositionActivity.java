/*
 * Lets the user close an open position, identified by the position id, product code and side
 * extras of the launching intent. onCreate looks up the position and the product in AppSession and
 * goes back when either is missing. It then shows the product name, the position size and live
 * quotes, which PUSH_ORDER broadcasts refresh while the screen is resumed. Confirming validates
 * the price and number, starts a close on the opposite side through the session and shows a modal
 * wait dialog. The session's completion callback and a TRADE_TIMEOUT_MS timer race to end that
 * dialog, and the result code becomes a toast; a timeout or result 1 leaves the screen.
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
import com.xm.gt6trade.widgets.Switcher;
import com.xm.util.ViewHelper;

import java.util.Map;

public class ClosePositionActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
    /**
     * Side of the position being closed; the close order is sent with the opposite side, and the
     * label and button show the opposite action.
     */
    boolean mIsBuy;
    /**
     * Used to find and close the position only when the trade server type is 'R'; other servers
     * match by product code and side.
     */
    private int mPositionId;
    private String mProductCode;

    private TextView mPriceLabel;
    private TextView mPriceBuy;
    private TextView mPriceSell;
    private Switcher mSyncSwitcher;
    private EditText mInputPrice;
    private EditText mInputNumber;
    private Button mConfirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_position);
        mPositionId = getIntent().getExtras().getInt("com.xm.gt6trade.PositionId");
        mProductCode = getIntent().getExtras().getString("com.xm.gt6trade.ProductCode");
        mIsBuy = getIntent().getExtras().getBoolean("com.xm.gt6trade.IsBuy");
        Position pos = null;

        if (AppSession.getInstance().getTradeServerType() == 'R') {
            pos = AppSession.getInstance().getPosition(mPositionId);
        } else {
            pos = AppSession.getInstance().getPositionByProductCode(mProductCode, mIsBuy);
        }

        // Without a matching position or product info there is nothing to close, so the screen
        // leaves before any view is set up.
        if (pos == null)

        {
            goBack();
            return;
        }

        Merp merp = AppSession.getInstance().getMerp(pos.mProductCode);
        if (merp == null) {
            goBack();
            return;
        }

        TextView productName = (TextView) findViewById(R.id.productName);
        mPriceLabel = (TextView) findViewById(R.id.priceLabel);
        mPriceBuy = (TextView) findViewById(R.id.priceBuy);
        mPriceSell = (TextView) findViewById(R.id.priceSell);
        mSyncSwitcher = (Switcher) findViewById(R.id.syncSwitcher);
        mInputPrice = (EditText) findViewById(R.id.inputPrice);
        mInputNumber = (EditText) findViewById(R.id.inputNumber);
        mConfirmButton = (Button) findViewById(R.id.confirmButton);

        productName.setText(merp.productName);
        int numberPrecision = AppSession.getInstance().getNumberPrecision();
        // Builds a format string from the session precision; with precision 2 it becomes "%.2f"
        // and a size of 1.5 shows as "1.50".
        String numberFormat = String.format("%%.%df", numberPrecision);
        mInputNumber.setText(String.format(numberFormat, pos.mNumber));

        mSyncSwitcher.setOnChangeListener(new Switcher.OnChangeListener() {

            @Override
            public void OnChange(View view) {
                // Turning sync on copies the current quote into the price field at once; turning
                // it off leaves the field for manual entry.
                if (mSyncSwitcher.isOn()) {
                    updatePrice();
                }
            }
        });
        // A buy position is closed by selling, so it shows the sell price label and the sell
        // action, and a sell position the reverse.
        mPriceLabel.setText(getResources().getText(
                mIsBuy ? R.string.row_sell_price : R.string.row_buy_price));
        mConfirmButton.setText(getResources().getText(mIsBuy ? R.string.action_sell
                : R.string.action_buy));

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClosePosition();
            }
        });

        ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputPrice);
        ViewHelper.addCurrencyFilter(numberPrecision, mInputNumber);
        // Fills the quotes and, if sync starts on, the price field before the first broadcast
        // arrives.
        updatePrice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSession.getInstance().registerBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        AppSession.getInstance().unregisterBroadcastReceiver(this);
        super.onPause();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onBroadcastMessage(AppSession session, Object msg) {
        if (msg instanceof Map) {
            Map m = (Map) msg;
            String messageType = m.get("messageType").toString();
            if (messageType.equalsIgnoreCase("PUSH_ORDER")) {
                MerpOrder order = AppSession.getInstance().getLastOrder();
                // Only pushes for this product refresh the screen; the code match ignores case.
                if (order != null && order.productCode.equalsIgnoreCase(mProductCode)) {
                    updatePrice();
                }
            }
        }
    }

    /**
     * Shows the first buy and sell quote of the session's order for this product, colouring both
     * by the sign of its trend value, and clears them when no order exists yet.
     */
    private void updatePrice() {
        MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
        if (order != null) {
            mPriceBuy.setText(AppSession.getInstance().formatCurrency(mProductCode, order.buyPrice[0]));
            mPriceSell.setText(AppSession.getInstance().formatCurrency(mProductCode, order.sellPrice[0]));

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

        // With sync on, the price field follows the quote, taking buyPrice[0] for a buy position
        // and sellPrice[0] otherwise; with no order the field keeps its text.
        if (mSyncSwitcher.isOn() && order != null) {
            mInputPrice
                    .setText(mIsBuy ? AppSession.getInstance().formatCurrencyForInput(mProductCode, order.buyPrice[0])
                            : AppSession.getInstance().formatCurrencyForInput(mProductCode, order.sellPrice[0]));
        }
    }

    void displayMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void actionClosePosition() {
        // Empty or non-numeric text leaves the value at 0, which the check below rejects, so a
        // parse failure ends in the invalid price message.
        double price = 0;
        try {
            price = Double.parseDouble(mInputPrice.getText().toString());
        } catch (NumberFormatException e2) {
        }

        if (price <= 0) {
            mInputPrice.requestFocus();
            displayMessage(getResources().getText(R.string.cc_invalid_price));
            return;
        }

        double number = 0;
        try {
            number = Double.parseDouble(mInputNumber.getText().toString());
        } catch (NumberFormatException e2) {
        }
        if (number <= 0) {
            mInputNumber.requestFocus();
            displayMessage(getResources().getText(R.string.cc_invalid_number));
            return;
        }

        // The returned id ties this request to the completion listener and to ignoreClosePosition
        // on timeout.
        String id;
        if (AppSession.getInstance().getTradeServerType() == 'R') {
            id = AppSession.getInstance().beginClosePosition(mProductCode, !mIsBuy, number, price,
                    mPositionId);
        } else {
            id = AppSession.getInstance()
                    .beginClosePosition(mProductCode, !mIsBuy, number, price);
        }

        final ProgressDialog dialog = new ProgressDialog(getParent().getParent());
        dialog.setMessage(getResources().getText(R.string.cc_please_wait));
        // Not cancelable, so the user waits until the reply or the timeout dismisses it.
        dialog.setCancelable(false);

        final String closeId = id;
        mInputNumber.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The dialog doubles as the finished flag: if the reply already dismissed it, the
                // timer does nothing; otherwise the request is dropped in the session and reported
                // as timed out.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    AppSession.getInstance().ignoreClosePosition(closeId);
                    onActionClosePositionFinished(true, false, 0);
                }
            }
        }, Constants.TRADE_TIMEOUT_MS);

        AppSession.getInstance().listenClosePosition(id, new AppSession.OnClosePositionCompleteListener() {
            @Override
            public void onClosePositionComplete(boolean sendOk, int result) {
                dialog.dismiss();
                onActionClosePositionFinished(false, sendOk, result);
            }
        });
        // Shown after the listener and timer are set up, and dismissed only by one of them.
        dialog.show();
    }

    /**
     * Maps a known result code to its string resource and returns null for any other code, so the
     * caller can show the raw number instead.
     */
    CharSequence findMessage(int result) {
        int id = -1;
        switch (result) {
        case 1:
            id = R.string.bs_1;
            break;

        case 2:
            id = R.string.bs_2;
            break;

        case 3:
            id = R.string.bs_3;
            break;

        case 4:
            id = R.string.bs_4;
            break;

        case 5:
            id = R.string.bs_5;
            break;

        case 20:
            id = R.string.bs_20;
            break;

        case 21:
            id = R.string.bs_21;
            break;

        case 22:
            id = R.string.bs_22;
            break;

        case 23:
            id = R.string.bs_23;
            break;

        case 25:
            id = R.string.bs_25;
            break;

        case 26:
            id = R.string.bs_26;
            break;

        case 27:
            id = R.string.bs_27;
            break;

        case 30:
            id = R.string.bs_30;
            break;

        case 31:
            id = R.string.bs_31;
            break;

        case 32:
            id = R.string.bs_32;
            break;

        case 51:
            id = R.string.bs_51;
            break;
        }
        if (id >= 0) {
            return getResources().getText(id);
        } else {
            return null;
        }
    }

    private void onActionClosePositionFinished(boolean timedout, boolean sendOk, int result) {
        // A timeout leaves the screen, while a send failure keeps it open so the user can try
        // again.
        if (timedout) {
            displayMessage(getResources().getText(R.string.cc_timedout));
            goBack();
        } else if (!sendOk) {
            displayMessage(getResources().getText(R.string.cc_send_failed));
        } else {
            CharSequence msg = findMessage(result);
            if (msg == null) {
                // For an unlisted code such as 99, the unknown result text is formatted with the
                // number itself.
                msg = String.format(getResources().getText(R.string.cc_unknown_result_code)
                        .toString(), result);
            }
            displayMessage(msg);

            // close position success
            if (result == 1) {
                goBack();
            }
        }
    }
}
