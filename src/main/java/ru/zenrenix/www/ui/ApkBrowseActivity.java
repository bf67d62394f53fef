/*
 * Lists the .apk entries found directly in the download folder and, on a tap, hands the chosen
 * file to the system package installer. update fills the shared list from the folder and notifies
 * the adapter, which draws rows from that same list. If external storage is not mounted, or the
 * folder is missing or empty, update shows a toast and closes the screen. curPath never changes,
 * so subfolders are not browsed.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class ApkBrowseActivity extends CommonAct {

	/**
	 * One folder entry captured at listing time: its name, whether it is a directory, and the full
	 * path used for the install intent.
	 */
	private class Elem
    {
        public String name;
        public boolean isDir;
        public String path;
    }

    private ArrayList<Elem> list = new ArrayList<Elem>();
	private ListAdapter listAdapter;
	
	private Activity context;
	private ListView listView;

    /**
     * This is the PreferencesAct download constant, which ends with a slash.
     */
    private String curPath = ru.zenrenix.www.ui.preferences.PreferencesAct.GLOBAL_DOWNLOAD_PATH;

    private static final String APK_FILE_TYPE = ".apk";
	
	/**
	 * Returns false only when the system cannot resolve the activity; any other launch error
	 * propagates.
	 */
	public static boolean show(Context context) {
		boolean lbSuccess = true;

        try {
			context.startActivity(new Intent(context, ApkBrowseActivity.class));
		} catch (ActivityNotFoundException e) {
			lbSuccess = false;
		}

		return lbSuccess;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Nothing here sets a different result, so callers always receive RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.simple_list);
        listView = (ListView) findViewById(R.id.linearLayout);

		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());		
		update();
	}

	private void update() {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Core.showToastLong(getString(R.string.no_sdcard), Toast.LENGTH_SHORT);
			finish();
		} else {
			list.clear();
			File dir = new File(curPath);
			if (dir.exists() == false) {
                Core.showToastLong(getString(R.string.no_results) + curPath, Toast.LENGTH_SHORT);
				finish();
			} else {
				File[] listDirectory = dir.listFiles();

                // listFiles returns null when the path cannot be read as a directory, so that case
                // is handled the same way as an empty folder.
                if (listDirectory == null || listDirectory.length <= 0 ){
                    Core.showToastLong(getString(R.string.no_results) + curPath, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }

                for (File fElem : listDirectory) {
					Elem ee = new Elem();
					ee.name = fElem.getName();
					ee.isDir = fElem.isDirectory();
					ee.path = fElem.getPath();
                    // The filter checks only the name and is case-sensitive, so "App.APK" is
                    // skipped.
                    if (ee.name.endsWith(APK_FILE_TYPE))
					    list.add(ee);
				}

				listAdapter.notifyDataSetChanged();
				listView.setSelection(0);

				TextView tv = (TextView) findViewById(R.id.tv_caption);
				tv.setText(curPath);
			}
		}
	}

	private class ListOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			if (position < list.size()) {

                Elem e = list.get(position);

                Intent promtInstall = new Intent(Intent.ACTION_VIEW);

                // The Android package MIME type makes the system open its installer for this file.
                promtInstall.setDataAndType(Uri.fromFile(new File(e.path)), "application/vnd.android.package-archive");
                startActivity(promtInstall);

            }
		}
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ApkBrowseActivity.this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			// A new row is inflated only when the list view offers no recycled row to reuse.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.simple_list_1row, null);
			}

			TextView tv = (TextView) row.findViewById(R.id.text);
			

			if (!list.get(position).isDir) {
				tv.setText(list.get(position).name);
				tv.setEnabled(true);
			}
			return row;
		}
	}
}
