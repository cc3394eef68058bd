package com.prirarix.whistle.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Dialog with no title and a see-through window, to hold a loading view over the screen.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Must come before any content is set on the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without a transparent background, the dialog's own frame would show around the loading
        // view.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
