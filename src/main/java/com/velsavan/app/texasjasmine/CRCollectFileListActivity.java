package com.velsavan.app.texasjasmine;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The collected-files manager opened from the options: lists the local files of the active user
 * and service with their upload state and the memory they use. Tapping a file shows it; a file
 * without any record can be deleted there.
 */
public class CRCollectFileListActivity extends BaseActivity {

    private final CollectFileMap fileMap = new CollectFileMap();
    private CollectFileListAdapter adapter;
    private TextView statsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statsText = new TextView(this);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        statsText.setPadding(pad, pad, pad, pad);
        layout.addView(statsText);
        ListView list = new ListView(this);
        adapter = new CollectFileListAdapter(this, R.layout.list_item_two_line);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showFile(adapter.getItem(position)));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    /** Reads the files off the UI thread, then shows them and the totals. */
    void reload() {
        new Thread(() -> {
            fileMap.reload();
            adapter.updateItems(new ArrayList<>(fileMap.getFiles()));
            // without an active service there is nothing listed and no totals
            final String stats = fileMap.getAccount() == null ? "" : fileMap.getStatsText();
            runOnUiThread(() -> statsText.setText(stats));
        }).start();
    }

    private void showFile(final CollectedFile file) {
        if (file == null) return;
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(adapter.getFullThumbnail(file));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(file.getFile() == null ? "" : file.getFile().getName())
                .setView(image)
                .setNegativeButton(R.string.global_close, null);
        if (file.getState() == CollectedFile.UploadState.REMOVABLE) {
            builder.setPositiveButton(R.string.global_delete, (dialog, which) -> {
                if (file.getFile() != null) file.getFile().delete();
                reload();
            });
        }
        builder.show();
    }
}
