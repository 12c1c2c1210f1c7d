/*
 * Acts as the board tab's navigation container and opens the board message list as its first
 * screen.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.os.Bundle;

public class BoardTabActivity extends NavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_tab);
        navigateTo(new Intent(this, BoardActivity.class));
    }
}
