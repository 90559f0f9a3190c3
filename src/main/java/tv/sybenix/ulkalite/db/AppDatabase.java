/*
 * Declares the Room database over five entity tables and hands out one lazily built instance,
 * through whose DAOs callers reach each table.
 */
package tv.sybenix.ulkalite.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import tv.sybenix.ulkalite.db.daos.ConfigDao;
import tv.sybenix.ulkalite.db.daos.EpgDao;
import tv.sybenix.ulkalite.db.daos.ImageDao;
import tv.sybenix.ulkalite.db.daos.PallyconTokenDao;
import tv.sybenix.ulkalite.db.daos.SubscriptionConfigDao;
import tv.sybenix.ulkalite.db.entities.Config;
import tv.sybenix.ulkalite.db.entities.Epg;
import tv.sybenix.ulkalite.db.entities.Image;
import tv.sybenix.ulkalite.db.entities.PallyconToken;
import tv.sybenix.ulkalite.db.entities.SubscriptionConfig;

/**
 * The app's local store. One instance per process, built on first use.
 */
@Database(entities = {Config.class, Epg.class, PallyconToken.class, SubscriptionConfig.class, Image.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Set once by getInstance and read only under its class lock.
    private static AppDatabase instance;

    public abstract ConfigDao configDao();

    public abstract EpgDao epgDao();

    public abstract PallyconTokenDao pallyconTokenDao();

    public abstract SubscriptionConfigDao subscriptionConfigDao();

    public abstract ImageDao imageDao();

    // synchronized stops two threads from both building the database on first use; later calls
    // return the stored instance and ignore their argument.
    public static synchronized AppDatabase getInstance(Application application) {
        if (instance == null) {
            // allowMainThreadQueries isn't set, so Room rejects the blocking deleteAll methods on
            // the main thread; no migrations are added, so a raised version fails to open an
            // existing file.
            instance = Room.databaseBuilder(application, AppDatabase.class, "ulkalite.db").build();
        }
        return instance;
    }
}
