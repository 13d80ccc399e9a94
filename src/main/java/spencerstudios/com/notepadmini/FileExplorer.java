/*
 * Lets the user browse folders to pick either a working folder or a .txt file, depending on the
 * launch intent's "working_directory" extra. The folder being viewed is kept in the static
 * currentPath. loadFileList reads that folder into a sorted list, and refreshList binds the list
 * to the ListView. Row taps, back presses and the new-folder dialog change currentPath or the
 * disk, then call refreshList. A search box filters the loaded list by name without reading the
 * disk again. The chosen folder, or the folder of a chosen file, is saved under
 * "current_working_directory" in default shared preferences, and the next launch starts there.
 */
package spencerstudios.com.notepadmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;
import spencerstudios.com.transition.TransitionUtils;

public class FileExplorer extends AppCompatActivity {

    private FloatingActionButton selectDirButton;
    private ImageView newFolderButton;

    /**
     * Static, so it is shared by every instance and outlives the activity; onCreate overwrites it
     * from preferences, so a value left from an earlier visit is replaced on launch.
     */
    private static String currentPath = "";
    private TextView pathView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * The list that the adapter and the search filter read from; after loadFileList it is the same
     * object as loadedFiles, so every reload changes it in place.
     */
    private List<FileEntry> files;
    /**
     * Reused buffer for search hits, cleared and refilled on every text change.
     */
    private List<FileEntry> filteredFiles;
    private List<FileEntry> loadedFiles;
    private ListView fileList;
    private EditText searchInput;

