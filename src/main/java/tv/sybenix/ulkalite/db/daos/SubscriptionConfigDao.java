/*
 * Reads and writes rows of the subscription_configs table, looked up by name.
 */
package tv.sybenix.ulkalite.db.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import tv.sybenix.ulkalite.db.entities.SubscriptionConfig;

@Dao
public interface SubscriptionConfigDao {

    @Insert
    Single<Long> insert(SubscriptionConfig subscriptionConfig);

    /**
     * Emits one row for a matching name; with two rows of that name, Room takes the first the
     * query returns; with none, the Single fails.
     */
    @Query("SELECT * FROM subscription_configs WHERE name = :name")
    Single<SubscriptionConfig> getSubscriptionConfig(String name);

    @Delete
    Single<Integer> delete(SubscriptionConfig subscriptionConfig);

    @Update
    Single<Integer> update(SubscriptionConfig subscriptionConfig);

    @Query("DELETE FROM subscription_configs")
    void deleteAllSubscriptionConfigs();
}
