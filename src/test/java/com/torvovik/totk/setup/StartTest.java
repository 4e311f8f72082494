package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.torvovik.totk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A fresh install opens on the welcome screen with its four rows. */
    @Test
    public void launcherOpensWelcome() {
        Activity activity = Host.launch().get();
        String[][] rows = {{"begin", "Begin setup"}, {"welcome:saves", "Saves"},
                {"welcome:data", "Game data"}, {"welcome:about", "About"}};
        for (String[] row : rows) {
            Widgets.Row view = (Widgets.Row) Host.find(activity, row[0]);
            assertEquals(row[1], view.label.getText().toString());
        }
    }
}
