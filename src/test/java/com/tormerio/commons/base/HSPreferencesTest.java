/*
 * Checks that the default and named preference stores keep separate values and that
 * getInstance(context) reads the default store. It also checks that both put and commit writes can
 * be seen through instances obtained later, and that an observer hears only its own key in its own
 * store.
 */
package com.tormerio.commons.base;

import android.database.ContentObserver;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HSPreferencesTest {

    @Test
    public void defaultAndNamedStoresKeepTheirOwnValues() {
        HSPreferences def = HSPreferences.getDefaultInstance();
        HSPreferences named = HSPreferences.getNamedInstance(HSApplication.getContext(), "game_store");
        // An absent key returns the given default.
        assertEquals("none", def.getStringOrDefault("word", "none"));
        def.putString("word", "apple");
        def.commitLong("time", 42L);
        def.putBoolean("sound", false);
        named.commitString("word", "pear");
        named.putInt("level", 3);
        named.putFloat("ratio", 0.5f);

        // getInstance with a context sees the default store's "apple", 42 and false, but not the
        // named store's "level".
        HSPreferences again = HSPreferences.getInstance(HSApplication.getContext());
        assertEquals("apple", again.getString("word", null));
        assertEquals(42L, again.getLongOrDefault("time", 0L));
        assertFalse(again.getBooleanOrDefault("sound", true));
        assertFalse(again.contains("level"));
        HSPreferences namedAgain = HSPreferences.getNamedInstance(HSApplication.getContext(), "game_store");
        assertEquals("pear", namedAgain.getString("word", null));
        assertEquals(3, namedAgain.getInt("level", 0));
        assertEquals(0.5f, namedAgain.getFloat("ratio", 0f), 0f);

        named.remove("word");
        // The removal, made through one instance, shows through another instance of the same
        // store.
        assertFalse(namedAgain.isSet("word"));
        assertTrue(namedAgain.isSet("level"));
    }

    @Test
    public void observerHearsOnlyItsKeyInItsStore() {
        final int[] changes = {0};
        // The observer is registered for the key "coins" in the store "watched_store" only.
        HSPreferences.registerObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        }, "watched_store", "coins");
        // A "coins" write in the default store and a "gems" write in the watched store must both
        // stay silent.
        HSPreferences.getDefaultInstance().commitLong("coins", 5L);
        HSPreferences store = HSPreferences.getNamedInstance(HSApplication.getContext(), "watched_store");
        store.putLong("gems", 1L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
        store.putLong("coins", 10L);
        // Two writes to the watched key, one put and one commit of a different type, count as two
        // changes.
        store.commitBoolean("coins", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes[0]);
    }
}
