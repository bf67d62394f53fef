/*
 * Registers itself with DrvMessages while it exists, so new messages can call update on it. update
 * swaps in a new list of chains and tells the adapter, which reads the list field on each call.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.MessagePreferencesAct;

/**
 * The driver's conversations (DrvMessages.getMessageChains): opponent and count, a new mark, the
 * last text and its time. A tap opens the conversation.
 */
public class MessageChainsAct extends CommonAct {

	private ArrayList<DrvMessages.MessageChain> list = new ArrayList<DrvMessages.MessageChain>();
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_chains);

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a position past the current list.
				if (position < list.size()) {
					DrvMessages.showPersonalMessages(list.get(position).opponent);
				}
			}
		});

		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessagePreferencesAct.show(MessageChainsAct.this);
			}
		});

		// Unregistered in onDestroy, so DrvMessages does not keep a closed screen.
		DrvMessages.setMessageChainsActivity(this);
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Messages may have been deleted in the settings meanwhile.
		update();
	}

	@Override
	protected void onDestroy() {
		DrvMessages.setMessageChainsActivity(null);
		super.onDestroy();
	}

	public void update() {
		// The adapter reads this field, so notifying it is enough to show the new list.
		list = DrvMessages.getMessageChains();
		listAdapter.notifyDataSetChanged();
		// The no-data text shows only for an empty list.
		setViewVisibility(R.id.noDataText, list.isEmpty());
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; the position stands in.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused, so every field below is set again each time.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.message_chain_row, parent, false);
			}
			DrvMessages.MessageChain chain = list.get(position);
			((TextView) row.findViewById(R.id.opponentText)).setText(chain.toString());
			((TextView) row.findViewById(R.id.lastText)).setText(chain.lastText);
			((TextView) row.findViewById(R.id.timeText)).setText(chain.lastTimeStr);
			// GONE hides the mark without leaving its space.
			row.findViewById(R.id.newText).setVisibility(chain.hasNew ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}
