// Stand-in base of the ad service's ad pools: a fill adds n stand-in ads at once, a take hands out up to n.
package net.appcloudbox.ads.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInPool<T> {
    private final Map<String, List<T>> pools = new HashMap<>();
    protected final String tag;

    protected StandInPool(String tag) {
        this.tag = tag;
    }

    protected abstract T make(String placement);

    private List<T> pool(String placement) {
        List<T> pool = pools.get(placement);
        if (pool == null) {
            pool = new ArrayList<>();
            pools.put(placement, pool);
        }
        return pool;
    }

    public synchronized int c(String placement) {
        Log.d(tag, "c " + placement);
        return pool(placement).size();
    }

    public synchronized void a(int n, String placement) {
        Log.d(tag, "a fill " + n + " " + placement);
        for (int k = 0; k < n; k++) {
            pool(placement).add(make(placement));
        }
    }

    public synchronized List<T> a(String placement, int n) {
        Log.d(tag, "a take " + placement + " " + n);
        List<T> pool = pool(placement);
        List<T> taken = new ArrayList<>(pool.subList(0, Math.min(n, pool.size())));
        pool.removeAll(taken);
        return taken;
    }
}
