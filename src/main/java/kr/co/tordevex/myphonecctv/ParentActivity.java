package kr.co.tordevex.myphonecctv;

import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: it makes itself AppApplication's current activity when created and
 * resumed, so Utils.SendMessage, toasts and dialogs reach the screen that is showing.
 */
public class ParentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppApplication.setCurrentActivity(this);
    }

    /**
     * Receives Utils.SendMessage on the main thread; screens override it.
     */
    public void rxHandleMessage(Message msg) {
    }
}
