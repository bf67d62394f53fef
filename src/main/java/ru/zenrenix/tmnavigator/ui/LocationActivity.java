/*
 * Shows the point names passed in by the caller as a list, returns the tapped name as the activity
 * result, then closes.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.zenrenix.tmnavigator.misc.NavConsts;
import ru.zenrenix.www.Preferences;

public class LocationActivity extends ListActivity {
	private ArrayList<String> mGeoNamesList;
	
    @Override
    public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	        
	    // Keeps the screen on while the picker is open if the user preference asks for it.
	    if (Preferences.getNoScreenTimeout()) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	    
	    mGeoNamesList = new ArrayList<String>();
	    
	    // The names come from the starting intent's EXTRA_GEONAMES extra; this list backs both the
	    // adapter and the click lookup.
	    mGeoNamesList =  getIntent().getStringArrayListExtra(NavConsts.EXTRA_GEONAMES);
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_list_item_1, mGeoNamesList);
	    
	    setListAdapter(adapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	Intent intent = new Intent();
    	// The position indexes the same list the adapter shows, so it maps straight to the tapped
    	// name.
    	intent.putExtra(NavConsts.EXTRA_GEONAMES, mGeoNamesList.get(position));
    	setResult(RESULT_OK, intent);
    	finish();
    }    
}
