package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** What the tests share: the server stand-in, the main looper run until a condition, the log. */
public final class Host {

    public static void server() {
        StubServer.start();
    }

    /** Runs the main looper (its clock too) while background threads answer; false after 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        return until(condition, 200);
    }

    /** Lets about a second and a half pass. */
    public static void settle() throws InterruptedException {
        until(() -> false, 10);
    }

    private static boolean until(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    public static boolean logged(String tag, String part) {
        for (String line : logs(tag)) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the action asked to end the process; the test JVM goes on. */
    public static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
