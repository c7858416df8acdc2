/*
 * Launches MainActivity against a freshly started EPG server and waits until every row has its
 * programme. It then prints the title, followed by one line per channel with its name, the
 * programme on air and the next programme.
 */
package de.pelbetix.tvguide;

import static de.pelbetix.tvguide.MainActivityTest.rowText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is its host: runs the EPG stand-in, launches
 * MainActivity against it and prints what the screen shows. Run by `mvn -q test -Dtest=StartApp`;
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Process standIn = TestSupport.startStandIn();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(ViewIds.list);
            String noProgrammes = activity.getString(R.string.noProgrammes);
            // The last row's on-air text must be neither empty nor noProgrammes. rowText gives ""
            // for rows outside waitFor's 480 by 1600 layout, so the last row has to fit within it.
            TestSupport.waitFor(list, () -> list.getAdapter().getItemCount() > 0
                    && !rowText(list, list.getAdapter().getItemCount() - 1, R.id.onAir).isEmpty()
                    && !rowText(list, list.getAdapter().getItemCount() - 1, R.id.onAir).equals(noProgrammes));
            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println(rowText(list, i, R.id.channelTitle) + " | " + rowText(list, i, R.id.onAir)
                        + " | " + rowText(list, i, R.id.next));
            }
        } finally {
            standIn.destroy();
        }
    }
}
