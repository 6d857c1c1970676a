// Stands in for StorageChooser (com.github.codekidX:storage-chooser, JitPack only): a dialog that
// browses the device storage from its root; with the FILE_PICKER type a tapped file is handed to
// the OnSelectListener, a tapped folder is opened ("..": one level up).
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {
    public static final String NONE = "none";
    public static final String DIRECTORY_CHOOSER = "dir";
    public static final String FILE_PICKER = "file";
    public static OnSelectListener onSelectListener;

    private final Activity activity;
    private final String type;
    private final boolean allowCustomPath;
    private AlertDialog dialog;

    StorageChooser(Activity activity, String type, boolean allowCustomPath) {
        this.activity = activity;
        this.type = type;
        this.allowCustomPath = allowCustomPath;
    }

    public void show() {
        File root = Environment.getExternalStorageDirectory();
        if (root == null || !root.canRead()) root = activity.getExternalFilesDir(null);
        if (root == null) root = activity.getFilesDir();
        if (allowCustomPath)
            showFolder(root, root);
        else
            select(root.getPath());
    }

    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }

    private void showFolder(File root, File folder) {
        File[] children = folder.listFiles();
        List<File> entries = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children)
                if (child.isDirectory() || FILE_PICKER.equals(type)) entries.add(child);
        }
        boolean canGoUp = !folder.equals(root);
        List<String> names = new ArrayList<>();
        if (canGoUp) names.add("..");
        for (File entry : entries) names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(folder.getPath())
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    if (canGoUp && which == 0) {
                        showFolder(root, folder.getParentFile());
                        return;
                    }
                    File picked = entries.get(canGoUp ? which - 1 : which);
                    if (picked.isDirectory())
                        showFolder(root, picked);
                    else
                        select(picked.getPath());
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (DIRECTORY_CHOOSER.equals(type))
            builder.setPositiveButton(android.R.string.ok, (d, w) -> select(folder.getPath()));
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    private void select(String path) {
        if (dialog != null) dialog.dismiss();
        if (onSelectListener != null) onSelectListener.onSelect(path);
    }

    public interface OnSelectListener {
        void onSelect(String path);
    }

    public static class Builder {
        private Activity activity;
        private String type;
        private boolean allowCustomPath;

        public Builder() {
        }

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        // The library shows its overview dialog through this fragment manager; the stand-in's
        // dialog needs none.
        public Builder withFragmentManager(android.app.FragmentManager fragmentManager) {
            return this;
        }

        public Builder allowCustomPath(boolean allowCustomPath) {
            this.allowCustomPath = allowCustomPath;
            return this;
        }

        public Builder setType(String action) {
            type = action;
            return this;
        }

        // One path is picked at a time in the stand-in.
        public Builder disableMultiSelect() {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity, type == null ? NONE : type, allowCustomPath);
        }
    }
}
