/*
 * Lets the user browse directories and returns the chosen path to the caller. onCreate sets the
 * layout, then readArguments reads the AcceptRoot, Path and IgnorePath extras and attaches a
 * FileAdapter. bindViews then finds the views and loads the first directory, and bindListeners
 * hooks up list clicks; this order matters because loadDirectory needs both the adapter and the
 * path view. A row click reloads the list for that directory and updates path, and OK or Cancel
 * ends the activity with path in the result.
 */
package com.privilia.mobile.android.util21.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds;
import com.privilia.mobile.android.util21.adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;

public class FileChooseActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Button okButton;
    private TextView pathView;
    private ListView listView;

    private String path;
    private boolean acceptRoot = false;
    private String ignorePath;
    /**
     * Filesystem root built from AppConstants.separator; it is compared by absolute path to decide
     * which navigation rows to add.
     */
    private File rootDir = new File(AppConstants.separator);
    /**
     * Parent of the shown directory, or null at the root. It is handed to the adapter as its
     * selected file, so that row is sorted and labelled as the parent.
     */
    private File parentDir;
    private FileAdapter adapter;

    private ArrayList<File> entries = new ArrayList<File>();

    /**
     * OK and Cancel both return the current path under the Path key; only the result code differs.
     */
    private void finishWithResult(int option) {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("Path", path);
        result.putExtras(bundle);
        setResult(option, result);
        super.finish();
    }

    /**
     * Rebuilds entries from scratch: navigation rows first, then visible subdirectories. Example:
     * for /sdcard/Music the list gets the root, then /sdcard as the parent. For /sdcard the parent
     * already is the root, so the root is added just once, as the parent row.
     */
    private void loadDirectory(String path) {
        pathView.setText(path);
        entries.clear();
        File dir = new File(path);

        if (!dir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
            File parent = dir.getParentFile();

            // Skips the separate root shortcut when the parent is the root, so the root is not
            // listed twice.
            if (!parent.getAbsolutePath().equals(rootDir.getAbsolutePath()))
                entries.add(rootDir);

            if (!dir.getAbsolutePath().equals(parent.getAbsolutePath()) &&
                    !dir.getAbsolutePath().equals(parent.getAbsolutePath())) {
                entries.add(parent);
                parentDir = parent;
            } else {
                parentDir = null;
            }
        } else
            parentDir = null;

        // listFiles returns null for a path it cannot read, which leaves only the navigation rows.
        File[] files = dir.listFiles();

        // Only visible subdirectories not matching the ignore prefix
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    String name = files[i].getName();
                    if (!name.startsWith(".") && (NumberParser.isEmpty(ignorePath) ||
                            !name.startsWith(ignorePath)))
                        entries.add(files[i]);
                }
            }
        }

        // The adapter copies entries. setSelectedFile must come before notifyDataSetChanged,
        // because the adapter sorts by the selected file there.
        adapter.setFiles(entries);
        adapter.setSelectedFile(parentDir);
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: with no Path extra, path falls back to the separator, so OK stays disabled unless
     * AcceptRoot was passed as true.
     */
    private void updateOkButton() {
        okButton.setEnabled(acceptRoot ||
                !AppConstants.separator.equals(path));
    }

    /**
     * Missing extras leave acceptRoot false and path null, and a null or empty path falls back to
     * the root separator. This must run after setContentView, since it looks up the list view.
     */
    public void readArguments() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            acceptRoot = extras.getBoolean("AcceptRoot");
            path = extras.getString("Path");
            ignorePath = extras.getString("IgnorePath");
        }
        if (NumberParser.isEmpty(path))
            path = AppConstants.separator;
        adapter = new FileAdapter(this);
        listView = (ListView) findViewById(ResourceIds.ViewIds.FileChooseListView);
        listView.setAdapter(adapter);
    }

    public void bindViews() {
        ((Button) findViewById(ResourceIds.ViewIds.FileChooseOKButton)).
                setOnClickListener(this);
        ((Button) findViewById(ResourceIds.ViewIds.FileChooseCancelButton)).
                setOnClickListener(this);
        pathView = (TextView) findViewById(ResourceIds.ViewIds.FileChoosePathTextView);
        okButton = (Button) findViewById(ResourceIds.ViewIds.FileChooseOKButton);

        // Runs only after pathView is found and readArguments has created the adapter.
        loadDirectory(path);
        updateOkButton();
    }

    public void bindListeners() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.ViewIds.FileChooseOKButton)
            finishWithResult(Activity.RESULT_OK);
        else if (view.getId() == ResourceIds.ViewIds.FileChooseCancelButton)
            finishWithResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceIds.LayoutIds.file_choose);
        readArguments();
        bindViews();
        bindListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Each row is a File from the adapter, so clicking the parent or root row moves up the
        // tree. path is updated after the reload so that updateOkButton checks the new directory.
        File dir = (File) adapter.getItem(position);
        loadDirectory(dir.getAbsolutePath());
        path = dir.getAbsolutePath();
        updateOkButton();
    }

}
