// Stand-in for the hint overlay library (com.github.mreram:showcaseview), which no registry here serves.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    /** Called once the overlay is gone, with the view it pointed at. */
    void onDismiss(View view);
}
