/*
 * Runs the notepad's one editing screen: a title, a body editor, a character and word count and a
 * working-directory label, with buttons and menu items to open, save, share, start a new file and
 * toggle read-only mode. Files are read from a full path returned by FileExplorer, and written as
 * name.txt into the directory stored under the current_working_directory preference; onStart falls
 * back to the external storage root when that directory is gone. Saving runs showSaveDialog, then
 * fileExists, then writeFile or showOverwriteDialog, and the finished media scan sets the title
 * and locks the editor. Text shared in as text/plain opens read-only and counts as unsaved.
 */
package spencerstudios.com.notepadmini;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;
import spencerstudios.com.transition.TransitionUtils;

/**
 * Single-screen editor. savedContent holds the editor text last loaded or saved, and comparing it with
 * the editor text decides whether to warn before quitting, opening another file or starting a new
 * one.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Mirrors bodyEditor's enabled state; each place that changes one also changes the other and
     * then calls updateEditColors so the edit icon and label match.
     */
    private boolean editable = true;
    private TextView titleView, workingDirView, charCountView, editLabel;
    private EditText bodyEditor;
    private ImageView editIcon;
    /**
     * prefsEditor is taken once in onCreate and used only by the hint's dismiss listener; other
     * preference writes open a fresh editor from prefs.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Static, so every instance of this activity shares it.
     */
    private static String savedContent;

    /**
     * Shown when name.txt already exists in the working directory: overwrite writes content over
     * it, and cancel reopens the save dialog so another name can be typed.
     */
    private void showOverwriteDialog(final String fileName, final String content) {
        String currentDir = prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString());

        // existingFile has no extension, so the message appends ".txt" to show the same path that
        // fileExists checked.
        final File existingFile = new File(currentDir, fileName);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("File Already Exists");
        dialog.setMessage("File \"" + existingFile.toString() + ".txt\" already exists");

        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                "overwrite",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        writeFile(fileName, content);
                        dialog.dismiss();
                    }
                });

        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                "cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showSaveDialog();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * fileName is a full path, as returned by the file picker. The title is set with the body, so a
     * read failure leaves both as they were. A loaded file opens read-only.
     */
    private void readFile(String fileName) {
        BufferedReader reader = null;

        try {
            File fileToRead = new File(fileName);
            String title = fileToRead.getName();

            // FileReader decodes with the platform default charset, the same one writeFile encodes
            // with.
            reader = new BufferedReader(new FileReader(fileToRead));

            StringBuilder result = new StringBuilder();
            String line;

            // readLine strips \n, \r or \r\n, so every line comes back ending in \n: "a\r\nb\r\n"
            // becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }

            String trimmed;

            // Drops the one \n added after the last line, so "a\nb" and "a\nb\n" both load as
            // "a\nb"; an empty file gives "" and skips the substring with a negative end.
            if (result.length() > 0)
                trimmed = result.substring(0, result.length() - 1);
            else
                trimmed = "";

            // setText fires the TextWatcher, which refreshes the character and word count.
            bodyEditor.setText(trimmed);
            titleView.setText(title);
            editable = false;
            bodyEditor.setEnabled(false);
            updateEditColors();
            // Read back from the editor after setText, so later comparisons see exactly the text
            // the editor holds.
            savedContent = bodyEditor.getText().toString();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage(e.getMessage());
        } finally {
            // reader stays null when the FileReader constructor failed, and then there is nothing
            // to close.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * fileName comes without an extension, and ".txt" is appended here just as fileExists does;
     * content is the trimmed body from the save dialog.
     */
    private void writeFile(final String fileName, String content) {
        FileOutputStream outputStream = null;

        String currentDir = prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString());
        final File targetFile = new File(currentDir, fileName.concat(".txt"));

        try {
            // Opening truncates an existing file; if it can't be opened, the error is shown and
            // nothing else changes, savedContent and the title included.
            outputStream = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showMessage(e.getMessage());
            return;
        }

        try {
            outputStream.write(content.getBytes());
            // Set from the untrimmed editor text, not from content, so right after a save the
            // editor compares equal even when surrounding whitespace was left out of the file.
            savedContent = bodyEditor.getText().toString();


            // The title change and the switch to read-only wait for the scan callback; if write
            // throws, no scan is requested and the editor stays writable.
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{targetFile.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, Uri uri) {
                            // Views may only be touched on the UI thread, and the scan callback is
                            // not guaranteed to run there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The title becomes the saved file's name with its extension,
                                    // e.g. notes.txt, which showSaveDialog later strips to prefill
                                    // the name field.
                                    titleView.setText(new File(path).getName());
                                    ToastHelper.showToast(getApplicationContext(), "saved at: " + path);
                                    editable = false;
                                    bodyEditor.setEnabled(false);
                                    updateEditColors();
                                }
                            });
                        }
                    }
            );
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showToast(getApplicationContext(), e.getMessage());
        }

        // Closed after the scan request.
        try {
            // Runs whether or not the write succeeded; outputStream can't be null here because a
            // failed open has already returned.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showToast(getApplicationContext(), e.getMessage());
        }
    }

    /**
     * forResult true opens FileExplorer to pick a file to open under request code 1000, handled in
     * onActivityResult; false opens it to choose a working directory with no result, and onStart
     * later rereads the directory preference.
     */
    private void browseFiles(final boolean forResult) {
        // Warns only when the editor differs from savedContent; Proceed then starts the same
        // intents as the else branch below.
        if (!savedContent.equals(bodyEditor.getText().toString())) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Content Has Changed");
            dialog.setMessage("file content has changed, any unsaved changes will be lost" + (forResult ? " if you open a new file" : " if you select a different working directory that isn't the same as this file is currently saved to"));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    "Proceed",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (forResult) {
                                Intent intent = new Intent(MainActivity.this, FileExplorer.class);
                                intent.putExtra("working_directory", false);
                                startActivityForResult(intent, 1000);
                            } else {
                                Intent intent = new Intent(MainActivity.this, FileExplorer.class);
                                intent.putExtra("working_directory", true);
                                startActivity(intent);
                            }
                            TransitionUtils.applySlideLeft(MainActivity.this);
                        }
                    });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
        } else {
            if (forResult) {
                Intent intent = new Intent(MainActivity.this, FileExplorer.class);
                intent.putExtra("working_directory", false);
                startActivityForResult(intent, 1000);
            } else {
                Intent intent = new Intent(MainActivity.this, FileExplorer.class);
                intent.putExtra("working_directory", true);
                startActivity(intent);
            }
            TransitionUtils.applySlideLeft(MainActivity.this);
        }
    }

    /**
     * Builds the same path as writeFile: "notes" in directory dir checks dir/notes.txt.
     */
    private boolean fileExists(String fileName) {
        String currentDir = prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString());

        File file = new File(currentDir, fileName.concat(".txt"));

        return file.exists();
    }

    /**
     * Shows the working directory and a name field; save leads to writeFile for a new name, to
     * showOverwriteDialog for an existing one, and to showIllegalNameDialog for a name containing
     * "/".
     */
    private void showSaveDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Save File");

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.save_file_dialog, null);
        final EditText filenameInput = (EditText) dialogView.findViewById(R.id.et_save_filename);
        TextView dirTextView = (TextView) dialogView.findViewById(R.id.tv_save_dialog_dir);
        dialog.setView(dialogView);

        dirTextView.setText(prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString()));

        // Read from the title view: after a load or save it holds the file name, so "notes.txt"
        // prefills "notes".
        String content = titleView.getText().toString();

        // prefill the current file name without its ".txt" extension
        if (content.length() > 0 && content.endsWith(".txt") && !content.equals("New file")) {
            // Removes the four characters of ".txt" and puts the caret after the prefilled name.
            content = content.substring(0, content.length() - 4);
            filenameInput.setText(content);
            filenameInput.setSelection(content.length());
        }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is trimmed, so "  notes " saves as notes.txt; a blank name goes to the
                // toast below.
                String filenameText = filenameInput.getText().toString().trim();
                // Leading and trailing spaces and blank lines of the body are not written to the
                // file.
                String fileContent = bodyEditor.getText().toString().trim();

                if (filenameText.length() > 0) {
                    // Only "/" is rejected, since it would place the file in another directory;
                    // other characters are passed to the file system as they are.
                    if (!filenameText.contains("/")) {
                        if (!fileExists(filenameText))
                            writeFile(filenameText, fileContent);
                        else
                            showOverwriteDialog(filenameText, fileContent);
                    } else {
                        showIllegalNameDialog();
                        dialog.dismiss();
                    }
                } else
                    ToastHelper.showToast(getApplicationContext(), "file name must not be empty");
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Has a title and no message; okay returns to showSaveDialog so the name can be typed again.
     */
    private void showIllegalNameDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Illegal file name");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showSaveDialog();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the trimmed body as text/plain through ACTION_SEND; blank text sends nothing and shows
     * no message.
     */
    private void shareText() {
        String theText = bodyEditor.getText().toString().trim();

        if (theText.length() > 0) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, theText);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        }
    }

    /**
     * Teal while the editor is writable, gray while it is read-only; called after every change to
     * editable.
     */
    private void updateEditColors() {
        editIcon.setColorFilter(editable ? Color.parseColor("#009688") : Color.GRAY);
        editLabel.setTextColor(editable ? Color.parseColor("#009688") : Color.GRAY);
    }

    /**
     * Reached from onBackPressed only when the editor differs from savedContent; finishAffinity
     * also finishes the activities below this one in the task that share its affinity.
     */
    private void confirmQuit() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Content Has Changed");
        dialog.setMessage("file content has changed, any unsaved file changes will be lost. Are you sure you want to quit? ");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, quit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishAffinity();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reached from the New button only when there are unsaved edits; Yes clears the editor through
     * resetToNewFile.
     */
    private void confirmNewFile() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Content Has Changed");
        dialog.setMessage("file content has changed, any unsaved file changes will be lost. Start a new file anyway? ");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetToNewFile();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Leaves an empty, writable editor titled with the new_file string; savedContent becomes "",
     * so the empty editor counts as saved and the first keystroke counts as unsaved.
     */
    private void resetToNewFile() {
        titleView.setText(getResources().getString(R.string.new_file));
        bodyEditor.setText("");
        editable = true;
        bodyEditor.setEnabled(true);
        savedContent = "";
        updateEditColors();
    }

    void showMessage(String message) {
        ToastHelper.showToast(getApplicationContext(), message);
    }

    /**
     * Dispatches clicks by view id; ids not listed here are ignored.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_open:
                browseFiles(true);
                break;
            // Unlike the Save menu item, this button opens the dialog even when the body is blank.
            case R.id.btn_save:
                showSaveDialog();
                break;
            case R.id.btn_share:
                shareText();
                break;
            case R.id.btn_edit:
                // Unlocks a loaded or saved file for editing, or locks the current text;
                // savedContent is not touched.
                editable = !editable;
                bodyEditor.setEnabled(editable);
                updateEditColors();
                break;
            case R.id.btn_new:
                // With no edits since the last load, save or reset the editor is cleared at once;
                // otherwise confirmNewFile asks first.
                if (bodyEditor.getText().toString().equals(savedContent))
                    resetToNewFile();
                else
                    confirmNewFile();
                break;
            case R.id.ll_working_dir:
                browseFiles(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code used by browseFiles(true); any result other than RESULT_OK,
        // such as a cancelled pick, leaves the editor untouched.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // file_name carries the full path that readFile expects.
                String fileName = data.getStringExtra("file_name");
                readFile(fileName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same unsaved-content test as New; with no changes the app closes at once through
        // finishAffinity.
        if (!bodyEditor.getText().toString().equals(savedContent))
            confirmQuit();
        else
            finishAffinity();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Reset before any comparison with the editor; because the field is static, a value left
        // by an earlier instance would otherwise carry over.
        savedContent = "";

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        final LinearLayout workingDirLayout = (LinearLayout) findViewById(R.id.ll_working_dir);
        titleView = (TextView) findViewById(R.id.tv_title);
        workingDirView = (TextView) findViewById(R.id.tv_working_directory);
        bodyEditor = (EditText) findViewById(R.id.et_body);
        charCountView = (TextView) findViewById(R.id.tv_char_count);
        editIcon = (ImageView) findViewById(R.id.iv_edit);
        editLabel = (TextView) findViewById(R.id.tv_edit);

        // False when the key was never written, so the hint appears on every launch until it has
        // been dismissed once.
        boolean mainActivityHintShown = prefs.getBoolean("main_activity_hint_shown", false);

        if (!mainActivityHintShown) {
            Handler handler = new Handler();

            // Runs on the main thread 500 ms after onCreate and highlights the working-directory
            // row, the same ll_working_dir view that clickEvent handles.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GuideView.Builder(MainActivity.this)
                            .setTitle("Hint")
                            .setContentText("Tap here to select the current working directory")
                            .setTargetView(workingDirLayout)
                            .setGravity(Gravity.center)
                            .setDismissType(DismissType.anywhere)
                            .setGuideListener(new GuideListener() {
                                // remember that the hint was dismissed so it is shown only once
                                @Override
                                public void onDismiss(View view) {
                                    prefsEditor.putBoolean("main_activity_hint_shown", true).apply();
                                }
                            })
                            .build().show();
                }
            }, 500);
        }

        // Paints the starting state; editable starts out true.
        updateEditColors();

        bodyEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Recounts on every change, including setText from readFile, resetToNewFile and the
            // share intent.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Words are whitespace-separated runs of the trimmed text: "  two words " gives 2.
                // Blank text is special-cased to 0 because splitting "" yields one element.
                charCountView.setText(
                        String.format(
                                Locale.getDefault(),
                                "chars %d, words %d",
                                bodyEditor.getText().toString().length(),
                                bodyEditor.getText().toString().trim().length() > 0 ? bodyEditor.getText().toString().trim().split("\\s+").length : 0));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // handle share intent
        Intent receivedIntent = getIntent();
        // Only the intent that launched this activity is examined, and only here in onCreate.
        String action = receivedIntent.getAction();
        String type = receivedIntent.getType();

        // Handles only ACTION_SEND with a type of exactly text/plain; any other type, or an empty
        // or missing EXTRA_TEXT, leaves the blank new-file state.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);

                if (sharedText != null && sharedText.length() > 0) {
                    bodyEditor.setText(sharedText);
                    editable = false;
                    bodyEditor.setEnabled(false);
                    updateEditColors();
                    // Stays "" while the editor holds the shared text, so back, New and Open all
                    // warn until the text is saved.
                    savedContent = "";
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Open and Save here behave like btn_open and btn_save; the super call's result is
        // returned even when an item was handled.
        int id = item.getItemId();

        if (id == R.id.action_open) {
            browseFiles(true);
        }

        if (id == R.id.action_save) {
            // Blank or whitespace-only text shows a toast instead of the save dialog.
            if (bodyEditor.getText().toString().trim().length() > 0)
                showSaveDialog();
            else
                Toast.makeText(getApplicationContext(), "noting to save", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Runs on each return to the foreground, e.g. after the directory chooser started by
        // browseFiles(false), so the label always shows the current preference.
        super.onStart();

        String currentDir = prefs.getString("current_working_directory", Environment.getExternalStorageDirectory().toString());

        // A stored directory that no longer exists is replaced by the external storage root and
        // written back, so fileExists, writeFile and the save dialog all use the same fallback.
        if (!new File(currentDir).exists()) {
            currentDir = Environment.getExternalStorageDirectory().toString();
            prefs.edit().putString("current_working_directory", currentDir).apply();

        }

        workingDirView.setText(currentDir);
    }
}
