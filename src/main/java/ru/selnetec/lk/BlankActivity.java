package ru.selnetec.lk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.ScreenBuilder;

import templates.ExtElement;
import templates.ICallback;

/**
 * Показывает один экран, id которого пришёл в ScreenBuilder.SCREEN_ID, когда он есть в кэше.
 */
public class BlankActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int screenId = getIntent().getIntExtra(ScreenBuilder.SCREEN_ID, 0);
        // getElement answers from the cache or after fetching into it, so the screen is then cached.
        Logix.getInstance().getElement(screenId, new ICallback() {
            @Override
            public void success(Object element) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExtElement screen = ScreenBuilder.getInstance().build(getLayoutInflater(), screenId);
                        if (screen != null) {
                            setContentView(screen.getView());
                        }
                    }
                });
            }

            @Override
            public void failure() {
            }
        });
    }
}
