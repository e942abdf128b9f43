/*
 * Keeps simple game state in a private, per-package preferences file: the last login timestamp as
 * an int, and the unsolved keywords as one comma-joined string that is split back into an array on
 * read.
 */
package game;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;

public class SimpleGameData {
    private static final String FILE_NAME_SUFFIX = "game_data";
    private static final String KEY_LAST_LOGIN_TIME = "last_login_timestamp";
    private static final String KEY_NORMAL_UNSOLVED_KEY_WORDS = "normal_unsolved_keywords";

    private static SharedPreferences getSharedPreferences() {
        Context context = HSApplication.getContext();
        // The file name is the package name plus "_game_data"; for example, com.example gives
        // com.example_game_data.
        return context.getSharedPreferences(context.getPackageName() + "_" + FILE_NAME_SUFFIX, Context.MODE_PRIVATE);
    }

    public static void recordLoginTime(int timeStamp) {
        // apply updates the in-memory map at once and writes to disk asynchronously, so a read
        // straight after sees the new value.
        getSharedPreferences().edit().putInt(KEY_LAST_LOGIN_TIME, timeStamp).apply();
    }

    public static int getLastLoginTime() {
        // Returns 0 when no login has ever been recorded.
        return getSharedPreferences().getInt(KEY_LAST_LOGIN_TIME, 0);
    }

    public static @Keep
    void recordNormalUnsolvedKeyWords(String unsolvedKeyWords) {
        getSharedPreferences().edit().putString(KEY_NORMAL_UNSOLVED_KEY_WORDS, unsolvedKeyWords).apply();
    }

    public static String[] getNormalLeftKeyWords() {
        String normalLocalKeyWords = getSharedPreferences().getString(KEY_NORMAL_UNSOLVED_KEY_WORDS, "");
        // A missing or empty value gives a zero-length array; split drops trailing empty items, so
        // "a,b," yields [a, b].
        return TextUtils.isEmpty(normalLocalKeyWords) ? new String[]{} : normalLocalKeyWords.split(",");
    }
}
