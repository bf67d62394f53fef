/*
 * Shows the balance passed in the "sum" extra and, when LifePay is enabled in preferences and Core
 * allows bank-card top-up, lets the user enter an amount and pay it. A text watcher parses the
 * entry and enables the pay button only for a positive amount. The click handler parses the entry
 * again, adds crew and driver details when Core has driver info, and closes the screen once
 * Core.openLifePay returns true.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class BalanceAct extends CommonAct
{
	private View btnPutBalance = null;
	private EditText sumEdit = null;

	/**
	 * Static, so the last parsed amount is shared by every instance of this screen; both listeners
	 * overwrite it from the edit text.
	 */
	private static float sum = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Bundle extras = getIntent().getExtras();
		float balance = 0;
		if(extras != null)
			balance = extras.getFloat("sum", 0);

		TextView balanceText = (TextView)findViewById(R.id.balanceText);
		String msg = String.format(getResources().getString(R.string.s_message_balance), balance);
		balanceText.setText(msg);

		boolean hasBankOnline = Preferences.getUseLifePay() && Core.canReplenishBalanceBankCard;

		btnPutBalance = (ImgButton)findViewById(R.id.btnPutBalance);
		btnPutBalance.setVisibility(hasBankOnline ? View.VISIBLE : View.GONE);
		// Stays disabled until the watcher sees a positive amount, e.g. typing "150" enables it
		// and "0" disables it again.
		btnPutBalance.setEnabled(false);
		btnPutBalance.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// sumEdit is assigned further down; this runs only on a click, after onCreate has
				// set it.
				sum = Utils.str2Float(sumEdit.getText().toString(), 0);
				String description = null;

				// Without taximeter data or driver info the description stays null and is passed
				// to openLifePay as null.
				if(Core.getTaximeterData() != null && Core.getTaximeterData().getDrvInfo() != null)
					description = getString(R.string.s_description_balance_crew) +
						Core.getTaximeterData().getDrvInfo().drvCrewCode +
						getString(R.string.s_description_balance_driver) +
						Core.getTaximeterData().getDrvInfo().drvName;

				if(Core.openLifePay(sum, description, null, "balance"))
					finish();
			}
		});

		sumEdit = (EditText)findViewById(R.id.editBalance);
		sumEdit.setVisibility(hasBankOnline ? View.VISIBLE : View.GONE);
		sumEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable arg0)
			{
				sum = Utils.str2Float(sumEdit.getText().toString(), 0);
				btnPutBalance.setEnabled(sum > 0);
			}
		});
	}
}
