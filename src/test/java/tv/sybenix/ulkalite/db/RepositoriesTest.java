package tv.sybenix.ulkalite.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.room.EmptyResultSetException;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.sybenix.db.repos.ImageRepository;
import tv.sybenix.ulkalite.Host;
import tv.sybenix.ulkalite.db.entities.Config;
import tv.sybenix.ulkalite.db.entities.Epg;
import tv.sybenix.ulkalite.db.entities.Image;
import tv.sybenix.ulkalite.db.entities.PallyconToken;
import tv.sybenix.ulkalite.db.entities.SubscriptionConfig;
import tv.sybenix.ulkalite.db.repos.ConfigRepository;
import tv.sybenix.ulkalite.db.repos.EpgRepository;
import tv.sybenix.ulkalite.db.repos.PallyconTokenRepository;
import tv.sybenix.ulkalite.db.repos.SubscriptionConfigRepository;

/** Each repository on the real Room database, called as the app calls it: off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test has its own Application, so the per-process database goes with it. */
    @After
    public void closeDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    private static Object call(Object repository, String method, Object argument) throws Exception {
        for (Method candidate : repository.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == 1) {
                return ((Single<?>) candidate.invoke(repository, argument)).subscribeOn(Schedulers.io()).blockingGet();
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Object row(Class<?> entity, String name, String value) throws Exception {
        Object row = entity.getConstructor().newInstance();
        entity.getField("name").set(row, name);
        entity.getField("value").set(row, value);
        return row;
    }

    private static String read(Object repository, String get, String name) throws Exception {
        try {
            Object row = call(repository, get, name);
            return (String) row.getClass().getField("value").get(row);
        } catch (EmptyResultSetException e) {
            return null;
        }
    }

    private static void check(Object repository, Class<?> entity, String get, String deleteAll) throws Exception {
        call(repository, "insert", row(entity, "a", "1"));
        call(repository, "insert", row(entity, "b", "2"));
        assertEquals("1", read(repository, get, "a"));
        assertEquals("2", read(repository, get, "b"));
        assertEquals(1, call(repository, "update", row(entity, "a", "3")));
        assertEquals("3", read(repository, get, "a"));
        assertEquals(1, call(repository, "delete", row(entity, "b", "2")));
        assertEquals(null, read(repository, get, "b"));

        repository.getClass().getMethod(deleteAll).invoke(repository);
        Host.await(() -> {
            try {
                return read(repository, get, "a") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void configs() throws Exception {
        check(new ConfigRepository(app), Config.class, "getConfig", "deleteAllConfigs");
    }

    @Test
    public void epgs() throws Exception {
        check(new EpgRepository(app), Epg.class, "getEpg", "deleteAllEpgs");
    }

    @Test
    public void pallyconTokens() throws Exception {
        check(new PallyconTokenRepository(app), PallyconToken.class, "getPallyconToken", "deleteAllPallyconTokens");
    }

    @Test
    public void subscriptionConfigs() throws Exception {
        check(new SubscriptionConfigRepository(app), SubscriptionConfig.class, "getConfig", "deleteAllSubscriptionConfigs");
    }

    @Test
    public void images() throws Exception {
        check(new ImageRepository(app), Image.class, "getImage", "deleteAllImages");
    }
}
