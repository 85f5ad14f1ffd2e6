// Stand-in for Yandex AppMetrica's com.yandex.metrica.YandexMetricaConfig: holds nothing, as reports go nowhere.
package com.yandex.metrica;

public class YandexMetricaConfig {

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public Builder withLogs() {
            return this;
        }

        public Builder withCrashReporting(boolean enabled) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
