// Stand-in of the ad service's reward pool.
package net.appcloudbox.ads.c;

import android.util.Log;

import net.appcloudbox.ads.base.StandInPool;
import net.appcloudbox.ads.base.l;

public class a_2 extends StandInPool<l> {
    private static final a_2 instance = new a_2();

    private a_2() {
        super("a_2");
    }

    public static a_2 a() {
        return instance;
    }

    public void a(Class<?> activityClass) {
        Log.d(tag, "a " + activityClass.getName());
    }

    @Override
    protected l make(String placement) {
        return new l(placement);
    }
}
