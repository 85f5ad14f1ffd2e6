/*
 * Loads one configured screen by id and shows it in place of a busy-circle layout. onCreate reads
 * the screen id and a string parameter list from the arguments. onActivityCreated calls collect,
 * whose DataLoader hands the loaded element to updateScreen. updateScreen prepares the shared
 * ElementBuilder and posts the updateScreen runnable to the UI thread. The runnable builds the
 * screen, stores timings, registers it with Logix, hides the circle and swaps in the new view. If
 * the element arrives before a view exists, onCreateView builds it instead; after that, the built
 * screen's view is reused whenever the view is recreated.
 */
package ru.selnetec.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.orhanobut.logger.Logger;

import java.util.Calendar;
import java.util.List;

import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.lk.application.MtsApplication;
import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.DataLoader;
import ru.selnetec.utils.UtilDisplay;

import templates.ElementBuilder;
import templates.ExtElement;
import templates.LanguageConstants;
import templates.Screen;

public class BlankFragment extends Fragment {

    private static final String TAG = "BlankFragment";
    /**
     * Argument key for the screen id; onCreate falls back to 0 when it is absent.
     */
    public static final String SCREEN_ID = "screen id";
    /**
     * Argument key for a string list: entry 1 holds the builder flag, entry 4 the circle toggle
     * and entry 5 the dataset hash key.
     */
    public static final String SCREEN_PARAMS = "screen_params";
    public static final String FLAG = "flag";

    /**
     * Holds the last successful build. While it is non-null, onCreateView returns its view instead
     * of inflating the circle.
     */
    public ExtElement screen;

    private Context context;

    private DataLoader dataLoader;

    public ExtElement getScreen() {
        return screen;
    }

    private ElementBuilder mBuilder;

    public int getScreen_id() {
        return screen_id;
    }

    public void setScreen_id(int screen_id) {
        this.screen_id = screen_id;
    }

    public int screen_id;
    private boolean fResuming = false;
    /**
     * Checked by onCreateView and updateScreen so that a second build is not started while one is
     * being set up.
     */
    private boolean buildLock;
    private List<String> mFragmentParams;
    /**
     * Passed to every ElementBuilder as the screen flag; it is 1 when the parameters are missing
     * or entry 1 is not numeric.
     */
    public Integer mFlag;
    private boolean mShowCircleIndicator = true;
    private String mFragmentHashKey = null;

    // таймер загрузки с сервера данных
    private long mStartDatasetsTime;
    /**
     * Set when the loader reports onLoad; the runnable subtracts mStartDatasetsTime from it.
     */
    private long mEndDatasetsTime;
    // таймер загрузки экрана
    private long mStartScreenTime;

    public BlankFragment() {
    }

