package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.OrderFiltersTest.login;
import static ru.zenrenix.www.OrderFiltersTest.started;
import static ru.zenrenix.www.OrderFiltersTest.use;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dispatch.DispatchServer;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribCollection;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.DistribOrdersParamsListAct;

/** Order distribution: the parameters the server allows, the driver's collections, what goes back. */
@RunWith(RobolectricTestRunner.class)
public class DistribOrdersParamsTest {
    /**
     * Static so that the class-level setup and teardown can reach it; both tests talk to this one
     * instance.
     */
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

    @Test
    public void aCollectionOfTwoParametersWithoutANameIsPutInUseAndReachesTheServer() throws Exception {
        login(server);
        // Done before the list screen starts, so the list is built from the stored collections.
        DistribOrdersParamsStorage.showDistribOrdersParamsCollections();
        ActivityController<DistribOrdersParamsListAct> list = started(DistribOrdersParamsListAct.class);
        list.get().findViewById(R.id.filter_list_add).performClick();
        // The list is paused while the edit screen is in front and resumed once that screen has
        // finished, as Android would do.
        list.pause();
        DistribOrdersParamsAct edit = started(DistribOrdersParamsAct.class).get();
        // rows in the server's order: pickup parks, market order class, city or out of town, radius
        use(edit, 0, 1);
        use(edit, 1, 1);
        ((EditText) edit.findViewById(R.id.filter_act_name)).setText("");
        edit.findViewById(R.id.filter_act_save).performClick();
        // Saving must close the edit screen; if it doesn't, the list below is never refreshed.
        assertTrue(edit.isFinishing());

        list.resume();
        ListView rows = list.get().findViewById(R.id.filter_list_list);
        // Row 2 is the collection just added; the second test also sees a driver's first own
        // collection get index 2, after the two at 0 and 1.
        assertEquals(Core.getString(R.string.distrib), rows.getAdapter().getItem(2).toString());
        // Clicking the row puts that collection in use and sends it, so both lines below are
        // waited for on the server.
        shadowOf(rows).performItemClick(2);
        assertNotNull(server.waitLog("distribution: dispatcher's/own in use=1, driver's=1", 5000));
        assertNotNull(server.waitLog("distribution parameters in use: 2: type 1 [2] type 7 [1]", 5000));
    }

    @Test
    public void theCollectionInUseDecidesWhatIsSent() throws Exception {
        login(server);
        // a driver new to the app starts on the dispatcher's settings: they are used, nothing of his
        assertEquals(1, DistribOrdersParamsStorage.getCurrentIndex());
        DistribOrdersParamsStorage.sendCurrentDistribCollection();
        assertNotNull(server.waitLog("in use=1, driver's=0", 5000));
        assertNotNull(server.waitLog("distribution parameters in use: 0:", 5000));

        // adding keeps the one in use; his own sends its parameters in use, not his release time
        int own = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        assertEquals(2, own);
        assertEquals(1, DistribOrdersParamsStorage.getCurrentIndex());
        DistribCollection collection = DistribOrdersParamsStorage.getDistribOrdersParams(own);
        // Type 7 gets use=true and the values 1 and 3, while type 1 gets a value but keeps its use
        // flag unset. So only one parameter, "type 7 [1,3]", is expected in the log.
        collection.getDistribOrdersParams(7).use = true;
        collection.getDistribOrdersParams(7).values.add("1");
        collection.getDistribOrdersParams(7).values.add("3");
        collection.getDistribOrdersParams(1).values.add("2");
        int release = DistribOrdersParamsStorage.DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber();
        // Marking the release-time parameter as used with 15 does not add it to the parameters
        // sent; it is read back instead through getDriverReleaseTime, which returns 15.
        collection.getDistribOrdersParams(release).use = true;
        collection.getDistribOrdersParams(release).values.add("15");
        DistribOrdersParamsStorage.setCurrentIndex(own);
        // Clearing stops the earlier send's lines from meeting the waits below, for example the
        // "in use: 0:" line that the out-of-range check also waits for.
        server.clearLog();
        DistribOrdersParamsStorage.sendCurrentDistribCollection();
        assertNotNull(server.waitLog("in use=1, driver's=1", 5000));
        assertNotNull(server.waitLog("distribution parameters in use: 1: type 7 [1,3]", 5000));
        assertEquals(15, DistribOrdersParamsStorage.getDriverReleaseTime());

        // an index out of range turns distribution off: not used, the driver's own, nothing
        DistribOrdersParamsStorage.setCurrentIndex(9);
        // Only indexes 0 to 2 exist at this point, so 9 falls back to 0.
        assertEquals(0, DistribOrdersParamsStorage.getCurrentIndex());
        server.clearLog();
        DistribOrdersParamsStorage.sendCurrentDistribCollection();
        assertNotNull(server.waitLog("in use=0, driver's=1", 5000));
        assertNotNull(server.waitLog("distribution parameters in use: 0:", 5000));

        // removing the one in use turns distribution off too
        DistribOrdersParamsStorage.setCurrentIndex(own);
        DistribOrdersParamsStorage.removeDistribOrdersCollection(own);
        assertEquals(0, DistribOrdersParamsStorage.getCurrentIndex());
        // Of the three collections (0, 1 and the driver's own at 2), two are left.
        assertEquals(2, DistribOrdersParamsStorage.getDistribOrdersParamsCollectionsCount());

        // removing one listed before the one in use keeps that one in use
        int first = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        int second = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        DistribCollection inUse = DistribOrdersParamsStorage.getDistribOrdersParams(second);
        DistribOrdersParamsStorage.setCurrentIndex(second);
        DistribOrdersParamsStorage.removeDistribOrdersCollection(first);
        // Checked by identity, not by index, because removing an earlier entry moves the later one
        // down a place in the list.
        assertSame(inUse, DistribOrdersParamsStorage.getCurrentDistribOrdersParams());
    }
}
