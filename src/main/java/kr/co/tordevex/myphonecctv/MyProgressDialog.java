package kr.co.tordevex.myphonecctv;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of the file transfers (horizontal bar or spinner, max 100).
 */
public class MyProgressDialog extends ProgressDialog {
    public MyProgressDialog(Context context) {
        super(context);
    }
}
