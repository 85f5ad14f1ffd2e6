package ru.selnetec.lk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.selnetec.screenbuilder.ScreenBuilder;

import templates.ExtElement;

/**
 * Показывает один экран, id которого пришёл в ScreenBuilder.SCREEN_ID.
 */
public class BlankActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenId = getIntent().getIntExtra(ScreenBuilder.SCREEN_ID, 0);
        ExtElement screen = ScreenBuilder.getInstance().build(getLayoutInflater(), screenId);
        if (screen != null) {
            setContentView(screen.getView());
        }
    }
}
