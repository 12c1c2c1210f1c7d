/*
 * Shows the board message list held by AppSession and opens a detail screen for a tapped message.
 * The list is filled from the session on create and on every resume. It is also refilled whenever
 * a BOARD_MESSAGE_UPDATE broadcast arrives while the screen is resumed, since the receiver is
 * registered in onResume and removed in onPause. A tap copies the title, time and content into
 * intent extras and navigates to BoardDetailActivity through the navigation container. The
 * mJumping flag lets only the first tap through until the screen resumes again.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.BoardMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoardActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
    private ListView mMainList;
    private ListAdapter mAdapter;
    /**
     * Set by the first item tap and cleared in onResume, so quick repeated taps start only one
     * detail screen.
     */
    private boolean mJumping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        mAdapter = new ListAdapter(this);
        mMainList = (ListView) findViewById(R.id.mainList);
        mMainList.setAdapter(mAdapter);
        mMainList.setEmptyView(findViewById(R.id.emptyView));

        Button reloadButton = (Button) findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is not refreshed here; new data reaches the adapter only through
                // updateData, which the broadcast handler calls on BOARD_MESSAGE_UPDATE.
                AppSession.getInstance().reloadBoardMessages();
            }
        });

        mAdapter.updateData(AppSession.getInstance().getBoardMessageList());
        mMainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (!mJumping) {
                    mJumping = true;
                    onMainListItemClick(position);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSession.getInstance().registerBroadcastReceiver(this);
        // An update that came while paused was missed, so the list is filled again.
        mAdapter.updateData(AppSession.getInstance().getBoardMessageList());
        mJumping = false;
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
            // Expects every map broadcast to carry a messageType entry, because toString() is
            // called on it without a null check; other message types are ignored.
            String messageType = m.get("messageType").toString();
            if (messageType.equalsIgnoreCase("BOARD_MESSAGE_UPDATE")) {
                mAdapter.updateData(AppSession.getInstance().getBoardMessageList());
            }
        }
    }

    private void onMainListItemClick(int pos) {
        BoardMessage msg = mAdapter.getItemAt(pos);
        Intent intent = new Intent(this, BoardDetailActivity.class);
        // These extra keys must match the ones BoardDetailActivity reads, or the detail screen
        // shows blank text.
        intent.putExtra("com.xm.gt6trade.messageTitle", msg.mTitle);
        intent.putExtra("com.xm.gt6trade.messageTime", msg.mTime);
        intent.putExtra("com.xm.gt6trade.messageBody", msg.mContent);
        // Navigation goes through getNav() so the detail screen is handled by the hosting
        // navigation container.
        getNav().navigateTo(intent);
    }

    /**
     * Adapts the session's message list for the ListView; each message is wrapped in an Item and
     * rows reuse recycled views through a ViewHolder tag.
     */
    private static class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        BoardActivity mActivity;
        private List<Item> mItemList = new ArrayList<Item>();

        public ListAdapter(BoardActivity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id stays tied to a slot rather than to a message
            // across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when no recycled view is offered; its TextViews are
            // looked up once and kept in the tag for later reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_board_message, null);
                holder = new ViewHolder();
                holder.messageTitle = (TextView) convertView.findViewById(R.id.messageTitle);
                holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Item item = mItemList.get(position);
            holder.messageTitle.setText(item.message.mTitle);
            holder.messageTime.setText(item.message.mTime);
            return convertView;
        }

        /**
         * Builds a fresh list and swaps the reference before notifying, so the shown list is
         * replaced in one step; an empty input gives zero rows and the empty view shows.
         */
        public void updateData(List<BoardMessage> messages) {
            List<Item> itemList = new ArrayList<Item>();
            for (BoardMessage e : messages) {
                Item item = new Item();
                item.message = e;
                itemList.add(item);
            }
            mItemList = itemList;
            notifyDataSetChanged();
        }

        public BoardMessage getItemAt(int position) {
            return mItemList.get(position).message;
        }

        private static class Item {
            BoardMessage message;
        }

        private static class ViewHolder {
            TextView messageTitle;
            TextView messageTime;
        }
    }
}