    /**
     * Handles the close and new-folder icons by view id and ignores other ids; the slide
     * transition is applied right after finish so it replaces the default exit animation.
     */
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                TransitionUtils.applySlideInLeft(this);
                break;
            case R.id.iv_new_folder:
                showNewFolderDialog();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time until currentPath equals the external storage root as
        // an exact string, and only there does it leave the activity. Example: ROOT/Notes/Work
        // goes to ROOT/Notes, then ROOT, then closes.
        if (!currentPath.equals(Environment.getExternalStorageDirectory().toString())) {
            currentPath = new File(currentPath).getParent();
            refreshList();
            // Clearing the search after the reload means that, if the watcher fires, it filters
            // the new folder's list with an empty query, which keeps every entry.
            searchInput.setText("");
        } else {
            super.onBackPressed();
            TransitionUtils.applySlideInLeft(this);
        }
    }

    /**
     * Must run before the first loadFileList, which writes the path into pathView.
     */
    private void initViews() {
        fileList = (ListView) findViewById(R.id.lv_files);
        pathView = (TextView) findViewById(R.id.tv_path);

    }

    /**
     * Create and show a new folder dialog
     */
    private void showNewFolderDialog() {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        View rootView = LayoutInflater.from(this).inflate(R.layout.new_folder_dialog, null);
        final EditText nameInput = (EditText) rootView.findViewById(R.id.et_new_folder_name);
        dialog.setView(rootView);
        dialog.setTitle("New Folder");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A blank or whitespace-only name only closes the dialog. A name containing '/' is
                // rejected because File would treat it as a nested path.
                String name = nameInput.getText().toString().trim();
                if (name.length() > 0) {
                    if (!name.contains("/")) {
                        // Clears any search so the filter does not hide the new folder.
                        searchInput.setText("");
                        createFolder(name);
                    } else {
                        showIllegalNameDialog();
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * In the event somebody enters a '/' character
     */
    private void showIllegalNameDialog() {
        // Its only button reopens a fresh new-folder dialog so the user can type the name again.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Illegal file name");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showNewFolderDialog();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Creates name under currentPath. An existing file or folder with that name is reported and
     * left alone. Otherwise, a false result from mkdirs is reported as a failure, and success
     * reloads the list.
     */
    private void createFolder(String name) {
        boolean valid = false;
        File file = new File(currentPath, name);
        if (!file.exists()) {
            valid = file.mkdirs();
        } else {
            showToast("folder already exists!");
            return;
        }
        if (!valid) {
            showToast("unable to create new folder");
        } else {
            refreshList();
            showToast("new folder created");
        }
    }

    private void showToast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds loadedFiles in place from currentPath and returns that same list object. It keeps
     * subfolders and files ending in ".txt"; the check is case-sensitive, so NOTES.TXT is dropped.
     * It also updates the path label.
     */
    private List<FileEntry> loadFileList() {
        loadedFiles.clear();
        File file = new File(currentPath);

        // listFiles() returns null when the directory cannot be read
        File[] entries = file.listFiles();
        // An unreadable or missing folder therefore shows as empty instead of failing.
        if (entries != null) {
            for (File f : entries) {
                if ((f.isFile() && f.getName().endsWith(".txt")) || f.isDirectory()) {
                    loadedFiles.add(new FileEntry(f.getName(), f.isDirectory()));
                }

            }
        }
        pathView.setText(file.toString());

        // Sort entries by name
        Collections.sort(loadedFiles, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry entry0, FileEntry entry1) {
                return entry0.getName().compareTo(entry1.getName());
            }
        });

        return loadedFiles;
    }

    private void refreshList() {
        // Reload the file list
        files = loadFileList();
        // A new adapter each time binds the freshly loaded entries and replaces any filtered view.
        fileList.setAdapter(new FileListAdapter(FileExplorer.this, files));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        selectDirButton = (FloatingActionButton) findViewById(R.id.fab_select_dir);
        newFolderButton = (ImageView) findViewById(R.id.iv_new_folder);
        TextView title = (TextView) findViewById(R.id.tv_file_select_title);
        searchInput = (EditText) findViewById(R.id.et_search);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        Intent launchIntent = getIntent();
        // The extra defaults to true, so a launch without it picks a folder; false switches to
        // picking a .txt file and hides both folder buttons.
        final boolean selectingDirectory = launchIntent.getBooleanExtra("working_directory", true);
        title.setText(selectingDirectory ? "Select Folder" : "Select File");

        if (selectingDirectory) {
            // The first-run hints are chained. Dismissing the add-folder hint shows the
            // working-directory hint, and only that second dismissal sets the flag, so leaving
            // early shows both hints again next time.
            if (!prefs.getBoolean("file_explorer_hint_shown", false)) {
                showAddFolderHint();
            }
            selectDirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Select the folder as the current working directory
                    prefsEditor.putString("current_working_directory", currentPath).apply();
                    finish();
                    TransitionUtils.applySlideInLeft(FileExplorer.this);
                }
            });
        } else {
            selectDirButton.setVisibility(View.GONE);
            newFolderButton.setVisibility(View.GONE);
        }
        initViews();

        // Get the start path from prefs or start at external storage root
        currentPath = prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString());
        filteredFiles = new ArrayList<>();
        loadedFiles = new ArrayList<>();
        // Both this call and refreshList fill the same loadedFiles list, so the second call
        // repeats the scan and binds the result.
        files = loadFileList();
        refreshList();
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The name is read from the tapped row rather than looked up by position, so it
                // stays correct while the list shows search results, whose positions differ from
                // files.
                TextView fileOrFolder = (TextView) view.findViewById(R.id.tv_file);
                String filename = fileOrFolder.getText().toString();
                File sel = new File(currentPath, filename);

                // If the selection is a regular file
                if (sel.isFile()) {
                    // In folder mode, tapping a file does nothing.
                    if (!selectingDirectory) {
                        Intent intent = new Intent();
                        // The caller receives the file's full path under "file_name" with
                        // RESULT_OK.
                        intent.putExtra("file_name", sel.toString());
                        setResult(Activity.RESULT_OK, intent);
                        // Remember the directory the file was picked from
                        prefsEditor.putString("current_working_directory", currentPath).apply();
                        finish();
                    }

                } else {
                    // Anything that is not a regular file, normally a folder, becomes the new
                    // currentPath.
                    currentPath = sel.toString();

                    // Reload the file list
                    refreshList();
                    searchInput.setText("");
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Search filter
                filteredFiles.clear();
                String query = searchInput.getText().toString().trim().toLowerCase();
                for (int index = 0; index < files.size(); index++) {
                    if (files.get(index).getName().toLowerCase().contains(query)) {
                        filteredFiles.add(files.get(index));
                    }
                }
                // Binds the filtered buffer and leaves files intact, so widening the query brings
                // hidden entries back.
                fileList.setAdapter(new FileListAdapter(FileExplorer.this, filteredFiles));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do Nothing
            }
        });
    }

    /**
     * Second first-run hint, pointed at the select button; dismissing it records that both hints
     * were seen.
     */
    void showWorkingDirectoryHint() {
        new GuideView.Builder(FileExplorer.this)
                .setTitle("Hint")
                .setContentText("Once you've chosen your working directory, click the tick")
                .setTargetView(selectDirButton)
                .setGravity(Gravity.center)
                .setDismissType(DismissType.anywhere)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        prefsEditor.putBoolean("file_explorer_hint_shown", true).apply();
                    }
                })
                .build()
                .show();
    }

    /**
     * First first-run hint, pointed at the new-folder icon; dismissing it shows the
     * working-directory hint.
     */
    void showAddFolderHint() {
        new GuideView.Builder(this)
                .setTitle("Hint")
                .setContentText("Tap here to add a new folder")
                .setTargetView(newFolderButton)
                .setGravity(Gravity.center)
                .setDismissType(DismissType.anywhere)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        showWorkingDirectoryHint();
                    }
                })
                .build()
                .show();
    }
}
