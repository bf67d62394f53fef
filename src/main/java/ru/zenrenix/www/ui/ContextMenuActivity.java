/*
 * Shows a dialog-styled menu whose header and rows come from the string list in the CM_ITEM_PARKS
 * extra, and reports the tapped row's text back under the same key. The first entry becomes the
 * header and the next two label fixed rows. A fourth entry, if there is one, fills a third row;
 * without it that row is removed from the layout.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.Param;

public class ContextMenuActivity extends CommonAct
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setContentView(R.layout.contextmenu_activity);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras, because getExtras() is dereferenced directly.
		ArrayList<String> extra = extras.getStringArrayList(Param.CM_ITEM_PARKS);
		if(extra != null && extra.size() != 0)
		{
			TextView header = (TextView) findViewById(R.id.cm_header);
			header.setText(extra.get(0));
			LinearLayout cm_item1 = (LinearLayout) findViewById(R.id.cm_item1);
			cm_item1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickButton(extra.get(1));
				}
			});
			TextView cm_text1 = (TextView) findViewById(R.id.cm_text1);
			cm_text1.setText(extra.get(1));
			LinearLayout cm_item2 = (LinearLayout) findViewById(R.id.cm_item2);
			cm_item2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickButton(extra.get(2));
				}
			});
			TextView cm_text2 = (TextView) findViewById(R.id.cm_text2);
			cm_text2.setText(extra.get(2));
			LinearLayout cm_item3 = (LinearLayout) findViewById(R.id.cm_item3);
			TextView cm_text3 = (TextView) findViewById(R.id.cm_text3);
			// A list of exactly three entries hides the third row; four or more show it, and any
			// entries after the fourth are ignored.
			if(extra.size() > 3)
			{
				cm_item3.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						clickButton(extra.get(3));
					}
				});
				cm_text3.setText(extra.get(3));
			}
			else
				cm_item3.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the label to the caller as the CM_ITEM_PARKS extra with RESULT_OK, then closes the
	 * menu.
	 */
	private void clickButton(String extra)
	{
		Intent result = new Intent();
		result.putExtra(Param.CM_ITEM_PARKS, extra);
		setResult(RESULT_OK, result);
		finish();
	}
}
