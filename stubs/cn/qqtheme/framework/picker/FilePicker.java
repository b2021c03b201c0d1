// Stand-in for AndroidPicker's FilePicker (cn.qqtheme.framework.picker): a dialog that lists a
// folder (the setting filepicker.root, else external storage), goes into folders and hands back
// the path of the picked file.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePicker {
    public static final int DIRECTORY = 0;
    public static final int FILE = 1;

    public interface OnFilePickListener {
        void onFilePicked(String currentPath);
    }

    private final Activity activity;
    private final int mode;
    private boolean showHideDir = true;
    private OnFilePickListener listener;

    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void setShowHideDir(boolean showHideDir) {
        this.showHideDir = showHideDir;
    }

    public void setOnFilePickListener(OnFilePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        String root = System.getProperty("filepicker.root", Environment.getExternalStorageDirectory().getPath());
        show(new File(root));
    }

    private void show(final File dir) {
        File[] files = dir.listFiles();
        final List<File> entries = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if ((showHideDir || !f.getName().startsWith(".")) && (f.isDirectory() || mode == FILE)) {
                    entries.add(f);
                }
            }
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).getName() + (entries.get(i).isDirectory() ? "/" : "");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(dir.getPath())
                .setItems(names, (dialog, which) -> {
                    File picked = entries.get(which);
                    if (picked.isDirectory()) {
                        show(picked);
                    } else if (listener != null) {
                        listener.onFilePicked(picked.getPath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (mode == DIRECTORY && listener != null) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onFilePicked(dir.getPath()));
        }
        builder.show();
    }
}
