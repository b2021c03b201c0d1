/*
 * Opens FileSelectionActivity on a temporary folder with the initialdir and ext extras, then
 * checks its list, search and pick. The activity scans on its own thread, so settle polls the
 * adapter before the first count is read. find digs the ListView out of the decor view, and the
 * search field and button are taken as the first two children of the list's parent.
 */
package cn.calvadex.client.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.calvadex.client.Phone;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Depth-first over the view tree; returns the first ListView in child order, or null if there
     * is none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Waits for the scanning thread to post its hits. */
    private static void settle(ListView list, int count) {
        // Polls at most 300 times at 10 ms, about 3 s, and returns quietly on timeout, leaving the
        // next assertion to fail.
        for (int i = 0; i < 300 && list.getAdapter().getCount() < count; i++) {
            Phone.idle(10);
        }
    }

    @Test
    public void listsSearchesAndPicksTheMatchingFiles() throws Exception {
        dir.newFile("one.bin");
        // The folder a/b must exist before files are created inside it.
        dir.newFolder("a", "b");
        File picked = dir.newFile("a/b/two.bin");
        dir.newFile("a/notes.txt");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectionActivity.class)
                .putExtra("initialdir", dir.getRoot().getPath()).putExtra("ext", ".bin");
        Activity activity = Robolectric.buildActivity(FileSelectionActivity.class, intent).setup().get();
        ListView list = find(activity.getWindow().getDecorView());
        settle(list, 2);
        // Two .bin files match, one of them two folders down; notes.txt has the wrong extension.
        assertEquals(2, list.getAdapter().getCount());

        EditText search = (EditText) ((ViewGroup) list.getParent()).getChildAt(0);
        View searchButton = ((ViewGroup) list.getParent()).getChildAt(1);
        search.setText("nothing");
        searchButton.performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("no result", ShadowToast.getTextOfLatestToast());

        search.setText("TWO");
        searchButton.performClick();
        // TWO finds two.bin, so the search ignores case.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Picking row 0 returns the chosen File as the "file" extra.
        assertEquals(picked, shadowOf(activity).getResultIntent().getSerializableExtra("file"));
    }
}
