/*
 * Mediates access to SubscriptionConfig rows through the SubscriptionConfigDao obtained from the
 * shared AppDatabase instance. Insert, lookup by name, delete and update pass the DAO's Single
 * straight back for the caller to subscribe to, while wiping the table is pushed onto a background
 * AsyncTask that reports neither completion nor failure.
 */
package tv.sybenix.ulkalite.db.repos;

import android.app.Application;
import android.os.AsyncTask;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.AppDatabase;
import tv.sybenix.ulkalite.db.daos.SubscriptionConfigDao;
import tv.sybenix.ulkalite.db.entities.SubscriptionConfig;

public class SubscriptionConfigRepository {

    private SubscriptionConfigDao subscriptionConfigDao;
    private Application application;

    public SubscriptionConfigRepository(Application application) {
        this.application = application;
        AppDatabase db = AppDatabase.getInstance(application);
        subscriptionConfigDao = db.subscriptionConfigDao();
    }

    public Single<Long> insert(SubscriptionConfig subscriptionConfig) {
        return subscriptionConfigDao.insert(subscriptionConfig);
    }

    /**
     * Looks the row up by name through the DAO's subscription-config query, not the general
     * configuration table.
     */
    public Single<SubscriptionConfig> getConfig(String name) {
        return subscriptionConfigDao.getSubscriptionConfig(name);
    }

    public Single<Integer> delete(SubscriptionConfig subscriptionConfig) {
        return subscriptionConfigDao.delete(subscriptionConfig);
    }

    public Single<Integer> update(SubscriptionConfig subscriptionConfig) {
        return subscriptionConfigDao.update(subscriptionConfig);
    }

    /**
     * Returns before the delete has run, so it is not ordered against inserts or updates issued
     * afterwards.
     */
    public void deleteAllSubscriptionConfigs() {
        new DeleteAllSubscriptionConfigAsyncTask(subscriptionConfigDao).execute();
    }


    private static class DeleteAllSubscriptionConfigAsyncTask extends AsyncTask<SubscriptionConfig, Void, Void> {

        private SubscriptionConfigDao subscriptionConfigDao;

        public DeleteAllSubscriptionConfigAsyncTask(SubscriptionConfigDao subscriptionConfigDao) {
            this.subscriptionConfigDao = subscriptionConfigDao;
        }

        @Override
        protected Void doInBackground(SubscriptionConfig... subscriptionConfigs) {
            subscriptionConfigDao.deleteAllSubscriptionConfigs();
            return null;
        }
    }

}
