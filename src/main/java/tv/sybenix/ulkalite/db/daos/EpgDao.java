/*
 * Reads and writes rows of the epgs table by name, through the same Single-based calls as the
 * other DAOs.
 */
package tv.sybenix.ulkalite.db.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.entities.Epg;

@Dao
public interface EpgDao {

    @Insert
    Single<Long> insert(Epg epg);

    @Query("SELECT * FROM epgs WHERE name = :name")
    Single<Epg> getEpg(String name);

    @Delete
    Single<Integer> delete(Epg epg);

    /**
     * Insert emits the new row id; update and delete emit how many rows matched the entity's
     * primary key.
     */
    @Update
    Single<Integer> update(Epg epg);

    @Query("DELETE FROM epgs")
    void deleteAllEpgs();
}
