/*
 * Stores and fetches PallyconToken rows by name through the PallyconTokenDao of the shared
 * AppDatabase. Each single-row call forwards to the DAO and returns its Single untouched for the
 * caller to subscribe to on a scheduler of its choice, while the bulk delete runs on an AsyncTask
 * background thread instead.
 */
package tv.sybenix.ulkalite.db.repos;

import android.app.Application;
import android.os.AsyncTask;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.AppDatabase;
import tv.sybenix.ulkalite.db.daos.PallyconTokenDao;
import tv.sybenix.ulkalite.db.entities.PallyconToken;

public class PallyconTokenRepository {

    private PallyconTokenDao pallyconTokenDao;
    private Application application;

    public PallyconTokenRepository(Application application) {
        this.application = application;
        AppDatabase db = AppDatabase.getInstance(application);
        pallyconTokenDao = db.pallyconTokenDao();
    }

    public Single<Long> insert(PallyconToken pallyconToken) {
        return pallyconTokenDao.insert(pallyconToken);
    }

    public Single<PallyconToken> getPallyconToken(String name) {
        return pallyconTokenDao.getPallyconToken(name);
    }

    public Single<Integer> delete(PallyconToken pallyconToken) {
        return pallyconTokenDao.delete(pallyconToken);
    }

    public Single<Integer> update(PallyconToken pallyconToken) {
        return pallyconTokenDao.update(pallyconToken);
    }

    /**
     * Starts the task and returns immediately; there is no callback, so work that needs the table
     * empty cannot wait on this call.
     */
    public void deleteAllPallyconTokens() {
        new DeleteAllPallyconTokenAsyncTask(pallyconTokenDao).execute();
    }

    /**
     * Declared static so the background task holds only the DAO and no reference to the enclosing
     * repository.
     */
    private static class DeleteAllPallyconTokenAsyncTask extends AsyncTask<PallyconToken, Void, Void> {

        private PallyconTokenDao pallyconTokenDao;

        public DeleteAllPallyconTokenAsyncTask(PallyconTokenDao pallyconTokenDao) {
            this.pallyconTokenDao = pallyconTokenDao;
        }

        @Override
        protected Void doInBackground(PallyconToken... pallyconTokens) {
            pallyconTokenDao.deleteAllPallyconTokens();
            return null;
        }
    }

}
