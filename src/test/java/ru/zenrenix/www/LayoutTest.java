/*
 * Inflates the parks screen's layout with no parent and checks the view type behind each id
 * ParkListAct looks up, so a layout change that would break its casts fails here.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources: the parks screen's layout inflates with the views ParkListAct looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    @Test
    public void parksLayoutHasTheViewsParkListActCasts() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.parks, null);
        assertTrue(root.findViewById(R.id.menuPanel) instanceof LinearLayout);
        assertTrue(root.findViewById(R.id.loadingText) instanceof TextView);
        // parksList must be a TableRow, not a list view.
        assertTrue(root.findViewById(R.id.parksList) instanceof TableRow);
        assertTrue(root.findViewById(R.id.no_parks_btn) instanceof Button);
        assertTrue(root.findViewById(R.id.messagesBtn) instanceof ImgButton);
        assertTrue(root.findViewById(R.id.radioBtn) instanceof ImgButton);
    }
}
