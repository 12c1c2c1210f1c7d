/*
 * Displays one board message, filling the title, time and body views from the string extras that
 * BoardActivity puts into the launching intent.
 */
package com.xm.gt6trade;

import android.os.Bundle;
import android.widget.TextView;

public class BoardDetailActivity extends NavChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);
        TextView messageTitle = (TextView) findViewById(R.id.messageTitle);
        TextView messageTime = (TextView) findViewById(R.id.messageTime);
        TextView messageBody = (TextView) findViewById(R.id.messageBody);
        // A missing extra yields null, which leaves that view blank.
        messageTitle.setText(getIntent().getStringExtra("com.xm.gt6trade.messageTitle"));
        messageTime.setText(getIntent().getStringExtra("com.xm.gt6trade.messageTime"));
        messageBody.setText(getIntent().getStringExtra("com.xm.gt6trade.messageBody"));
    }
}
