/*
 * Gives callers access to Config rows through the ConfigDao taken from the shared AppDatabase
 * instance. Insert, lookup, delete and update hand back the DAO's Single unchanged, leaving
 * threading and error handling to whoever subscribes, while clearing the table runs on an
 * AsyncTask worker thread with no result reported.
 */
package tv.sybenix.ulkalite.db.repos;

import android.app.Application;
import android.os.AsyncTask;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.AppDatabase;
import tv.sybenix.ulkalite.db.daos.ConfigDao;
import tv.sybenix.ulkalite.db.entities.Config;

public class ConfigRepository {

    private ConfigDao configDao;
    private Application application;

    public ConfigRepository(Application application) {
        this.application = application;
        AppDatabase db = AppDatabase.getInstance(application);
        configDao = db.configDao();
    }

    public Single<Long> insert(Config config) {
        return configDao.insert(config);
    }

    public Single<Config> getConfig(String name) {
        return configDao.getConfig(name);
    }

    public Single<Integer> delete(Config config) {
        return configDao.delete(config);
    }

    public Single<Integer> update(Config config) {
        return configDao.update(config);
    }

    /**
     * Returns at once, before the rows are gone, so an insert issued right after is not ordered
     * against this delete.
     */
    public void deleteAllConfigs() {
        new DeleteAllConfigAsyncTask(configDao).execute();
    }

    private static class DeleteAllConfigAsyncTask extends AsyncTask<Config, Void, Void> {

        private ConfigDao configDao;

        public DeleteAllConfigAsyncTask(ConfigDao configDao) {
            this.configDao = configDao;
        }

        @Override
        protected Void doInBackground(Config... configs) {
            configDao.deleteAllConfigs();
            return null;
        }
    }
}
