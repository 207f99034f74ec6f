package ui.base.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//base of the start screen
public class BaseActivity extends AppCompatActivity {

    // the screen's title bar is its action bar
    public ActionBar getTitleBar() {
        return getSupportActionBar();
    }
}
