package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.News;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.utils.Utils;

/**
 * The news headers (News.getNewsList) with their new marks. A tap shows the item: from the saved
 * body when it has one, otherwise the server is asked for it and News shows the reply.
 */
public class NewsListAct extends CommonAct {

	private ArrayList<News.NewsItem> list = new ArrayList<News.NewsItem>();
	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < list.size()) {
					News.NewsItem item = list.get(position);
					// An empty body means the item was never loaded. The server is asked for it,
					// and News shows the reply.
					if (item.body.length() > 0) {
						News.showNews(item);
					} else {
						Network.getInstance().sendNewsItemReq(item.id);
					}
					// Marked read on both paths at once, without waiting for the server's reply.
					News.setIsReaded(item.id);
				}
			}
		});

		// News keeps this screen from here until onDestroy.
		News.setNewsListActivity(this);
		update();
	}

	@Override
	protected void onDestroy() {
		News.setNewsListActivity(null);
		super.onDestroy();
	}

	public void update() {
		list = News.getNewsList();
		listAdapter.notifyDataSetChanged();
		// An empty news list shows noDataText.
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.news_list_row, parent, false);
			}
			News.NewsItem item = list.get(position);
			((TextView) row.findViewById(R.id.headText)).setText(item.header);
			// The list from the server has no times; an item gets them when it is read.
			((TextView) row.findViewById(R.id.timeText)).setText(item.changeTimeSec > 0 ? Utils.time2Text(item.changeTimeSec) : "");
			row.findViewById(R.id.newText).setVisibility(item.isNew ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}
