/*
 * Robolectric tests of the editor activity, each on a fresh instance started from an empty intent,
 * with the main hint already marked shown. Tests act through the Ui helpers (clicks, typing into
 * dialogs and pressing dialog buttons). They then check the body, the title, the working directory
 * label, toasts, files written under the storage root, and the intents started for the picker or
 * for sharing. The media scanner shadow registered on the class reports every scan as complete at
 * once, so any work waiting on that callback finishes inside the test.
 */
package spencerstudios.com.notepadmini;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.CompletingMediaScanner.class)
public class MainActivityTest {
    /**
     * The colour expected on the edit icon and label while the body is editable; gray is expected
     * when it is locked.
     */
    private static final int TEAL = Color.parseColor("#009688");

    /** Robolectric's media scanner never calls back; this one completes each scan at once, as a device does later. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        /**
         * Calls back synchronously with only the first path and a null uri, whatever the other
         * array entries hold.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], null);
        }
    }

    private File root;
    private SharedPreferences prefs;
    private MainActivity editor;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
        // Created up front because one test counts the root's entries and saves write into it.
        root.mkdirs();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("main_activity_hint_shown", true).apply();
        // An empty intent carries no shared text, so the editor starts on a new, editable file.
        editor = start(new Intent());
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private EditText body() {
        return (EditText) editor.findViewById(R.id.et_body);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private void save(String name) {
        // Opens the save dialog, types the name into its filename field and presses the positive
        // button.
        Ui.click(editor, R.id.btn_save);
        Ui.type(Ui.dialog(), R.id.et_save_filename, name);
        Ui.press(BUTTON_POSITIVE);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void assertEditable(boolean editable) {
        // Editable state shows in three places: whether the body is enabled, the SRC_ATOP tint on
        // iv_edit and the text colour of tv_edit. All three are teal when editable and gray when
        // locked.
        assertEquals(editable, body().isEnabled());
        int colour = editable ? TEAL : Color.GRAY;
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), ((ImageView) editor.findViewById(R.id.iv_edit)).getColorFilter());
        assertEquals(colour, ((TextView) editor.findViewById(R.id.tv_edit)).getCurrentTextColor());
    }

    private void assertStartedFolderPicker() {
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(FileExplorer.class.getName(), picker.getComponent().getClassName());
        // A working_directory extra of true marks the picker as started in folder mode.
        assertTrue(picker.getBooleanExtra("working_directory", false));
    }

    @Test
    public void counterCountsCharsAndWords() {
        // Spaces count as characters, so "  two words " gives 12 characters but only 2 words;
        // empty text gives 0 and 0.
        body().setText("  two words ");
        assertEquals("chars 12, words 2", text(R.id.tv_char_count));
        body().setText("");
        assertEquals("chars 0, words 0", text(R.id.tv_char_count));
    }

    @Test
    public void editToggleSwitchesReadOnlyAndColours() {
        assertEditable(true);
        Ui.click(editor, R.id.btn_edit);
        assertEditable(false);
        Ui.click(editor, R.id.btn_edit);
        assertEditable(true);
    }

    @Test
    public void saveWritesTrimmedBodyThenShowsNameReadOnly() throws Exception {
        body().setText("  hello  ");
        Ui.click(editor, R.id.btn_save);
        // The save dialog shows its title followed by the current working directory, here the
        // storage root.
        assertTrue(Ui.dialogText().startsWith("Save File\n" + root + "\n"));
        Ui.type(Ui.dialog(), R.id.et_save_filename, " notes ");
        Ui.press(BUTTON_POSITIVE);

        // The name " notes " is trimmed and given .txt, and the body "  hello  " is saved trimmed;
        // the title then shows the file name and editing is locked.
        File saved = new File(root, "notes.txt");
        assertEquals("hello", read(saved));
        assertEquals("notes.txt", text(R.id.tv_title));
        assertTrue(ShadowToast.showedCustomToast("saved at: " + saved, R.id.tv_toast_text));
        assertEditable(false);
    }

    @Test
    public void saveRejectsEmptyAndIllegalNamesWithCustomToast() {
        body().setText("text");
        // A blank name gives a custom long toast whose text view uses the comfortaa font.
        save("  ");
        assertTrue(ShadowToast.showedCustomToast("file name must not be empty", R.id.tv_toast_text));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertSame(ResourcesCompat.getFont(editor, R.font.comfortaa), ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getTypeface());

        save("a/b");
        // A name containing a slash brings up an error dialog; okay returns to the save dialog,
        // and nothing has been written to the root.
        assertEquals("Illegal file name\nokay\n", Ui.dialogText());
        Ui.press(BUTTON_POSITIVE);
        assertTrue(Ui.dialogText().startsWith("Save File\n"));
        assertEquals(0, root.list().length);

        // a folder that can't be written to: nothing is saved, so the editor stays as it was
        prefs.edit().putString("current_working_directory", new File(root, "gone").toString()).apply();
        // With the stored folder missing, the title stays New file and editing stays on.
        save("notes");
        assertEquals("New file", text(R.id.tv_title));
        assertEditable(true);
    }

    @Test
    public void saveOverExistingFileAsksToOverwrite() throws Exception {
        File notes = new File(root, "notes.txt");
        Files.write(notes.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        body().setText("new");
        save("notes");
        // Saving onto an existing file asks first, naming its full path; the negative button
        // returns to the save dialog and leaves the old content in place.
        assertTrue(Ui.dialogText().startsWith("File Already Exists\nFile \"" + root + "/notes.txt\" already exists\n"));
        Ui.press(BUTTON_NEGATIVE);
        assertTrue(Ui.dialogText().startsWith("Save File\n"));
        assertEquals("old", read(notes));

        save("notes");
        // The positive button in the overwrite dialog replaces the content.
        Ui.press(BUTTON_POSITIVE);
        assertEquals("new", read(notes));
        // the save dialog now offers the saved name without ".txt"
        Ui.click(editor, R.id.btn_save);
        assertEquals("notes", ((TextView) Ui.dialog().findViewById(R.id.et_save_filename)).getText().toString());
    }

    @Test
    public void menuSaveOnBlankBodySavesNothing() {
        body().setText("   ");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // A blank body only gives a toast with the text shown here; no save dialog opens.
        assertEquals("noting to save", ShadowToast.getTextOfLatestToast());
        assertNull(Ui.dialog());
    }

    @Test
    public void openLoadsPickedFileReadOnly() throws Exception {
        Ui.click(editor, R.id.btn_open);
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // Open asks the picker for a result with request code 1000. The extra is read with a
        // default of true, so the assertion proves it was explicitly set to false (file mode).
        assertEquals(1000, request.requestCode);
        assertFalse(request.intent.getBooleanExtra("working_directory", true));

        File notes = new File(root, "notes.txt");
        Files.write(notes.toPath(), "line one\r\nline two\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("file_name", notes.toString()));
        // Loading turns CRLF into LF and drops the trailing newline; the title shows the file name
        // and the body is locked.
        assertEquals("line one\nline two", body().getText().toString());
        assertEquals("notes.txt", text(R.id.tv_title));
        assertEditable(false);

        shadowOf(editor).clickMenuItem(R.id.action_open);
        assertEquals(1000, shadowOf(editor).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void openWithUnsavedEditsAsksFirst() {
        body().setText("draft");
        Ui.click(editor, R.id.btn_open);
        assertTrue(Ui.dialogText().startsWith("Content Has Changed\n"));
        // With unsaved text, opening asks first; the negative button starts nothing.
        Ui.press(BUTTON_NEGATIVE);
        assertNull(shadowOf(editor).getNextStartedActivity());

        shadowOf(editor).clickMenuItem(R.id.action_open);
        assertTrue(Ui.dialogText().startsWith("Content Has Changed\n"));
        // Through the menu, the positive button proceeds to the picker request.
        Ui.press(BUTTON_POSITIVE);
        assertEquals(1000, shadowOf(editor).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void newFileResetsAndAsksWhenUnsaved() {
        body().setText("draft");
        // The body is locked before the reset, so the reset is seen to re-enable editing.
        Ui.click(editor, R.id.btn_edit);
        Ui.click(editor, R.id.btn_new);
        assertTrue(Ui.dialogText().contains("Start a new file anyway?"));
        Ui.press(BUTTON_POSITIVE);
        assertEquals("", body().getText().toString());
        assertEquals("New file", text(R.id.tv_title));
        assertEditable(true);

        DialogInterface asked = Ui.dialog();
        // After the reset nothing is unsaved, so pressing new again opens no dialog and the latest
        // dialog is still the earlier one.
        Ui.click(editor, R.id.btn_new);
        assertSame(asked, Ui.dialog());
    }

    @Test
    public void shareSendsTrimmedBodyAndNothingWhenBlank() {
        body().setText("   ");
        Ui.click(editor, R.id.btn_share);
        // A blank body shares nothing.
        assertNull(shadowOf(editor).getNextStartedActivity());

        body().setText("  shared text ");
        Ui.click(editor, R.id.btn_share);
        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("shared text", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void receivedTextOpensReadOnlyAsUnsaved() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app");
        // The manifest routes plain-text sends to the editor.
        assertEquals(MainActivity.class.getName(), editor.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        editor = start(send);
        // Received text is shown locked and counts as unsaved, so back asks before quitting.
        assertEquals("from another app", body().getText().toString());
        assertEditable(false);
        editor.onBackPressed();
        assertTrue(Ui.dialogText().contains("Yes, quit"));
    }

    @Test
    public void workingDirectoryOpensFolderPickerAndFallsBackToRoot() {
        Ui.click(editor, R.id.ll_working_dir);
        assertStartedFolderPicker();

        File docs = new File(root, "docs");
        docs.mkdirs();
        prefs.edit().putString("current_working_directory", docs.toString()).apply();
        // A stored folder that exists is shown on start.
        editor = start(new Intent());
        assertEquals(docs.toString(), text(R.id.tv_working_directory));

        // Once that folder is deleted, a new start falls back to the root and stores the root.
        docs.delete();
        editor = start(new Intent());
        assertEquals(root.toString(), text(R.id.tv_working_directory));
        assertEquals(root.toString(), prefs.getString("current_working_directory", null));

        body().setText("draft");
        Ui.click(editor, R.id.ll_working_dir);
        // Unsaved text makes the working-directory view ask first; the positive button then opens
        // the folder picker.
        assertTrue(Ui.dialogText().startsWith("Content Has Changed\n"));
        Ui.press(BUTTON_POSITIVE);
        assertStartedFolderPicker();
    }

    @Test
    public void backQuitsAndAsksWhenUnsaved() {
        body().setText("draft");
        // With unsaved text, back asks first: the negative button keeps the editor and the
        // positive button finishes it.
        editor.onBackPressed();
        assertTrue(Ui.dialogText().startsWith("Content Has Changed\n"));
        Ui.press(BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        Ui.press(BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        editor = start(new Intent());
        // An untouched editor finishes on back without asking.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void hintShowsOnceAfterDelayUntilDismissed() {
        prefs.edit().putBoolean("main_activity_hint_shown", false).apply();
        editor = start(new Intent());
        // The hint does not appear at start, only after the main looper runs 500 ms; the flag
        // stays false while it is showing.
        assertNull(Ui.hint(editor));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(Ui.hint(editor));
        assertEquals("Hint\nTap here to select the current working directory\n", Ui.texts(Ui.hint(editor)));
        assertFalse(prefs.getBoolean("main_activity_hint_shown", false));

        // Dismissing the hint stores the flag, so a later start shows no hint even after the
        // delay.
        Ui.hint(editor).performClick();
        assertNull(Ui.hint(editor));
        assertTrue(prefs.getBoolean("main_activity_hint_shown", false));
        editor = start(new Intent());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(Ui.hint(editor));
    }
}
