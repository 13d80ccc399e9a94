/*
 * Shows a message as a long-duration toast built from toast_layout, with its text view set to the
 * comfortaa font, in place of the plain Toast look.
 */
package spencerstudios.com.notepadmini;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
    public static void showToast(Context context, String message) {
        Toast toast = new Toast(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) layout.findViewById(R.id.tv_toast_text);
        // The font and layout are loaded afresh on each call.
        Typeface typeface = ResourcesCompat.getFont(context, R.font.comfortaa);
        textView.setTypeface(typeface);
        toast.setView(layout);
        textView.setText(message);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
