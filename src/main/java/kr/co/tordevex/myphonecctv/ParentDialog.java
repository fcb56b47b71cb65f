package kr.co.tordevex.myphonecctv;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * Base of the settings dialogs: createHandler makes the dialog the target of
 * Utils.SendMessageDialog.
 */
public class ParentDialog extends Dialog {

    public ParentDialog(@NonNull Context context) {
        super(context);
    }

    protected void createHandler(ParentDialog dialog) {
        AppApplication.setCurrentDialog(dialog);
    }

    /**
     * Every layout has its own close button, so the dialog has no title and takes the full width.
     */
    protected void setContentViewAttr(@LayoutRes int id) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(id);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Receives Utils.SendMessageDialog on the main thread; dialogs override it.
     */
    public void rxHandleMessage(Message msg) {
    }
}
