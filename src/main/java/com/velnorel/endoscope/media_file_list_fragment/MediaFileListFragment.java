/*
 * The ListView is the fragment's whole view and is filled only by discoverFile, which must come
 * after onCreateView because the adapter is made there.
 */
package com.velnorel.endoscope.media_file_list_fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Arrays;

/** A plain list of the photos, or with setIsVideo(true) the videos, saved in the app's own folders. */
public class MediaFileListFragment extends Fragment {

    /**
     * Read at each discoverFile call, so a later change takes effect on the next listing.
     */
    private boolean isVideo;
    private ArrayAdapter<String> adapter;

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(adapter);
        return listView;
    }

    public void discoverFile() {
        File folder = requireContext().getExternalFilesDir(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when storage is unavailable, and listFiles gives null on
        // an I/O error; subfolders are skipped.
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        // The list is cleared first, so old names vanish even when nothing can be listed.
        adapter.clear();
        if (files == null) return;
        // Files in one folder sort by path, and so by name: b.jpg and a.jpg list as a.jpg, b.jpg.
        Arrays.sort(files);
        for (File file : files) adapter.add(file.getName());
    }
}
