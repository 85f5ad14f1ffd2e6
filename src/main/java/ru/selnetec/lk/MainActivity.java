package ru.selnetec.lk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.selnetec.lk.application.MtsApplication;
import ru.selnetec.lk.splashprogress.IProgressView;
import ru.selnetec.lk.splashprogress.ProgressViewPresenter;
import ru.selnetec.logix.Logix;

/**
 * Главная активити: запускает Logix, показывает сплэш до первого экрана.
 */
public class MainActivity extends AppCompatActivity implements IProgressView {

    /** Данные пуша, с которым открыта активити. */
    public static final String EXTRA_PUSH_DATA = "push_data";

    private ProgressViewPresenter mPresenter;
    /** Пуш и сохранённые тихие пуши ждут загрузки Application: их запускает остановка сплэша. */
    private String mPendingPush;
    private boolean mPushesReplayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MtsApplication.get(this).activate(this);
        mPresenter = new ProgressViewPresenter(this);
        findViewById(R.id.error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.sendErrorReport();
            }
        });
        handlePush(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mPresenter.onPostCreate();
        Logix.getInstance().checkInternetEnabled();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePush(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
        Logix.getInstance().event(Logix.EventType.AWAKE);
        Logix.getInstance().syncevent(Logix.EventType.PUSH_RECEIVE);
    }

    @Override
    protected void onPause() {
        mPresenter.onPause();
        Logix.getInstance().event(Logix.EventType.PAUSE);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logix.getInstance().back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logix.getInstance().onActivityResultListener(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logix.getInstance().onRequestPermissionsResultListener(requestCode, permissions, grantResults);
    }

    private void handlePush(Intent intent) {
        String pushData = intent != null ? intent.getStringExtra(EXTRA_PUSH_DATA) : null;
        if (pushData != null) {
            mPendingPush = pushData;
            runPendingPushes();
        }
    }

    private synchronized void runPendingPushes() {
        if (!Logix.IsAppActive()) {
            return;
        }
        if (!mPushesReplayed) {
            mPushesReplayed = true;
            Logix.getInstance().syncevent(Logix.EventType.PUSH_RECEIVE);
        }
        if (mPendingPush != null) {
            Logix.getInstance().handlePush(mPendingPush);
            mPendingPush = null;
        }
    }

    //--------------------------------
    //---- IProgressView
    //--------------------------------

    private void setVisibility(final int pId, final int pVisibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(pId);
                if (view != null) {
                    view.setVisibility(pVisibility);
                }
            }
        });
    }

    @Override
    public void hideProgressBar() {
        setVisibility(R.id.splash_progress, View.GONE);
    }

    @Override
    public void showProgressBar() {
        setVisibility(R.id.splash_progress, View.VISIBLE);
        setVisibility(R.id.error_button, View.GONE);
    }

    @Override
    public void startProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.splash_progress);
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void stopProgress() {
        hideProgressBar();
        setVisibility(R.id.splash_text, View.GONE);
        runPendingPushes();
    }

    @Override
    public void setSplashMesssage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) findViewById(R.id.splash_text);
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(message);
                }
            }
        });
    }

    @Override
    public void showError() {
        hideProgressBar();
        setVisibility(R.id.error_button, View.VISIBLE);
    }
}
