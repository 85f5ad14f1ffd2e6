/*
 * Dialog version of the screen loader: it shows a busy circle, loads the element for mScreenId
 * through a DataLoader on each resume, and builds it with a fresh ElementBuilder. The build
 * happens either in onCreateView, when the element is already there, or on the UI thread after a
 * successful load. There the result is registered with Logix and put in place of the progress
 * view. Both paths require mExtElement to be null, so later loads do not replace the first built
 * screen.
 */
package ru.selnetec.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.DataLoader;

import templates.ElementBuilder;
import templates.ExtElement;
import templates.LanguageConstants;

public class DialogFragment extends AppCompatDialogFragment {

    public static final String SCREEN_ID = "screen id";
    public static final String FLAG = "flag";

    private Context mContext;

    private DataLoader mDataLoader;

    public int mScreenId, mFlag;

    public ExtElement mExtElement;

    private boolean mBuildLock;

    private Element mElement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBuildLock = false;
        if (getArguments() != null) {
            mScreenId = getArguments().getInt(SCREEN_ID, 0);
            // Unlike BlankFragment, the flag is a plain int argument with a default of 0.
            mFlag = getArguments().getInt(FLAG, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.busy_circle, null);
        mContext = inflater.getContext();
        ElementBuilder builder = new ElementBuilder();
        builder.setScreenFlag(mFlag);
        builder.setContext(mContext);
        if (mDataLoader != null && mDataLoader.getDatasetCollector() !=null) {
            builder.setPoolDataset(mDataLoader.getDatasetCollector().getPoolDataset());
        }
        // Only reached with an element in hand when a load finished while no view existed; the
        // first build then happens here.
        if (mElement != null && mExtElement == null && !mBuildLock) {
            mBuildLock = true;
            builder.setElement(mElement);
            mExtElement = builder.build();
            if (mExtElement != null) {
                Logix.getInstance().setScreen(mExtElement);
                v = mExtElement.getView();
            }
            mBuildLock = false;
        }
        return v;
    }

    public void collect(int screen_id) {
        // Uses the success callback, and the loader is constructed without a hash key.
        mDataLoader = new DataLoader(screen_id) {
            @Override
            public void success(Object obj) {
                super.success(obj);
                updateScreen(getElement());
            }
            @Override
            public void failure() {
                // Posted to the main looper because it edits the view hierarchy; the progress view
                // is removed and the error is shown in its parent.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        // показываем заглушку с сообщением об ошибке вместо кружка загрузки
                        View view = getView().findViewById(R.id.progress_view_servise);
                        if (view != null) {
                            ViewGroup parent = (ViewGroup) view.getParent();
                            parent.removeView(view);
                            LanguageConstants.getInstance().setError(parent);
                        }
                    }
                });
            }
        };
    }



    @Override
    public void onResume() {
        super.onResume();
        // Each resume creates a new loader, but once mExtElement is set its results are no longer
        // built.
        collect(mScreenId);
        if (mExtElement != null) {
            Logix.getInstance().setScreen(mExtElement);
        }
    }
    public void updateScreen(Element element) {

        mElement = element;
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the view is gone nothing is built; mElement stays set for onCreateView
                    // to use.
                    if (getView() == null) {
                        return;
                    }
                    ElementBuilder builder = new ElementBuilder();
                    builder.setScreenFlag(mFlag);
                    builder.setContext(mContext);

                    if (mDataLoader != null && mDataLoader.getDatasetCollector() !=null) {
                        builder.setPoolDataset(mDataLoader.getDatasetCollector().getPoolDataset());
                    }

                    if (mElement != null && mExtElement == null && !mBuildLock) {
                        mBuildLock = true;
                        builder.setElement(mElement);
                        mExtElement = builder.build();
                        if (mExtElement != null) {
                            Logix.getInstance().setScreen(mExtElement);
                            View oldView = getView().findViewById(R.id.progress_view_servise);
                            // отображаем форму без индикации
                            if (oldView != null) {
                                ViewGroup parent = (ViewGroup) oldView.getParent();
                                // The built view takes the progress view's exact index, so its
                                // place among its siblings does not change.
                                int position = parent.indexOfChild(oldView);
                                parent.removeView(oldView);
                                parent.addView(mExtElement.getView(), position);
                            }
                        }
                        mBuildLock = false;
                    }
                }
            });
        }
    }
}