    /**
     * Last element delivered by the loader, kept so that a later onCreateView can build it.
     */
    private Element screenElement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.t(TAG).d("onCreate: ");
        buildLock = false;
        // The bottom menu stays disabled until the runnable adds a built screen view.
        Logix.getInstance(MtsApplication.getInstance()).getScreenManager().setEnableBottomNavigationMenu(false);
        if (getArguments() != null) {
            screen_id = getArguments().getInt(SCREEN_ID, 0);
            mFragmentParams = getArguments().getStringArrayList(SCREEN_PARAMS);
            // Slot 5 of the params carries the dataset hash key.
            mFragmentHashKey = mFragmentParams != null && mFragmentParams.size() > 5 ? mFragmentParams.get(5) : null;
            try {
                // If the list is null or entry 1 is missing or not numeric, the exception lands in
                // the catch. For example, ["a","3"] gives 3 and ["a","x"] gives 1.
                mFlag = Integer.parseInt(mFragmentParams.get(1));
            } catch (Exception e) {
                mFlag = 1;
            }
            // показываем или скрываем кружок экрана загрузчика
            try {
                // Null parameters give true, entry 4 "0" gives false and "2" gives true; a shorter
                // list or a non-numeric entry throws and falls back to true.
                mShowCircleIndicator = mFragmentParams == null || Integer.parseInt(mFragmentParams.get(4)) != 0;
            } catch (Exception e) {
                mShowCircleIndicator = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.t(TAG).d("onCreateView: ");
        View v = null;
        if (screen != null) {
            v = screen.getView();
            // A view can have only one parent, so the reused screen view is detached from its
            // previous container before it is returned.
            if (v != null && v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        } else {
            v = inflater.inflate(R.layout.busy_circle, null);
            context = inflater.getContext();
            // показываем или скрываем кружок экрана загрузчика
            if (!mShowCircleIndicator) {
                RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.circle_parent);
                layout.setVisibility(View.GONE);
            }
            mBuilder = new ElementBuilder();
            mBuilder.setScreenFlag(mFlag);
            mBuilder.setContext(context);
            // Either branch yields the same value as mFragmentHashKey, because that field is
            // already null whenever the list has five or fewer entries.
            if (mFragmentParams != null && mFragmentParams.size() > 5) {
                mBuilder.setHashDatasetKey(mFragmentHashKey);
            } else {
                mBuilder.setHashDatasetKey(null);
            }
            // The first time through, collect has not run yet, because onActivityCreated follows
            // onCreateView. So the pool is set only if an earlier load left a dataLoader.
            if (dataLoader != null && dataLoader.getDatasetCollector() != null)
                mBuilder.setPoolDataset(dataLoader.getDatasetCollector().getPoolDataset());
            // Builds here only when the element was loaded before this view existed; otherwise the
            // circle is returned and the runnable replaces it later.
            if (screenElement != null && mBuilder != null && screen == null && !buildLock) {
                buildLock = true;
                mBuilder.setElement(screenElement);
                setStartTime(Calendar.getInstance().getTimeInMillis());
                screen = mBuilder.build();
                if (screen != null) {
                    long end = Calendar.getInstance().getTimeInMillis();
                    // mStartScreenTime was set just before build, so this is the build time in
                    // milliseconds; for example, a start of 1000 and an end of 1250 store "250".
                    long diff = end - mStartScreenTime;
                    screen.setField(Screen.FIELD_SCREEN_TIMING, Long.toString(diff));
                    if (mBuilder.getElementsValuesBindingsPool() != null && mBuilder.getElementsValuesBindingsPool().size() > 0) {
                        mBuilder.fillElementsBindings();
                    }
                    // определяем главным ли является наш экран?
                    // если да, то кладем номер, который не должен уменьшиться ниже
                    if (screen instanceof Screen) {
                        boolean isMain = false;
                        try {
                            // A throwing getIsMainScreen leaves isMain false, so the screen is not
                            // registered as main.
                            isMain = ((Screen) screen).getIsMainScreen() == 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isMain) {
                            Logix.getInstance().getScreenManager().setMainScreenId((int) screenElement.getElementId());
                        }
                    }
                    v = screen.getView();
                    Logger.t(TAG).d("onCreateView show screen");
                }
                buildLock = false;
            }
        }
        return v;
    }

    /**
     * Restarts both timers and replaces dataLoader on every call; onActivityCreated and rebuild
     * both come through here.
     */
    public void collect(int screen_id) {
        Logger.t(TAG).d("collect: screen_id=" + screen_id);
        setStartDatasetsTime(Calendar.getInstance().getTimeInMillis());
        setStartTime(Calendar.getInstance().getTimeInMillis());
        dataLoader = new DataLoader(screen_id, mFragmentHashKey) {


            @Override
            public void onLoad() {
                super.onLoad();
                Logger.t(TAG).d("onLoad: DataLoader");
                // A cached element can finish loading before the constructor returns and the field is set.
                dataLoader = this;
                long end = Calendar.getInstance().getTimeInMillis();
                setEndDatasetsTime(end);
                // getElement is the element the loader just produced; updateScreen stores it even
                // if the fragment is detached.
                updateScreen(getElement());
            }

            @Override
            public void failure() {
                Logger.t(TAG).d("failure: DataLoader");
                // Posted to the main looper because it touches views. When the circle is hidden by
                // parameter, or the view is gone, no error is shown.
                new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // показываем заглушку с сообщением об ошибке
                        // скрываем кружок загрузки
                        if (getView() != null && mShowCircleIndicator) {
                            View view = getView().findViewById(R.id.progress_view_servise);
                            if (view != null) {
                                ViewGroup parent = (ViewGroup) view.getParent();
                                int index = parent.indexOfChild(view);
                                view.setVisibility(View.GONE);
                                // отображаем ошибку
                                LanguageConstants.getInstance().setError(parent);
                            }
                        }
                    }
                });
            }
        };
    }

    public void updateScreen(Element element) {
        Logger.t(TAG).d("updateScreen: ");
        screenElement = element;
        if (getActivity() != null) {
            // The builder is created here when onCreateView has not built one; it uses whatever
            // context was last taken from the inflater.
            if (mBuilder == null) {
                mBuilder = new ElementBuilder();
                mBuilder.setScreenFlag(mFlag);
                mBuilder.setContext(context);
            }
            if (dataLoader != null && dataLoader.getDatasetCollector() != null)
                mBuilder.setPoolDataset(dataLoader.getDatasetCollector().getPoolDataset());
            if (screenElement != null && mBuilder != null && !buildLock) {
                buildLock = true;
                mBuilder.setElement(screenElement);
                ((Activity) context).runOnUiThread(updateScreen);
                buildLock = false;
            }
        }
    }

    /**
     * One shared instance is posted for every update; run is synchronized on it.
     */
    Runnable updateScreen = new Runnable() {
        @Override
        public synchronized void run() {
            Logger.t(TAG).d("build screen");
            // The previous view is captured before build overwrites screen, so it can be removed
            // from the container afterwards.
            View oldView = null;
            if (screen != null) {
                oldView = screen.getView();
            }
            screen = mBuilder.build();
            if (screen != null) {
                Logger.t(TAG).d("successful build");
                long end = Calendar.getInstance().getTimeInMillis();
                long diff = end - mStartScreenTime;
                screen.setField(Screen.FIELD_SCREEN_TIMING, Long.toString(diff));
                // Load duration: collect sets the start and onLoad sets the end; for example, 5000
                // and 5400 store "400".
                long diffDatasets = mEndDatasetsTime - mStartDatasetsTime;
                screen.setField(Screen.FIELD_SCREEN_DATASETS_TIMING, Long.toString(diffDatasets));
                if (mFragmentParams != null && mFragmentParams.size() > 5) {
                    screen.setDatasetHashKey(mFragmentHashKey);
                } else {
                    screen.setDatasetHashKey(null);
                }
                // Registers the new screen with Logix before its value bindings are filled.
                Logix.getInstance().setScreen(screen);
                if (mBuilder.getElementsValuesBindingsPool() != null && mBuilder.getElementsValuesBindingsPool().size() > 0) {
                    mBuilder.fillElementsBindings();
                }
                // определяем главным ли является наш экран?
                // если да, то кладем номер, который не должен уменьшиться ниже
                if (screen instanceof Screen) {
                    boolean isMain = false;
                    try {
                        isMain = ((Screen) screen).getIsMainScreen() == 1;
                    } catch (Exception e) {
                    }
                    if (isMain) {
                        Logix.getInstance().getScreenManager().setMainScreenId((int) screenElement.getElementId());
                    }
                }
                // Without a fragment view, the new screen is only kept in the field, and
                // onCreateView returns its view later.
                if (getView() != null) {
                    View view = getView().findViewById(R.id.circle_parent);
                    // отключаем кружок отображение
                    Logger.t(TAG).d("change view in parent");
                    if (view != null) {
                        // The circle is hidden rather than removed, so rebuild can make it visible
                        // again.
                        view.setVisibility(View.GONE);
                        ViewGroup parent = (ViewGroup) view.getParent();
                        // удаляем старое представление
                        if (oldView != null) {
                            Logger.t(TAG).d("remove screen view " + screen_id);
                            parent.removeView(oldView);
                        }
                        Logix.getInstance().getScreenManager().setEnableBottomNavigationMenu(true);
                        Logger.t(TAG).d("add screen view " + screen_id);
                        // добавляем новое на контейнер вместо круга
                        parent.addView(screen.getView(), 0);

                        Logger.t(TAG).d("screen added");
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.t(TAG).d("onActivityCreated: ");
        super.onActivityCreated(savedInstanceState);
        // Every activity creation starts a fresh load; an already built screen is registered again
        // right away.
        collect(screen_id);
        if (screen != null) {
            Logix.getInstance().setScreen(screen);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UtilDisplay.hideKeyboard(Logix.getInstance().getScreenManager().getFragmentActivity());
    }

    @Override
    public void onDestroy() {
        if (screen != null) {
            // Lets the built screen release its own resources before the fragment is destroyed.
            screen.onDestroy();
        }
        super.onDestroy();
    }

    public Element getScreenElement() {
        return screenElement;
    }

    /**
     * Does nothing until a screen has been built. Otherwise it shows the circle again and starts a
     * new load whose result replaces the current view through the runnable.
     */
    public void rebuild() {
        Logger.t(TAG).d("rebuild: ");
        if (screen != null) {
            Logger.t(TAG).d("rebuild: screen != null");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getView().findViewById(R.id.circle_parent);
                    view.setVisibility(View.VISIBLE);
                    collect(screen_id);
                }
            });
        }
    }

    public void setStartTime(long start) {
        mStartScreenTime = start;
    }

    public long getStartTime() {
        return mStartScreenTime;
    }

    public long getStartDatasetsTime() {
        return mStartDatasetsTime;
    }

    public void setStartDatasetsTime(long startDatasets) {
        mStartDatasetsTime = startDatasets;
    }

    public void setEndDatasetsTime(long endDatasets) {
        mEndDatasetsTime = endDatasets;
    }

    public List<String> getFragmentParams() {
        return mFragmentParams;
    }

    public Integer getFlag() {
        return mFlag;
    }
}
