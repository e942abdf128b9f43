/*
 * Sends analytics events under one fixed game screen name.
 */
package game;

import com.tormerio.app.analytics.AnalyticsLogger;

public class GALogUtil {
    private static final String SCREEN_GAME = "SolitaireGameScene";
    /**
     * The last two logger arguments are always passed as null.
     */
    public static void logGameEvent(String eventCategory, String  eventAction, String eventLabel, Long eventValue) {
        AnalyticsLogger.logEvent(SCREEN_GAME, eventCategory, eventAction, eventLabel, eventValue,null, null);
    }
}
