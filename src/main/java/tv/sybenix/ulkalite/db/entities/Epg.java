/*
 * Room entity for the epgs table: a string value keyed by a name that the constructor initialises
 * so it is never null.
 */
package tv.sybenix.ulkalite.db.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "epgs")
public class Epg {

    @NonNull
    @PrimaryKey
    public String name;
    public String value;

    public Epg() {
        this.name = "";
    }
}
