/*
 * Reads and writes rows of the pallycon_tokens table by name; the Single calls run on
 * subscription.
 */
package tv.sybenix.ulkalite.db.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.entities.PallyconToken;

@Dao
public interface PallyconTokenDao {

    @Insert
    Single<Long> insert(PallyconToken pallyconToken);

    @Query("SELECT * FROM pallycon_tokens WHERE name = :name")
    Single<PallyconToken> getPallyconToken(String name);

    @Delete
    Single<Integer> delete(PallyconToken pallyconToken);

    @Update
    Single<Integer> update(PallyconToken pallyconToken);

    /**
     * Runs on the calling thread, which this database does not allow to be the main thread.
     */
    @Query("DELETE FROM pallycon_tokens")
    void deleteAllPallyconTokens();
}
