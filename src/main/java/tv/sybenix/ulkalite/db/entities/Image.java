/*
 * Room entity for the images table, storing a string value under a name primary key that the
 * constructor sets non-null.
 */
package tv.sybenix.ulkalite.db.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "images")
public class Image {

    @NonNull
    @PrimaryKey
    public String name;
    public String value;


    public Image() {
        this.name = "";
    }

}
