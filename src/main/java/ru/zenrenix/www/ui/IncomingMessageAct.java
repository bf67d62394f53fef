/*
 * Lists new driver messages from DrvMessages and opens a sender's personal conversation when a row
 * is tapped. update points a static list at DrvMessages.getNewMessages, and the adapter reads that
 * list. It runs on creation and whenever show brings the existing instance forward with a new
 * intent. DrvMessages holds a reference to this activity from onCreate until it is finishing, and
 * at that point the new messages are also dropped.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class IncomingMessageAct extends Activity {

    private ListAdapter listAdapter;
    ListView listView;

    /**
     * The list is static, so all instances share it. The adapter and the click listener both index
     * it by row position.
     */
    private static ArrayList<DrvMessages.NewMessage> list = new ArrayList<DrvMessages.NewMessage>();

    Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Preferences.getNoScreenTimeout())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        setContentView(R.layout.incoming_message);

        listView = (ListView) findViewById(R.id.list);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        // Обработка щелчка по строке
        listView.setOnItemClickListener(new ListOnItemClickListener());
        // Scrolls to the bottom on every data change, keeping the newest rows in view.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        update();
        // The activity registers with DrvMessages only after the first update has filled the list.
        DrvMessages.setIncomingMessageAct(this);
    }

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, IncomingMessageAct.class);
        // REORDER_TO_FRONT reuses a running instance, which then gets onNewIntent instead of
        // onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    public void update() {
        // The field takes the returned list as is, and the notify call redraws the rows from it.
        list = DrvMessages.getNewMessages();
        listAdapter.notifyDataSetChanged();
    }

    // ListAdapter -------------------------------------------------------------
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Rows read the list directly, so no item object is returned.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused, and a new one is inflated only when none is given.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.incoming_msg_list_row, null);
            }

            TextView text = (TextView) row.findViewById(R.id.text);

            // A position past the end of the list shows the default text instead of a message.
            if (position < list.size()) {
                DrvMessages.NewMessage m = list.get(position);
                text.setText(m.sender + getString(R.string.spec_dd) + m.text);
            } else
                text.setText(getString(R.string.spec_def));

            return row;
        }

    }

    // ListOnItemClickListener -------------------------------------------------
    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < list.size()) {
                String sender = list.get(position).sender;

                // Rows whose sender equals the spec_sb string do nothing. Any other sender opens
                // that person's messages and closes this list.
                if (!sender.equals(getString(R.string.spec_sb))) {
                    DrvMessages.showPersonalMessages(sender);
                    finish();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity, not a simple pause, unregisters from DrvMessages and drops
        // the new messages.
        if (isFinishing()) {
            DrvMessages.setIncomingMessageAct(null);
            DrvMessages.dropNewMessages();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean onKeyDown(int key_code, KeyEvent event) {
        boolean result = true;

        switch (key_code) {
        case KeyEvent.KEYCODE_CAMERA:
            Core.alarm();
            break;

        default:
            result = super.onKeyDown(key_code, event);
            break;
        }

        return result;
    }

    @Override
    protected void onStart() {
        // When Core has no main context, the whole process ends before the screen starts.
        if (Core.getMainContext() == null)
            System.exit(0);
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
