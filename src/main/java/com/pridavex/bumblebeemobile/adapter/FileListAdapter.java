package com.pridavex.bumblebeemobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;

import java.io.File;
import java.util.List;

/**
 * Rows of the file browser: the folders and files of the current folder, each with an icon that
 * tells a folder from a file, its name and, for a file, its size. The list is the browser's own,
 * which it refills before calling notifyDataSetChanged.
 */
public class FileListAdapter extends BaseAdapter {

    private final Activity activity;

    private final List<File> files;

    public FileListAdapter(Activity activity, List<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false);
        }
        File file = getItem(position);

        ImageView icon = view.findViewById(R.id.item_file_icon);
        TextView name = view.findViewById(R.id.item_file_name);
        TextView size = view.findViewById(R.id.item_file_size);

        name.setText(file.getName());
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.ic_folder);
            size.setText("");
        } else {
            icon.setImageResource(R.drawable.ic_file);
            size.setText(activity.getString(R.string.file_browser_page_file_size, file.length()));
        }
        return view;
    }
}
