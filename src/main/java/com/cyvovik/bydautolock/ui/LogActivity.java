/*
 * Shows stored log entries in a list that the user can narrow with a tag-family chip and a
 * free-text search, then copy or clear. Database reads, deletes and the diagnostic report run on
 * one background executor, and each result is handed back to the UI thread. On the UI thread
 * allLogs is refilled and applyFilters rebuilds filteredLogs. The adapter reads filteredLogs
 * directly, so every change to that list is followed by the adapter refresh and empty-state switch
 * that applyFilters performs. Copying acts only on the filtered list, so the text copied is what
 * is on screen.
 */
package com.cyvovik.bydautolock.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivityLogBinding;
import com.cyvovik.bydautolock.databinding.ItemLogBinding;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.log.LogEntry;
import com.cyvovik.bydautolock.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * System logs viewer.
 * Supports filtering, searching, colored tags, copying and clearing logs.
 */
public class LogActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any setup method runs; every view access below goes through it.
     */
    private ActivityLogBinding binding;
    private LogAdapter adapter;

    /**
     * Full set as last read from the database. It is only modified inside runOnUiThread callbacks,
     * so the UI thread owns it.
     */
    private final List<LogEntry> allLogs = new ArrayList<>();
    /**
     * Subset currently shown. The adapter indexes this list by position, so it is cleared and
     * refilled in place rather than replaced.
     */
    private final List<LogEntry> filteredLogs = new ArrayList<>();
    
    /**
     * Held trimmed and lower-cased. An empty string disables the text filter.
     */
    private String currentSearchQuery = "";
    private String currentFilterTag = "ALL"; // ALL, GEOFENCE, BLE, API, SERVICE

    /**
     * One thread means database tasks run in the order they are queued, so a clear queued after a
     * load runs after that load.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Time of day only, with milliseconds. It is used just in bind on the UI thread, since
     * SimpleDateFormat is not safe to share across threads.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // setupRecyclerView has to run before loadLogs, because the load's callback ends in
        // applyFilters, which notifies the adapter.
        setupToolbar();
        setupFilters();
        setupRecyclerView();
        setupSearch();

        loadLogs();
    }

    private void setupToolbar() {
        binding.btnLogBack.setOnClickListener(v -> finish());
        binding.btnCopyDiagnostic.setOnClickListener(v -> copyDiagnosticReport());
        binding.btnLogCopy.setOnClickListener(v -> copyLogsToClipboard());
        binding.btnLogClear.setOnClickListener(v -> showClearConfirmationDialog());
    }

    private void copyDiagnosticReport() {
        // The report is built on the executor thread; only the clipboard write and the toast run
        // on the UI thread. If no clipboard service is returned, nothing is copied and no toast is
        // shown.
        executor.execute(() -> {
            String report = LogManager.buildDiagnosticReport(this);
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("BYD Diagnostic Report", report);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, "诊断报告已复制！可直接发送进行排查", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void setupFilters() {
        binding.cgFilterTags.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // When every chip is unchecked, the previous filter stays in force and the list is not
            // rebuilt.
            if (checkedIds.isEmpty()) return;
            
            // Only the first checked id is read; an id matching none of the branches leaves the
            // tag unchanged but still refilters.
            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.chip_filter_all) {
                currentFilterTag = "ALL";
            } else if (checkedId == R.id.chip_filter_service) {
                currentFilterTag = "SERVICE";
            } else if (checkedId == R.id.chip_filter_geofence) {
                currentFilterTag = "GEOFENCE";
            } else if (checkedId == R.id.chip_filter_ble) {
                currentFilterTag = "BLE";
            } else if (checkedId == R.id.chip_filter_api) {
                currentFilterTag = "API";
            }
            applyFilters();
        });
    }

    private void setupSearch() {
        binding.etSearchLogs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the whole filtered list synchronously. Trimming and
                // lower-casing lets a query such as "  Ble " match a tag like "BleScan".
                currentSearchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupRecyclerView() {
        adapter = new LogAdapter();
        binding.rvSystemLogs.setLayoutManager(new LinearLayoutManager(this));
        binding.rvSystemLogs.setAdapter(adapter);
    }

    private void loadLogs() {
        executor.execute(() -> {
            // Read off the UI thread; entries keep the order the helper returns them in.
            List<LogEntry> logs = LogDatabaseHelper.getInstance(this).getAllLogs();
            runOnUiThread(() -> {
                // Contents are replaced rather than the field being reassigned, because the field
                // is final.
                allLogs.clear();
                allLogs.addAll(logs);
                applyFilters();
            });
        });
    }

    /**
     * An entry passes when it matches both the search and the tag family. Search is a
     * case-insensitive substring test on the message or the tag. Families are substring tests on
     * the upper-cased tag, so one entry can fall under several chips. For example, tag
     * "LockService" becomes "LOCKSERVICE", which appears under SERVICE (contains "SERVICE") and
     * under API (contains "LOCK").
     */
    private void applyFilters() {
        filteredLogs.clear();

        for (LogEntry log : allLogs) {
            // 1. Text Search Match
            boolean matchesSearch = currentSearchQuery.isEmpty() ||
                    log.getMessage().toLowerCase().contains(currentSearchQuery) ||
                    log.getTag().toLowerCase().contains(currentSearchQuery);

            // 2. Tag Filter Match
            boolean matchesTag = "ALL".equals(currentFilterTag);
            if (!matchesTag) {
                String normalizedTag = log.getTag().toUpperCase();
                if ("SERVICE".equals(currentFilterTag)) {
                    matchesTag = normalizedTag.contains("SERVICE");
                } else if ("GEOFENCE".equals(currentFilterTag)) {
                    matchesTag = normalizedTag.contains("GEOFENCE") || normalizedTag.contains("RECEIVER");
                } else if ("BLE".equals(currentFilterTag)) {
                    matchesTag = normalizedTag.contains("BLE") || normalizedTag.contains("SCAN") || normalizedTag.contains("RSSI") || normalizedTag.contains("BLUETOOTH");
                } else if ("API".equals(currentFilterTag)) {
                    matchesTag = normalizedTag.contains("API") || normalizedTag.contains("ACTION") || normalizedTag.contains("LOCK") || normalizedTag.contains("UNLOCK") || normalizedTag.contains("CLIMATE");
                }
            }

            if (matchesSearch && matchesTag) {
                filteredLogs.add(log);
            }
        }

        // A full refresh is used because the filtered list can change arbitrarily between calls.
        adapter.notifyDataSetChanged();

        // Empty State Check
        if (filteredLogs.isEmpty()) {
            binding.tvEmptyLogs.setVisibility(View.VISIBLE);
            binding.rvSystemLogs.setVisibility(View.GONE);
        } else {
            binding.tvEmptyLogs.setVisibility(View.GONE);
            binding.rvSystemLogs.setVisibility(View.VISIBLE);
        }
    }

    private void copyLogsToClipboard() {
        // Works on the filtered list, so an active search or chip limits what is copied.
        if (filteredLogs.isEmpty()) {
            Toast.makeText(this, "没有可复制的日志。", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // A local formatter that adds the date, unlike the time-only field used on screen.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        for (LogEntry log : filteredLogs) {
            // One line per entry: the full timestamp in brackets, the tag in brackets, then the
            // message.
            sb.append(String.format("[%s] [%s] %s\n",
                    df.format(new Date(log.getTimestamp())),
                    log.getTag(),
                    log.getMessage()));
        }

        // With no clipboard service the text is dropped silently and no toast is shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("AutoLock Debug Logs", sb.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.logs_copied_toast), Toast.LENGTH_SHORT).show();
        }
    }

    private void showClearConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.logs_clear_confirm_title))
                .setMessage(getString(R.string.logs_clear_confirm_desc))
                .setPositiveButton(getString(R.string.btn_clear), (dialog, which) -> {
                    // The delete runs on the executor only after the user confirms. The UI then
                    // empties allLogs and refilters, which brings up the empty-state view.
                    executor.execute(() -> {
                        LogDatabaseHelper.getInstance(this).clearLogs();
                        runOnUiThread(() -> {
                            allLogs.clear();
                            applyFilters();
                            Toast.makeText(this, "日志已清除。", Toast.LENGTH_SHORT).show();
                        });
                    });
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but does not cancel work already queued or running.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Inner class, so it reads the activity's filteredLogs and timeFormat directly and holds no
     * copy of the data.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemLogBinding itemBinding = ItemLogBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new LogViewHolder(itemBinding);
        }

        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            holder.bind(filteredLogs.get(position));
        }

        @Override
        public int getItemCount() {
            return filteredLogs.size();
        }

        class LogViewHolder extends RecyclerView.ViewHolder {
            private final ItemLogBinding itemBinding;

            LogViewHolder(@NonNull ItemLogBinding binding) {
                super(binding.getRoot());
                this.itemBinding = binding;
            }

            void bind(LogEntry log) {
                // Shown as, e.g., "14:03:07.215"; the date is left out on screen.
                itemBinding.tvLogTimestamp.setText(timeFormat.format(new Date(log.getTimestamp())));
                itemBinding.tvLogTag.setText(log.getTag());
                itemBinding.tvLogMessage.setText(log.getMessage());

                // Color based on tag family and message content
                String tag = log.getTag().toUpperCase();
                String msg = log.getMessage().toUpperCase();
                int indicatorColor;
                int tagColor;

                if (tag.contains("API") || tag.contains("ACTION") || msg.contains("UNLOCK") || msg.contains("LOCK") || msg.contains("CLIMATE")) {
                    // Vehicle actions
                    if (msg.contains("SUCCESS") || msg.contains("UNLOCKED") || msg.contains("LOCKED") || msg.contains("START")) {
                        indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.action_unlock); // Success
                        tagColor = ContextCompat.getColor(LogActivity.this, R.color.action_unlock);
                    } else if (msg.contains("FAIL") || msg.contains("ERROR") || msg.contains("LOST")) {
                        indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.action_lock); // Error
                        tagColor = ContextCompat.getColor(LogActivity.this, R.color.action_lock);
                    } else {
                        indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.action_ac);
                        tagColor = ContextCompat.getColor(LogActivity.this, R.color.action_ac);
                    }
                } else if (tag.contains("GEOFENCE") || tag.contains("RECEIVER")) {
                    // Geofence
                    indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.action_ac);
                    tagColor = ContextCompat.getColor(LogActivity.this, R.color.action_ac);
                } else if (tag.contains("BLE") || tag.contains("SCAN") || tag.contains("RSSI")) {
                    // BLE
                    if (msg.contains("LOST") || msg.contains("TIMEOUT")) {
                        indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.action_lock);
                        tagColor = ContextCompat.getColor(LogActivity.this, R.color.action_lock);
                    } else {
                        // A literal ARGB int is used here instead of a color resource.
                        indicatorColor = 0xFFFBC02D;
                        tagColor = 0xFFFBC02D;
                    }
                } else {
                    // General Primary
                    indicatorColor = ContextCompat.getColor(LogActivity.this, R.color.primary);
                    tagColor = ContextCompat.getColor(LogActivity.this, R.color.primary);
                }

                itemBinding.viewTagIndicator.setBackgroundColor(indicatorColor);
                itemBinding.tvLogTag.setTextColor(tagColor);
            }
        }
    }
}
