/*
 * Shows the messages exchanged with one opponent, taken from DrvMessages, and sends new ones. The
 * opponent is read from the intent extra both at creation and in onNewIntent, and each change of
 * it reloads the list through update. While it exists, the activity is registered through
 * DrvMessages.setPersonalMessagesActivity and is unregistered in onDestroy. Its update and
 * getOpponent methods are public. Deletion and template editing go through AlertDialogs passed to
 * setAlertDialog before they are shown.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * One conversation: the messages with the opponent, outgoing ones with their delivered mark;
 * sending, with the server's and the driver's own templates. A long press deletes a message. The
 * system sender (R.string.spec_sb) cannot be answered.
 */
public class PersonalMessagesAct extends CommonAct {

	/**
	 * Intent extra key for the opponent: show writes it and setOpponent reads it.
	 */
	private static final String EXTRA_OPPONENT = "opponent";

	/**
	 * Never null, because setOpponent maps a missing extra to the empty string, so equals and the
	 * DrvMessages calls always get a string.
	 */
	private String opponent = "";
	/**
	 * Each update replaces this field with a new list from DrvMessages.getPersonalMessages rather
	 * than refilling it; the adapter and the long-press handler both read the field.
	 */
	private ArrayList<DrvMessages.PersonalMessage> list = new ArrayList<DrvMessages.PersonalMessage>();
	private ListAdapter listAdapter;
	private EditText msgEdit;

	/**
	 * A null activity does nothing. REORDER_TO_FRONT reuses a running instance, which receives the
	 * new opponent through onNewIntent.
	 */
	public static void show(Activity activity, String opponent) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, PersonalMessagesAct.class);
		intent.putExtra(EXTRA_OPPONENT, opponent);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_messages);

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips a position the current list does not have. Returning true consumes the
				// long press in either case.
				if (position < list.size()) {
					askDeleteMessage(list.get(position));
				}
				return true;
			}
		});

		msgEdit = (EditText) findViewById(R.id.msgEdit);
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming sends nothing and leaves the field as it is;
				// otherwise the field is cleared before sending.
				String text = msgEdit.getText().toString().trim();
				if (text.length() > 0) {
					msgEdit.setText("");
					DrvMessages.send(opponent, text);
				}
			}
		});
		findViewById(R.id.btnTemplates).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTemplates();
			}
		});

		// Registered before setOpponent runs the first update; onDestroy undoes the registration.
		DrvMessages.setPersonalMessagesActivity(this);
		setOpponent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes a later getIntent return this intent, keeping it in step with the
		// opponent now shown.
		setIntent(intent);
		setOpponent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the front marks this conversation's messages as read.
		DrvMessages.removeUnreadedMessages(opponent);
	}

	@Override
	protected void onDestroy() {
		DrvMessages.setPersonalMessagesActivity(null);
		super.onDestroy();
	}

	private void setOpponent(Intent intent) {
		String value = intent.getStringExtra(EXTRA_OPPONENT);
		opponent = value == null ? "" : value;
		setTextInTextView(R.id.captionText, opponent);
		setViewVisibility(R.id.sendPanel, !opponent.equals(getString(R.string.spec_sb)));
		update();
	}

	public String getOpponent() {
		return opponent;
	}

	public void update() {
		list = DrvMessages.getPersonalMessages(opponent);
		listAdapter.notifyDataSetChanged();
		setViewVisibility(R.id.noDataText, list.isEmpty());
		// What arrives while the conversation is in front is read at once.
		if (hasWindowFocus()) {
			DrvMessages.removeUnreadedMessages(opponent);
		}
	}

	private void askDeleteMessage(final DrvMessages.PersonalMessage m) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.msg_delete_question)
				.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The message is matched by opponent, direction, text and time, not by its
						// list position. The messages are then saved, and
						// DrvMessages.updateMessages is called.
						DrvMessages.deleteMsgs(opponent, m.incoming, m.text, m.ltime);
						DrvMessages.saveMessages();
						DrvMessages.updateMessages();
					}
				})
				.setNegativeButton(R.string.s_no, null)
				.create();
		setAlertDialog(dialog);
		dialog.show();
	}

	/** The templates; a tap puts one into the text, a long press edits the driver's own one. */
	private void showTemplates() {
		// The dialog lists every template's text and then, as the last item, the add entry, so
		// index templates.size() means add. For example, with 3 templates the list has 4 items,
		// and a tap on index 3 calls editTemplate with empty text.
		final ArrayList<TMDriverClasses.Template> templates = DrvMessages.getAllTemplates();
		String[] items = new String[templates.size() + 1];
		for (int i = 0; i < templates.size(); i++) {
			items[i] = templates.get(i).text;
		}
		items[templates.size()] = getString(R.string.msg_template_add);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_templates)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (which < templates.size()) {
							msgEdit.setText(templates.get(which).text);
							// Moves the cursor to the end of the inserted text.
							msgEdit.setSelection(msgEdit.length());
						} else {
							editTemplate("");
						}
					}
				})
				.create();
		setAlertDialog(dialog);
		dialog.show();

		final AlertDialog shown = dialog;
		// The dialog's list view is only usable once the dialog is shown, so the long-press
		// listener is set after show. Only User templates open the editor; other templates and the
		// add entry return false and leave the long press unhandled.
		dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < templates.size() && templates.get(position).type == Enums.TemplateType.User) {
					shown.dismiss();
					editTemplate(templates.get(position).text);
					return true;
				}
				return false;
			}
		});
	}

	/** Adds (oldText empty), edits or deletes one of the driver's own templates. */
	private void editTemplate(final String oldText) {
		final EditText edit = new EditText(this);
		edit.setText(oldText);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_templates)
				.setView(edit)
				.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						DrvMessages.addEditOrDelCustomerTemplate(oldText, edit.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.s_cancel, null);
		// Delete is offered only for an existing template, that is, when oldText is not empty.
		if (oldText.length() > 0) {
			builder.setNeutralButton(R.string.msg_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					DrvMessages.delCustomerTemplate(oldText);
				}
			});
		}
		AlertDialog dialog = builder.create();
		setAlertDialog(dialog);
		dialog.show();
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
			// A recycled row keeps the gravity of its last message, so gravity is set again for
			// every row below.
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.personal_message_row, parent, false);
			}
			DrvMessages.PersonalMessage m = list.get(position);
			TextView timeText = (TextView) row.findViewById(R.id.timeText);
			TextView msgText = (TextView) row.findViewById(R.id.msgText);
			String time = m.time;
			// Only outgoing messages flagged as delivered get the delivered mark after their time.
			if (!m.incoming && m.delivered) {
				time += " " + getString(R.string.msg_delivered);
			}
			timeText.setText(time);
			msgText.setText(m.text);
			// Incoming on the left, the driver's own on the right.
			int gravity = m.incoming ? Gravity.LEFT : Gravity.RIGHT;
			timeText.setGravity(gravity);
			msgText.setGravity(gravity);
			return row;
		}
	}
}
