// Stand-in for Realm Java's io.realm.RealmConfiguration: the in-memory store has nothing to configure.
package io.realm;

public class RealmConfiguration {

    public static class Builder {

        /** Nothing is migrated in memory, so this has nothing to do. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
