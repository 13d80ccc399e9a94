// Stand-in for the hint overlay library (com.github.mreram:showcaseview), which no registry here serves:
// only the members this app calls. show() lays a dimmed overlay over the activity's window with the
// title and text next to the target view; a touch anywhere removes it and then calls the listener.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {
    private final View targetView;
    private final GuideListener guideListener;
    private final TextView messageView;

    private GuideView(Builder builder) {
        super(builder.context);
        targetView = builder.targetView;
        guideListener = builder.guideListener;
        setBackgroundColor(0xB3000000);
        messageView = new TextView(builder.context);
        messageView.setText(builder.title + "\n" + builder.contentText);
        messageView.setTextColor(Color.BLACK);
        messageView.setBackgroundColor(Color.WHITE);
        messageView.setPadding(32, 32, 32, 32);
        addView(messageView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show() {
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        // centred across; below a target in the upper half of the window, above one in the lower half
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (location[1] + targetView.getHeight() / 2 < decorView.getHeight() / 2) {
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
            params.topMargin = location[1] + targetView.getHeight();
        } else {
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM;
            params.bottomMargin = decorView.getHeight() - location[1];
        }
        messageView.setLayoutParams(params);
        decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (guideListener != null)
            guideListener.onDismiss(targetView);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        /** Gravity.center is the only placement. */
        public Builder setGravity(Gravity gravity) {
            return this;
        }

        /** DismissType.anywhere is the only way to dismiss. */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
