/*
 * Reads and writes Epg rows through the EpgDao of the shared AppDatabase. The single-row
 * operations return the DAO's Single as is, leaving subscription and scheduling to the caller;
 * removing every row is handed to a background AsyncTask instead and reports nothing back.
 */
package tv.sybenix.ulkalite.db.repos;

import android.app.Application;
import android.os.AsyncTask;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.AppDatabase;
import tv.sybenix.ulkalite.db.daos.EpgDao;
import tv.sybenix.ulkalite.db.entities.Epg;

public class EpgRepository {

    private EpgDao epgDao;

    private Application application;

    public EpgRepository(Application application) {
        this.application = application;
        AppDatabase db = AppDatabase.getInstance(application);
        epgDao = db.epgDao();
    }

    public Single<Long> insert(Epg epg) {
        return epgDao.insert(epg);
    }

    public Single<Epg> getEpg(String name) {
        return epgDao.getEpg(name);
    }

    public Single<Integer> delete(Epg epg) {
        return epgDao.delete(epg);
    }

    public Single<Integer> update(Epg epg) {
        return epgDao.update(epg);
    }

    /**
     * Fire-and-forget: callers get no signal when the table is empty, so a read made straight
     * afterwards may still see the old rows.
     */
    public void deleteAllEpgs() {
        new DeleteAllEpgAsyncTask(epgDao).execute();
    }



    private static class DeleteAllEpgAsyncTask extends AsyncTask<Epg, Void, Void> {

        private EpgDao epgDao;

        public DeleteAllEpgAsyncTask(EpgDao epgDao) {
            this.epgDao = epgDao;
        }

        @Override
        protected Void doInBackground(Epg... epgs) {
            epgDao.deleteAllEpgs();
            return null;
        }
    }
}
