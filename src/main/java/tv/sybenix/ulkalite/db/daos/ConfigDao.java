/*
 * Reads and writes rows of the configuration table, looked up by name. The Single calls run when
 * subscribed; deleteAllConfigs runs at once and blocks.
 */
package tv.sybenix.ulkalite.db.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.entities.Config;

@Dao
public interface ConfigDao {

    @Insert
    Single<Long> insert(Config config);

    /**
     * When no row has that name, the Single fails with Room's EmptyResultSetException instead of
     * emitting null.
     */
    @Query("SELECT * FROM configuration WHERE name = :name")
    Single<Config> getConfig(String name);

    @Delete
    Single<Integer> delete(Config config);

    @Update
    Single<Integer> update(Config config);

    @Query("DELETE FROM configuration")
    void deleteAllConfigs();
}
