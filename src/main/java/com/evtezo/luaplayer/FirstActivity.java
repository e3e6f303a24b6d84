/*
 * Builds the video list screen and fills the shared play queue. Storage permission is requested at
 * creation. When it is granted, external storage is walked recursively, and every file whose
 * lowercased name ends in one of six video extensions becomes a MediaItem in playback.recentMedia.
 * The inner adapter has no list of its own and reads that queue for its count and its rows, so the
 * queue must be replaced before the adapter is notified. A row tap stores the item as
 * playback.currentMedia and then opens PlayVideoActivity. The menu opens settings or shares the
 * whole queue.
 */
package com.evtezo.luaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtezo.luaplayer.model.MediaItem;
import com.evtezo.luaplayer.videoUtil.VideoUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The video list: the video files on external storage, which become the play queue. A tap plays a
 * video in full screen, a long press shares it.
 */
public class FirstActivity extends BaseActivity {
    /**
     * Item ids of the two menu entries, matched in onOptionsItemSelected; VideoListTest clicks id
     * 1 to open settings.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_SHARE_ALL = 2;

    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        setSupportActionBar(findViewById(R.id.toolbar));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VideoAdapter());
        // Until the grant arrives, the adapter shows whatever playback.recentMedia already holds,
        // because the scan only runs in the permission callback.
        requestStoragePermissions();
    }

    @Override
    protected void onStoragePermissionGranted() {
        ArrayList<MediaItem> videos = new ArrayList<>();
        findVideos(Environment.getExternalStorageDirectory(), videos);
        onPlaylistLoaded(videos);
    }

    /**
     * Depth-first walk that enters subfolders as they are met, so the order follows listFiles and
     * is not sorted. An unreadable folder gives null and is skipped. The regex must match the
     * whole lowercased name, so show.MKV matches and notes.txt does not.
     */
    private void findVideos(File dir, ArrayList<MediaItem> videos) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                findVideos(file, videos);
            } else if (file.getName().toLowerCase().matches(".*\\.(mp4|mkv|webm|3gp|avi|mov)")) {
                videos.add(new MediaItem(file.getPath()));
            }
        }
    }

    @Override
    public void onPlaylistLoaded(ArrayList<MediaItem> media) {
        // Replaces the shared queue as a whole rather than merging, so a rescan drops files that
        // are gone; notifying is enough to redraw because the adapter holds no copy.
        playback.recentMedia = media;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
        menu.add(Menu.NONE, MENU_SHARE_ALL, Menu.NONE, "Share all");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == MENU_SHARE_ALL) {
            VideoUtils.shareVideos(this, playback.recentMedia);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Rows use the platform two-line item, with the title in text1 and the file size in text2. The
     * holder is an anonymous subclass because RecyclerView.ViewHolder is abstract.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are bound by position into the live queue, so the queue must not change without
            // a notify. The size is read from disk on every bind.
            MediaItem item = playback.recentMedia.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.getTitle());
            ((TextView) holder.itemView.findViewById(android.R.id.text2))
                    .setText(VideoUtils.formatFileSize(new File(item.getPath()).length()));
            // Current media is set before the screen starts, because the intent carries no extras
            // and the player screen works from the shared state.
            holder.itemView.setOnClickListener(v -> {
                playback.currentMedia = item;
                startActivity(new Intent(FirstActivity.this, PlayVideoActivity.class));
            });
            // Returning true consumes the long press, so the tap listener does not also start
            // playback.
            holder.itemView.setOnLongClickListener(v -> {
                startActivity(Intent.createChooser(VideoUtils.createShareIntent(FirstActivity.this, item), "Share To"));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return playback.recentMedia.size();
        }
    }
}
