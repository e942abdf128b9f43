// Stand-in of the ad service's interstitial pool.
package net.appcloudbox.ads.interstitialad;

import net.appcloudbox.ads.base.StandInPool;
import net.appcloudbox.ads.base.i;

public class b_2 extends StandInPool<i> {
    private static final b_2 instance = new b_2();

    private b_2() {
        super("b_2");
    }

    public static b_2 a() {
        return instance;
    }

    @Override
    protected i make(String placement) {
        return new i(placement);
    }
}
