package cn.calvadex.client;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric and plays its hosts from standard input (see README).
 * Arguments: the activity to open first, then its string extras as key=value.
 */
public class ConsoleMain {
    public static void main(String[] args) {
        // the session runs in Robolectric's class loader: hand the arguments over as a property
        System.setProperty("session.start", String.join(" ", args));
        Result result = new JUnitCore().run(InteractiveSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
