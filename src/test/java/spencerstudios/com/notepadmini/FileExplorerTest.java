/*
 * Robolectric tests of the file picker opened from the editor, run over a small tree on emulated
 * external storage. Each test clicks an editor view, builds the picker from the intent the editor
 * started, and then drives it through helpers. These helpers read row names from the list adapter,
 * tap rows by name, type search text and check pending transition animations. setUp marks both
 * first-run hints as shown, so no hint overlay covers the views under test except where the hint
 * test clears a flag.
 */
package spencerstudios.com.notepadmini;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import spencerstudios.com.transition.AnimIds;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    private File root;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> editor;
    /**
     * Assigned by open; list, names, tap, text, search and assertTransition all read it, so open
     * must run first in each test.
     */
    private FileExplorer picker;

    @Before
    public void setUp() throws IOException {
        // External storage as emulated by Robolectric; the tree below gives a nested folder, two
        // .txt files whose names start with different letter cases, and a non-.txt file.
        root = Environment.getExternalStorageDirectory();
        new File(root, "docs").mkdirs();
        new File(root, "docs/inner.txt").createNewFile();
        new File(root, "beta.txt").createNewFile();
        new File(root, "Alpha.txt").createNewFile();
        new File(root, "notes.md").createNewFile();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both flags are written so that neither the editor nor the picker shows its first-run
        // hint.
        prefs.edit().putBoolean("main_activity_hint_shown", true).putBoolean("file_explorer_hint_shown", true).apply();
        // Kept as a controller rather than an activity so that a test can later drive the editor's
        // lifecycle.
        editor = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the picker from the editor: btn_open for a file, ll_working_dir for a folder. */
    private FileExplorer open(int editorViewId) {
        Ui.click(editor.get(), editorViewId);
        // The picker is built from the editor's next started intent, so whatever mode extras the
        // clicked view set reach the picker as on a device.
        picker = Robolectric.buildActivity(FileExplorer.class, shadowOf(editor.get()).getNextStartedActivity()).setup().get();
        return picker;
    }

    private ListView list() {
        return (ListView) picker.findViewById(R.id.lv_files);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Inflates a fresh row for each adapter position and reads its tv_file label, which gives
        // the order shown after any search filter.
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            names.add(((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.tv_file)).getText().toString());
        return names;
    }

    private void tap(String name) {
        // The name must be listed; its position is used both for the row view and for the click.
        int position = names().indexOf(name);
        // performItemClick runs the list's item click listener as a real tap would.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    private void search(String query) {
        ((EditText) picker.findViewById(R.id.et_search)).setText(query);
    }

    private void assertTransition(ShadowActivity activity, String enter, String exit) {
        // The ids are resolved back to entry and type names, so the check holds whatever numeric
        // ids the resources received. The last line also requires the enter id to be of type anim.
        assertEquals(enter, picker.getResources().getResourceEntryName(activity.getPendingTransitionEnterAnimationResourceId()));
        assertEquals(exit, picker.getResources().getResourceEntryName(activity.getPendingTransitionExitAnimationResourceId()));
        assertEquals("anim", picker.getResources().getResourceTypeName(activity.getPendingTransitionEnterAnimationResourceId()));
    }

    @Test
    public void browseListsFoldersAndTextFilesSortedWithIcons() {
        open(R.id.ll_working_dir);
        // notes.md is not listed, while the .txt files and the folder are; the path label shows
        // the storage root.
        assertEquals(Arrays.asList("Alpha.txt", "beta.txt", "docs"), names());
        assertEquals(root.toString(), text(R.id.tv_path));
        ImageView fileIcon = (ImageView) list().getAdapter().getView(0, null, list()).findViewById(R.id.iv_file_type);
        ImageView folderIcon = (ImageView) list().getAdapter().getView(2, null, list()).findViewById(R.id.iv_file_type);
        // getCreatedFromResId reveals which drawable resource each row's icon came from: txt for a
        // file and the folder icon for docs.
        assertEquals(R.drawable.txt, shadowOf(fileIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_folder_black_24dp, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void folderTapEntersAndBackClimbsThenLeaves() {
        open(R.id.ll_working_dir);
        tap("docs");
        assertEquals(Arrays.asList("inner.txt"), names());
        assertEquals(new File(root, "docs").toString(), text(R.id.tv_path));
        // The first back press climbs from docs to the root and keeps the picker open; the second,
        // at the root, finishes it with the slide-out transition.
        picker.onBackPressed();
        assertEquals(root.toString(), text(R.id.tv_path));
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertTransition(shadowOf(picker), "slide_in_left", "slide_out_right");
    }

    @Test
    public void transitionsUseTheSlideAnimationsOfTheirNames() {
        // The ids from AnimIds must equal this app's R.anim ids for the transitions below to
        // resolve to the slide animations of those names.
        assertEquals(R.anim.slide_left_enter, AnimIds.Anim.slide_left_enter);
        assertEquals(R.anim.slide_in_left, AnimIds.Anim.slide_in_left);
        open(R.id.ll_working_dir);
        // Starting the picker leaves a slide-left pending transition on the editor; closing with
        // iv_close finishes the picker with the same slide-out as back.
        assertTransition(shadowOf(editor.get()), "slide_left_enter", "slide_left_exit");
        Ui.click(picker, R.id.iv_close);
        assertTrue(picker.isFinishing());
        assertTransition(shadowOf(picker), "slide_in_left", "slide_out_right");
    }

    @Test
    public void fileModeReturnsFullPathAndStoresItsFolder() {
        open(R.id.btn_open);
        // Opening from btn_open gives file mode: the title reads Select File and both the
        // folder-select tick and the new-folder icon are hidden.
        assertEquals("Select File", text(R.id.tv_file_select_title));
        assertEquals(View.GONE, picker.findViewById(R.id.fab_select_dir).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.iv_new_folder).getVisibility());
        tap("docs");
        tap("inner.txt");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the full path of the tapped file, and the file's folder is stored as
        // the working directory.
        assertEquals(new File(root, "docs/inner.txt").toString(), shadowOf(picker).getResultIntent().getStringExtra("file_name"));
        assertEquals(new File(root, "docs").toString(), prefs.getString("current_working_directory", null));
    }

    @Test
    public void folderModeTickStoresFolderShownByEditor() {
        open(R.id.ll_working_dir);
        assertEquals("Select Folder", text(R.id.tv_file_select_title));
        // In folder mode tapping a file neither returns it nor finishes the picker.
        tap("Alpha.txt");
        assertFalse(picker.isFinishing());
        tap("docs");
        Ui.click(picker, R.id.fab_select_dir);
        assertTrue(picker.isFinishing());
        // The editor is taken back through pause, stop, restart and resume as when returning from
        // the picker, after which it must show the chosen folder.
        editor.pause().stop().restart().resume();
        assertEquals(new File(root, "docs").toString(), ((TextView) editor.get().findViewById(R.id.tv_working_directory)).getText().toString());
    }

    @Test
    public void searchFiltersByTrimmedCaseInsensitiveQuery() {
        open(R.id.ll_working_dir);
        // Surrounding spaces and upper case in the query still match Alpha.txt.
        search(" ALPHA ");
        assertEquals(Arrays.asList("Alpha.txt"), names());
        search("DOC");
        assertEquals(Arrays.asList("docs"), names());
        tap("docs");
        assertEquals(new File(root, "docs").toString(), text(R.id.tv_path));
        // After entering docs, clearing the query lists that folder's whole content.
        search("");
        assertEquals(Arrays.asList("inner.txt"), names());
    }

    @Test
    public void newFolderIsCreatedOnceAndIllegalOrBlankNamesAreNot() {
        open(R.id.ll_working_dir);
        Ui.click(picker, R.id.iv_new_folder);
        assertTrue(Ui.dialogText().startsWith("New Folder\n"));
        Ui.type(Ui.dialog(), R.id.et_new_folder_name, " new ");
        // The typed name has surrounding spaces; the folder is created as new and appears last in
        // the list, with a toast.
        Ui.press(BUTTON_POSITIVE);
        assertTrue(new File(root, "new").isDirectory());
        assertEquals(Arrays.asList("Alpha.txt", "beta.txt", "docs", "new"), names());
        assertTrue(ShadowToast.showedToast("new folder created"));

        Ui.click(picker, R.id.iv_new_folder);
        Ui.type(Ui.dialog(), R.id.et_new_folder_name, "new");
        Ui.press(BUTTON_POSITIVE);
        // A second folder with the same name is refused with a toast.
        assertEquals("folder already exists!", ShadowToast.getTextOfLatestToast());

        Ui.click(picker, R.id.iv_new_folder);
        Ui.type(Ui.dialog(), R.id.et_new_folder_name, "a/b");
        Ui.press(BUTTON_POSITIVE);
        // A name containing a slash brings up an error dialog; its okay button leads back to the
        // New Folder dialog.
        assertEquals("Illegal file name\nokay\n", Ui.dialogText());
        Ui.press(BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().startsWith("New Folder\n"));
        Ui.type(Ui.dialog(), R.id.et_new_folder_name, "   ");
        Ui.press(BUTTON_POSITIVE);
        assertFalse(new File(root, "a").exists());
        // A blank name creates nothing: the root still holds only docs, beta.txt, Alpha.txt,
        // notes.md and new.
        assertEquals(5, root.list().length);
    }

    @Test
    public void hintsShowInFolderModeUntilBothAreDismissed() {
        // Only the picker's hint flag is cleared; the editor's stays set.
        prefs.edit().putBoolean("file_explorer_hint_shown", false).apply();
        open(R.id.btn_open);
        // File mode shows no hint even while the flag is unset.
        assertNull(Ui.hint(picker));

        open(R.id.ll_working_dir);
        assertEquals("Hint\nTap here to add a new folder\n", Ui.texts(Ui.hint(picker)));
        Ui.hint(picker).performClick();
        assertEquals("Hint\nOnce you've chosen your working directory, click the tick\n", Ui.texts(Ui.hint(picker)));
        // The flag stays false after the first hint is dismissed and is written only once the
        // second one is.
        assertFalse(prefs.getBoolean("file_explorer_hint_shown", false));
        Ui.hint(picker).performClick();
        assertNull(Ui.hint(picker));
        assertTrue(prefs.getBoolean("file_explorer_hint_shown", false));

        open(R.id.ll_working_dir);
        assertNull(Ui.hint(picker));
    }
}
