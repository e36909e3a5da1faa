package ca.quanebex.damma;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Tells the user that a newer version of the app is available; OK closes the screen.
 */
public class DammaNewVersionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damma_new_version);
    }

    /**
     * Public and taking a View, as a layout onClick handler must be; it only closes this notice.
     */
    public void okBtnClick(View view) {
        finish();
    }
}
