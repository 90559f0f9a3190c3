/*
 * Gives callers access to the image table through the ImageDao of the AppDatabase singleton.
 * Insert, lookup by model, update and delete return RxJava Singles straight from the DAO. Clearing
 * every image is fire-and-forget: it runs on an AsyncTask thread and gives the caller no result or
 * completion signal.
 */
package tv.sybenix.db.repos;

import android.app.Application;
import android.os.AsyncTask;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.AppDatabase;
import tv.sybenix.ulkalite.db.daos.ImageDao;
import tv.sybenix.ulkalite.db.entities.Image;

public class ImageRepository {
    private ImageDao imageDao;
    private Application application;

    public ImageRepository(Application application) {
        this.application = application;
        AppDatabase appDatabase = AppDatabase.getInstance(application);
        imageDao = appDatabase.imageDao();
    }

    public Single<Long> insert(Image image) {
        return imageDao.insert(image);
    }

    public Single<Image> getImage(String model) {
        return imageDao.getImage(model);
    }

    public Single<Integer> delete(Image image) {
        return imageDao.delete(image);
    }

    public Single<Integer> update(Image image) {
        return imageDao.update(image);
    }

    /**
     * Returns at once and the rows go later on a background thread, so a read made right after
     * this call may still see them.
     */
    public void deleteAllImages() { new DeleteAllImageAsyncTask(imageDao).execute(); }

    private static class DeleteAllImageAsyncTask extends AsyncTask<Image, Void, Void> {
        private ImageDao imageDao;

        public DeleteAllImageAsyncTask(ImageDao imageDao) {
            this.imageDao = imageDao;
        }

        @Override
        protected Void doInBackground(Image... images) {
            imageDao.deleteAllImages();
            return null;
        }
    }


}
