/*
 * Checks collections of order filters against one DispatchServer shared by the whole class, with
 * driver 101 logging in afresh in each test. After login, the helper empties OrderFilterStorage
 * and trims the distribution collections to two, so nothing from the previous test remains.
 * started builds the screen the app asked for, and use fills one row of a filter screen through
 * its values dialog. What the app sent is read from the server's log, which is cleared before each
 * check.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import dispatch.DispatchServer;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFilter;
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.FilterListAct;
import ru.zenrenix.www.ui.MainAct;

/** Order filters: the ones the server allows, the driver's collections of them, what goes back. */
@RunWith(RobolectricTestRunner.class)
public class OrderFiltersTest {
    private static DispatchServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DispatchServer(0, "stubs/dispatch/dispatch-data.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Driver 101 starts the app and logs in; the server's lists have arrived. No collections of his. */
    static void login(DispatchServer server) throws Exception {
        // Cleared first so waitLog finds this login's DISTRIBPARAMS line, not one from an earlier
        // test.
        server.clearLog();
        TestHost.startApp();
        Preferences.getPreferences().edit().putString("address", "127.0.0.1")
                .putString("port", String.valueOf(server.getPort())).putString("login", "101").commit();
        Preferences.setPassword("1111");
        Robolectric.buildActivity(MainAct.class).setup();
        assertNotNull(server.waitLog("srv> DISTRIBPARAMS", 15000));
        // isCanSetNotSystemDistrib turning true shows the server's distribution lists have been
        // taken in.
        assertTrue(TestHost.waitFor(DistribOrdersParamsStorage::isCanSetNotSystemDistrib, 5000));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Reset after login, since the app may load saved collections then; index -1 chooses none.
        OrderFilterStorage.getOrderFiltersCollections().clear();
        OrderFilterStorage.setCollectionIndex(-1);
        // Collections past the first two are removed one at a time at index 2 until only two
        // remain.
        while (DistribOrdersParamsStorage.getDistribOrdersParamsCollectionsCount() > 2) {
            DistribOrdersParamsStorage.removeDistribOrdersCollection(2);
        }
        // Cleared again so the tests see only the lines they cause.
        server.clearLog();
    }

    /** The screen the app asked Android to start, started. */
    static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        // Idling the main looper first runs any posted work that asks for the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Row of a FilterAct-like screen: checks its box and picks the items of its values dialog. */
    static void use(Activity screen, int row, int... items) {
        // Rows are the children of filter_act_rows, in the server's order.
        ViewGroup view = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.filter_act_rows)).getChildAt(row);
        ((CheckBox) view.findViewById(R.id.filter_row_use)).setChecked(true);
        // The values view opens a dialog, which getLatestDialog returns; each listed item index is
        // clicked in turn.
        view.findViewById(R.id.filter_row_values).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int item : items) {
            shadowOf(dialog).clickOnItem(item);
        }
        // The positive button confirms the picks, and idling lets its handling finish before the
        // next row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCollectionOfTwoFiltersWithoutANameIsChosenAndReachesTheServer() throws Exception {
        login(server);
        OrderFilterStorage.showOrderFiltersCollections();
        ActivityController<FilterListAct> list = started(FilterListAct.class);
        list.get().findViewById(R.id.filter_list_add).performClick();
        // Paused while FilterAct covers it, as Android would do; resuming it after save shows the
        // new collection.
        list.pause();
        FilterAct edit = started(FilterAct.class).get();
        // rows in the server's order: distance 1;3;5;10, pickup parks, destination parks
        use(edit, 0, 2);
        use(edit, 1, 1, 3);
        edit.findViewById(R.id.filter_act_save).performClick();
        // Saving finishes the edit screen.
        assertTrue(edit.isFinishing());

        list.resume();
        ListView rows = list.get().findViewById(R.id.filter_list_list);
        // A collection saved without a name is listed under filters_unnamed.
        assertEquals(list.get().getString(R.string.filters_unnamed), rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        // Choosing the row sends the collection; the log shows the filter count, 2, then each type
        // with its values.
        assertNotNull(server.waitLog("order filters in use: 2: type 3 [5] type 4 [1,3]", 5000));
        assertEquals(0, OrderFilterStorage.getOrderFiltersCollectionIndex());
    }

    @Test
    public void collectionsAreAddedChosenRemovedAndTheChosenOneIsSent() throws Exception {
        login(server);
        // add returns the new collection's index: 0, then 1.
        assertEquals(0, OrderFilterStorage.addOrderFiltersCollection());
        assertEquals(1, OrderFilterStorage.addOrderFiltersCollection());
        // adding chooses none; choosing the chosen one again chooses none; past the end, the last
        assertEquals(-1, OrderFilterStorage.getOrderFiltersCollectionIndex());
        OrderFilterStorage.setCollectionIndex(0);
        OrderFilterStorage.setCollectionIndex(0);
        assertEquals(-1, OrderFilterStorage.getOrderFiltersCollectionIndex());
        // 7 is past the end of two collections, so index 1, the last, is chosen.
        OrderFilterStorage.setCollectionIndex(7);
        assertEquals(1, OrderFilterStorage.getOrderFiltersCollectionIndex());

        // only the filters in use go, their values joined by ","
        OrderFilter distance = filter(Enums.OrderFiltersEnum.Distance, true, "1", "3");
        OrderFilter parks = filter(Enums.OrderFiltersEnum.SourceParks, false, "2");
        OrderFilterStorage.getCurrentOrderFilter().filters.addAll(Arrays.asList(distance, parks));
        // save stores the collections so that load below can bring them back.
        OrderFilterStorage.save();
        OrderFilterStorage.setUserOrderFiltersCollection();
        assertNotNull(server.waitLog("order filters in use: 1: type 3 [1,3]", 5000));

        // at each login (load) the saved collections come back and the chosen one is sent again
        server.clearLog();
        // Cleared in memory only; load restores both from what save stored, with index 1 still
        // chosen, and sends that collection again.
        OrderFilterStorage.getOrderFiltersCollections().clear();
        OrderFilterStorage.load();
        assertEquals(2, OrderFilterStorage.getOrderFiltersCollections().size());
        assertEquals(1, OrderFilterStorage.getOrderFiltersCollectionIndex());
        assertNotNull(server.waitLog("order filters in use: 1: type 3 [1,3]", 5000));

        // remove takes the chosen one away and chooses none, which sends no filters; with none
        // chosen it removes nothing
        server.clearLog();
        // The first call removes chosen collection 1 and sets the index to -1; the second, with
        // none chosen, removes nothing, so one is left.
        OrderFilterStorage.removeOrderFiltersCollection();
        OrderFilterStorage.removeOrderFiltersCollection();
        assertEquals(1, OrderFilterStorage.getOrderFiltersCollections().size());
        assertEquals(-1, OrderFilterStorage.getOrderFiltersCollectionIndex());
        OrderFilterStorage.setUserOrderFiltersCollection();
        // With none chosen the app sends a count of 0 and no filters.
        assertNotNull(server.waitLog("order filters in use: 0:", 5000));
    }

    private static OrderFilter filter(Enums.OrderFiltersEnum type, boolean use, String... values) {
        OrderFilter filter = new OrderFilter();
        filter.type = type;
        filter.use = use;
        // values is used as OrderFilter's constructor created it, and the given strings are
        // appended in order.
        filter.values.addAll(Arrays.asList(values));
        return filter;
    }
}
