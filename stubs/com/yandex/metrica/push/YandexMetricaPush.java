// Stand-in for the AppMetrica push library's com.yandex.metrica.push.YandexMetricaPush: no push service here.
package com.yandex.metrica.push;

import android.content.Context;

public class YandexMetricaPush {

    public static void init(Context context) {
    }
}
