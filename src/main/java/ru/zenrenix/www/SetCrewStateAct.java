/*
 * Shows the crew states from CrewStates as a one-line-per-item list and, on a tap, sends that
 * state's id through Network and closes. onCreate applies the theme and screen-on preference,
 * binds ListAdapter and the click listener to the list, and calls update, which refreshes the rows
 * and shows a placeholder when there are no states. The list is fetched once in onCreate, so the
 * screen shows the states as they were when it opened. The camera key raises Core.alarm instead of
 * its usual action.
 */
package ru.zenrenix.www;

import android.app.Activity;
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

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CrewState;

/**
 * Активити для установки состояния экипажа
 *
 */
public class SetCrewStateAct extends Activity
{
    /**
     * Данные для отображения
     */
    private ArrayList<CrewState> list;

    /**
     * Контекст
     */
    private Activity context;

    /**
     * Список
     */
    ListView listView;

    /**
     * Адаптер списка
     */
    private ListAdapter listAdapter;

    /**
     * Обработчик создания активити
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        // Hardware volume keys change the media stream volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        context = this;
        setContentView(R.layout.simple_list);
        TextView tv = (TextView) findViewById(R.id.captionText);
        tv.setText(R.string.s_instal_state);

        // The adapter and click listener read this field directly, so it must be set before the
        // adapter is attached.
        list = CrewStates.getAvailableCrewStates();
        listView = (ListView) findViewById(R.id.list);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ListOnItemClickListener());

        update();

        // replace context for loading dialog
        if ((savedInstanceState != null) && LoadingDialog.getInstance(6).isShowing())
        {
            // This runs only after a recreation, when savedInstanceState is non-null, and only
            // while the dialog is still showing.
            LoadingDialog.getInstance(6).replaceContext(this);
        }
    }

    /**
     * Обновить содержимое списка
     */
    public void update()
    {
        // Makes the ListView ask getCount and getView again.
        listAdapter.notifyDataSetChanged();

        // информация об отсутствии данных для отображения
        TextView tv = (TextView) findViewById(R.id.noDataText);
        // With no states the placeholder text is shown; otherwise GONE removes it from the layout
        // so it takes no space.
        if (list.size() == 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText("<Нет состояний>");
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Обработчик нажатия клавиш
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the camera key so the system does not act on it.
        if (keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            Core.alarm();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Обработчик старта активити
     */
    @Override
    protected void onStart()
    {
        // Without a main context the process is ended before super.onStart, so nothing in this
        // screen runs against a missing Core.
        if (Core.getMainContext() == null)
            System.exit(0);

        super.onStart();

        // Each onStart opens an analytics session that onStop closes.
        FlurryAgent.onStartSession(this, "");
    }

    /**
     * Обработчик закрытия активити
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Класс адаптера списка
     */
    private class ListAdapter extends BaseAdapter
    {
        /**
         * Обработчик получения элемента списка.
         *
         * @param position - позиция.
         */

        @Override
        public Object getItem(int position)
        {
            // Nothing shown calls getItem, since getView and the click listener read list
            // directly.
            return null;
        }

        /**
         * Обработчик получения идентификатора элемента списка.
         *
         * @param position - позиция.
         */
        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, which onItemClick receives but does not use.
            return position;
        }

        /**
         * Обработчик получения количества элементов списка.
         */
        @Override
        public int getCount()
        {
            return list.size();
        }

        /**
         * Обработчик получения View для отображения.
         *
         * @param position    - позиция.
         * @param convertView - View для заполнения.
         * @param parent      - константа для получения View.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when the ListView passes one and inflates simple_list_1row
            // only when convertView is null.
            View row = convertView;
            if (row == null)
            {
                LayoutInflater li = context.getLayoutInflater();
                row = li.inflate(R.layout.simple_list_1row, null);
            }

            // The position check below shows "-" for a row past the list's end instead of
            // throwing.
            TextView text = (TextView) row.findViewById(R.id.text);

            // Заполняем View данными.
            if (position < list.size())
            {
                text.setText(list.get(position).name);
            }
            else
            {
                text.setText("-");
            }

            return row;
        }
    }

    /**
     * Класс обработчика выбора состояния
     */
    private class ListOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Only an in-range position sends the state; the request is sent before finish, and
            // the screen closes without waiting for an answer.
            if (position < list.size())
            {
                CrewState crewState = list.get(position);
                Network.getInstance().sendSetCrewState(crewState.id);
                finish();
            }
        }

    }
}
