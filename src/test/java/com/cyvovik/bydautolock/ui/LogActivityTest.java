/*
 * Log viewer: the main screen's console header opens it, entries written by LogManager.log are
 * listed, chips and search narrow the list, clear (after its confirm dialog) empties the table,
 * and the copied diagnostic report holds the latest crash.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.log.CrashHandler;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /**
     * The application context, set in writeLogs before each test.
     */
    private Context context;

    @Before
    public void writeLogs() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LogDatabaseHelper db = LogDatabaseHelper.getInstance(context);
        // The table is emptied first so each test starts with exactly the two entries written
        // below.
        db.clearLogs();
        // Tags holding API / FAIL are stored whatever the debug-logging setting.
        LogManager.log("API", "unlock success");
        LogManager.log("BLE_SCAN_FAIL", "device lost");
        // LogManager.log stores in the background, so setup waits until both rows are in the
        // table.
        waitFor(() -> db.getAllLogs().size() == 2);
    }

    @Test
    public void mainConsoleHeaderOpensLogViewer() {
        StorageManager storage = ((BydAutoLockApplication) context).getStorageManager();
        storage.setHasCredentials(true);
        storage.setDeviceMac("AA:BB:CC:DD:EE:01");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.findViewById(R.id.tv_console_header).performClick();
        // The header click only starts the activity; Robolectric records the Intent, which must
        // name LogActivity.
        assertEquals(LogActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsLogsAndChipsAndSearchNarrowThem() throws Exception {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_system_logs);
        // The adapter fills after a background read, so the test waits for two items before laying
        // out.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list at 1000 by 2000 creates the row views read below;
        // without a layout it has no children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_log_message)).getText()).append('|');
        }
        assertTrue(shown.toString().contains("unlock success|") && shown.toString().contains("device lost|"));

        // The BLE chip keeps only the BLE_SCAN_FAIL entry; the geofence chip matches neither tag,
        // so the empty text shows.
        activity.findViewById(R.id.chip_filter_ble).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        activity.findViewById(R.id.chip_filter_geofence).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_logs).getVisibility());

        // Back to all first, so only the search narrows the list.
        activity.findViewById(R.id.chip_filter_all).performClick();
        ((EditText) activity.findViewById(R.id.et_search_logs)).setText(" UNLOCK ");
        // Search ignores the surrounding spaces and letter case: " UNLOCK " still matches "unlock
        // success".
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void clearAfterConfirmEmptiesTable() throws Exception {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        activity.findViewById(R.id.btn_log_clear).performClick();
        // Clear asks first; only the dialog's positive button empties the table.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion finishes off the main thread, so the test waits for the empty text before
        // checking the table.
        waitFor(() -> activity.findViewById(R.id.tv_empty_logs).getVisibility() == View.VISIBLE);
        assertTrue(LogDatabaseHelper.getInstance(context).getAllLogs().isEmpty());
    }

    @Test
    public void diagnosticReportHoldsLatestCrash() throws Exception {
        // The application's start installed the crash handler; this thread dies into it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The worker dies with an uncaught exception that the installed CrashHandler saves for the
        // report.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash for report");
        });
        worker.start();
        worker.join();

        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The report is copied asynchronously; once the clipboard is filled it must hold the
        // crash, a log entry and the app version.
        activity.findViewById(R.id.btn_copy_diagnostic).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        waitFor(clipboard::hasPrimaryClip);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.contains("IllegalStateException: crash for report"));
        assertTrue(report.contains("device lost"));
        assertTrue(report.contains(BuildConfig.VERSION_NAME));
    }

    /** Lets the background executors finish and runs what they post to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
