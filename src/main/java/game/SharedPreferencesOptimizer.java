/*
 * Replaces the static finisher list of android.app.QueuedWork, found by reflection, with a list
 * that drops every added item and always polls null. It can also wrap the executor returned by
 * QueuedWork.singleThreadExecutor so that each submitted task is logged with a label and a
 * duration. install runs the optional logging step first and the list swap second. Both steps work
 * only through reflection on hidden platform members, and their failures are swallowed or printed
 * rather than thrown. Before the swap, the final modifier is cleared from the list field, using an
 * internal flag location chosen by API level.
 */
package game;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import com.tormerio.commons.base.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SharedPreferencesOptimizer {
    private final static String TAG = "SharedPreferences";

    /**
     * Cached after the first lookup, so the reflective search and the final-modifier removal run
     * only once; both replacement paths share it.
     */
    private static Field sFinisherListField;
    /**
     * Loaded lazily by ensureQueuedWorkClass and stays null until then.
     */
    private static Class sQueuedWorkClass;

    /**
     * logEnabled only gates the logging wrapper; the finisher list is replaced either way.
     */
    public static void install(boolean logEnabled) {
        if (logEnabled) {
            installLogger();
        }
        disableBlockWaitBehavior();
    }

    @SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
    private static void installLogger() {
        // Logging also needs the Logger's debug flag, so with logEnabled true but debug off
        // nothing is wrapped.
        if (!Logger.isDebugEnabled()) {
            return;
        }
        // Yields null if the class or method is absent; superSet then fails inside its own try,
        // and the wrapper is silently not installed.
        Object mSingleThreadExecutor = callStaticMethod("android.app.QueuedWork", "singleThreadExecutor", null, null);

        // Writes field "e" as declared on the superclass of the returned object, not on its own
        // class; the replacement is a one-thread pool with an unbounded queue.
        superSet(mSingleThreadExecutor, "e", new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable command) {
                String commandType;
                // Null when the command has no such field, which selects the generic branch that
                // logs only the command class's simple name.
                Object mcr = get(command, "val$mcr");

                if (mcr != null) {
                    Object mSharedPreferencesImpl;
                    Object mFile;
                    Object mapToWriteToDisk;

                    commandType = "type = SharedPreferences";

                    mSharedPreferencesImpl = get(command, "this$0");
                    mFile = get(mSharedPreferencesImpl, "mFile");

                    mapToWriteToDisk = get(mcr, "mapToWriteToDisk");

                    // If either reflective read failed, the label falls back to "type = ???"
                    // instead of casting or dereferencing a null.
                    if (mFile != null && mapToWriteToDisk != null) {
                        commandType += ", mFile = " + ((File) mFile).getName() + ", mapToWriteToDisk.toString().length = " + mapToWriteToDisk.toString().length();
                    } else {
                        commandType = "type = ???";
                    }
                } else {
                    commandType = "type = " + command.getClass().getSimpleName();
                }

                // The timing covers only the hand-off to super.execute, which starts or queues the
                // task for the pool thread, so it measures submission rather than the task's run
                // time.
                long startTime = SystemClock.uptimeMillis();
                Logger.debug(TAG, commandType + " <<<<< execute start");
                super.execute(command);
                long endTime = SystemClock.uptimeMillis();
                Logger.debug(TAG, commandType + " >>>>> execute end with " + (endTime - startTime) + "ms");
            }
        });
    }

    private static void disableBlockWaitBehavior() {
        replaceQueuedWorkFinishers();
    }

    private static void replaceQueuedWorkFinishers() {
        try {
            ensureQueuedWorkClass();
            // The replacement type follows the same API split as getFinisherListNameCompat: a
            // LinkedList subclass from Oreo on, a ConcurrentLinkedQueue subclass before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                replaceQueuedWorkFinishersOreo();
            } else {
                replaceQueuedWorkFinishersJellyBean();
            }
        } catch (Exception e) {
            // Any reflective failure leaves the platform's own list in place; the exception is
            // only printed.
            e.printStackTrace();
        }
    }

    @SuppressLint("PrivateApi")
    private static void ensureQueuedWorkClass() throws ClassNotFoundException {
        if (sQueuedWorkClass == null) {
            sQueuedWorkClass = Class.forName("android.app.QueuedWork");
        }
    }

    private static void replaceQueuedWorkFinishersJellyBean() throws Exception {
        ensureFinisherListField();

        HookedConcurrentLinkedQueue<Runnable> replacementList = new HookedConcurrentLinkedQueue<>();
        // The field is static, so the target is null; each call installs a fresh, empty
        // replacement.
        sFinisherListField.set(null, replacementList);
    }

    private static void replaceQueuedWorkFinishersOreo() throws Exception {
        ensureFinisherListField();

        HookedLinkedList<Runnable> replacementList = new HookedLinkedList<>();
        sFinisherListField.set(null, replacementList);
    }

    private static void ensureFinisherListField() throws Exception {
        ensureQueuedWorkClass();

        // Later calls reuse the cached Field, which is already accessible and has had its final
        // flag cleared.
        if (sFinisherListField == null) {
            sFinisherListField = sQueuedWorkClass.getDeclaredField(getFinisherListNameCompat());
            sFinisherListField.setAccessible(true);
            removeFinalModifierCompat(sFinisherListField);
        }
    }

    private static String getFinisherListNameCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "sFinishers" : "sPendingWorkFinishers";
    }

    /**
     * Looks only at fields declared on the object's exact runtime class, not inherited ones; any
     * failure, including a null o, returns null.
     */
    private static Object get(Object o, String fieldName) {
        try {
            Field field = o.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);

            return field.get(o);

        } catch (Exception e) {
            return null;
        }
    }

    private static Object callStaticMethod(String className, String staticMethodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            Class c = Class.forName(className);
            Method method = c.getDeclaredMethod(staticMethodName, parameterTypes);
            method.setAccessible(true);

            return method.invoke(null, args);

        } catch (Exception e) {
            return null;
        }
    }

    private static void superSet(Object o, String fieldName, Object value) {
        try {
            // Looks only one level up the hierarchy; all errors are ignored, so a missing field
            // leaves o unchanged.
            Field field = o.getClass().getSuperclass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(o, value);
        } catch (Exception e) {
        }
    }

    private static void removeFinalModifierCompat(final Field field) throws Exception {
        // Below Lollipop no flag is cleared, so a later set may throw and is then caught in
        // replaceQueuedWorkFinishers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            removeFinalModifierMarshmallow(field);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removeFinalModifierLollipop(field);
        } // else the modifiers are left unchanged
    }

    private static void removeFinalModifierMarshmallow(final Field field) throws NoSuchFieldException, IllegalAccessException {
        // The flags are kept in Field's hidden accessFlags field
        Field accessFlagsField = Field.class.getDeclaredField("accessFlags");
        accessFlagsField.setAccessible(true);
        // For a private static final field the mask turns 0x2|0x8|0x10 = 0x1A into 0x0A.
        accessFlagsField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
    }

    private static void removeFinalModifierLollipop(final Field field) throws Exception {
        // Here the flags are stored in the field's artField
        Field artFieldField = Field.class.getDeclaredField("artField");
        artFieldField.setAccessible(true);
        Object artField = artFieldField.get(field);
        // The artField is an ArtField object on which we again need to disable access checks
        Field accessFlagsField = Class.forName("java.lang.reflect.ArtField").getDeclaredField("accessFlags");
        accessFlagsField.setAccessible(true);
        accessFlagsField.set(artField, field.getModifiers() & ~Modifier.FINAL);
    }

    /**
     * add reports success but stores nothing, and poll always returns null, so the queue stays
     * empty for callers using those two methods.
     */
    private static class HookedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> {
        @Override
        public boolean add(E e) {
            return true;
        }

        @Override
        public E poll() {
            return null;
        }
    }

    /**
     * Same discard behaviour for the LinkedList-typed field; only add and poll are overridden, and
     * other LinkedList methods keep their normal behaviour.
     */
    private static class HookedLinkedList<E> extends LinkedList<E> {
        @Override
        public boolean add(E e) {
            return true;
        }

        @Override
        public E poll() {
            return null;
        }
    }
}
