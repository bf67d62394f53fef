/*
 * Keeps the rows of the current folder in list, and update rebuilds them on each folder change.
 * The adapter only reads list, and a tap either calls update again or returns the file. The
 * adapter must be set before the first update, which calls notifyDataSetChanged on it. The static
 * lastPath is shared by every instance in the process.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ru.zenrenix.www.R;

/**
 * Picks a file: walks the folders, starting where the last pick ended (else at the external
 * storage), and returns the chosen file's path as the result, in the extra "file" with RESULT_OK;
 * Back returns RESULT_CANCELED.
 */
public class BrowseFileAct extends CommonAct {

	/**
	 * Being static, it outlives this screen for the life of the process, and each update
	 * overwrites it.
	 */
	private static String lastPath;

	private class Elem
	{
		public String name;
		public boolean isDir;
		public String path;
	}

	private ArrayList<Elem> list = new ArrayList<Elem>();
	private ListAdapter listAdapter;
	private ListView listView;
	private String curPath;

	/** The result goes to the activity's onActivityResult. */
	public static void show(Activity activity) {
		activity.startActivityForResult(new Intent(activity, BrowseFileAct.class), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, so leaving by Back or any exit other than a file tap reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.browse_file);
		listView = (ListView) findViewById(R.id.list);

		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes list directly, including the ".." row at 0 when it is shown.
				Elem e = list.get(position);
				if (e.isDir) {
					update(e.path);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("file", e.path));
					finish();
				}
			}
		});

		// lastPath is kept only while it is still a directory. Otherwise the external storage is
		// used, and "/" if that is not a directory either.
		String start = lastPath;
		if (start == null || !new File(start).isDirectory())
			start = Environment.getExternalStorageDirectory().getPath();
		update(new File(start).isDirectory() ? start : "/");
	}

	/** Shows the folder: ".." first while there is a parent, then its folders, then its files. */
	private void update(String path) {
		File dir = new File(path);
		curPath = dir.getAbsolutePath();
		lastPath = curPath;
		list.clear();

		// At "/" the parent is null, so no ".." row is added.
		if (dir.getParentFile() != null) {
			Elem up = new Elem();
			up.name = "..";
			up.isDir = true;
			up.path = dir.getParentFile().getAbsolutePath();
			list.add(up);
		}

		// listFiles gives null when the folder can't be read; then only ".." is listed.
		File[] files = dir.listFiles();
		if (files != null) {
			// Folders come before files, and names compare ignoring case. For example, folder
			// "zeta" precedes file "Alpha.txt", and "alpha.txt" precedes "Beta.txt".
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : files) {
				Elem e = new Elem();
				e.isDir = f.isDirectory();
				// The "/" is added to the shown name only; path has none.
				e.name = e.isDir ? f.getName() + "/" : f.getName();
				e.path = f.getAbsolutePath();
				list.add(e);
			}
		}

		((TextView) findViewById(R.id.tv_caption)).setText(curPath);
		listAdapter.notifyDataSetChanged();
		// A new folder is shown from its top rather than at the old scroll position.
		listView.setSelection(0);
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
		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			// A recycled row is reused and only its text is replaced.
			if (row == null)
				row = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			((TextView) row.findViewById(android.R.id.text1)).setText(list.get(position).name);
			return row;
		}
	}
}
