/*
 * Room entity for the pallycon_tokens table: each row maps a non-null name primary key, set by the
 * constructor, to a string value.
 */
package tv.sybenix.ulkalite.db.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "pallycon_tokens")
public class PallyconToken {

    @PrimaryKey
    @NonNull
    public String name;

    public String value;


    public PallyconToken() {
        this.name = "";
    }

}
