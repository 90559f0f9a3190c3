/*
 * Reads and writes rows of the images table, looked up by name.
 */
package tv.sybenix.ulkalite.db.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.entities.Image;

@Dao
public interface ImageDao {

    /**
     * Uses Room's default abort strategy, so a row whose primary key already exists makes the
     * Single fail.
     */
    @Insert
    Single<Long> insert(Image image);

    @Query("SELECT * FROM images WHERE name = :name")
    Single<Image> getImage(String name);

    @Delete
    Single<Integer> delete(Image image);

    @Update
    Single<Integer> update(Image image);

    @Query("DELETE FROM images")
    void deleteAllImages();
}
