package app.garvimex

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * On a device the platform's handler stands behind the one CrashRecords installs; the test JVM has
 * none, so CrashRecords would end the whole run on a late background failure. This reports it.
 */
class PlatformCrashHandler : RunListener() {
    override fun testRunStarted(description: Description?) {
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            System.err.println("uncaught on ${thread.name}: $error")
        }
    }
}
