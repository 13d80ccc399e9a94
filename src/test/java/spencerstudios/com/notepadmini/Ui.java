/*
 * Helpers that drive Robolectric tests like a user would. Clicks and presses run queued
 * main-looper work before returning, so tests can assert on the result straight away. Dialog
 * helpers act on the most recently shown dialog. Text reading walks a view tree depth-first, and
 * hint lookup scans the window's top-level children.
 */
package spencerstudios.com.notepadmini;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** Test helpers: a user's clicks, the latest dialog's texts and buttons, the hint overlay of a screen. */
final class Ui {
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the tasks the click posted, such as dialogs or hints shown through the looper.
        ShadowLooper.idleMainLooper();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the latest dialog shows, title, message and buttons, one a line. */
    static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    static void press(int whichButton) {
        Dialog dialog = dialog();
        // Covers both platform and support alert dialogs; any other dialog class fails the cast.
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(whichButton)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(whichButton);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** The hint overlay over the activity, or null. */
    static GuideView hint(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only direct children are checked, since GuideView.show adds itself straight to the decor
        // view.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof GuideView)
                return (GuideView) decor.getChildAt(i);
        return null;
    }

    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // Skips text that is not visible, so hidden views add nothing; a parent's text comes
        // before its children's.
        if (view instanceof TextView && view.isShown())
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
