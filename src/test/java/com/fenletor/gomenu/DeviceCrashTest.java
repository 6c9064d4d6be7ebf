/*
 * Checks the crash path end to end: log files older than six days are deleted at start, two
 * uncaught exceptions on background threads are both written to today's log file, the app asks to
 * exit with status 2 without starting a process, and an RTC alarm about two seconds after the
 * crash relaunches SplashScreen. Its own runner sets a Robolectric property so a default
 * uncaught-exception handler exists before the app's own handler. ExitWatch records System.exit
 * and exec calls instead of letting them happen, and the finally block removes it and stops the
 * shop whether or not the test passes.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.fenletor.gomenu.core.GoMenuConfig;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import shopserver.ShopServer;

/** Job 7 (own class: ACRA starts once per process, and a crash must meet it first). */
@RunWith(DeviceCrashTest.HostRunner.class)
public class DeviceCrashTest {
    /** Android's runtime gives every process a default crash handler before the app starts (ACRA hands on to it). */
    public static class HostRunner extends RobolectricTestRunner {
        static {
            // Runs once when the runner class loads, before any test in the class starts.
            System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true");
        }

        public HostRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the long literal keeps products such as 9 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The process end the app asks for after a crash, seen instead of done (it would end the tests); no process may start. */
    static class ExitWatch extends SecurityManager {
        /**
         * Written on the crashing thread by the security manager and read by the test thread,
         * hence volatile.
         */
        volatile Integer status;
        volatile String exec;

        @Override
        public void checkExec(String cmd) {
            // Any process start is recorded and refused; the test asserts this stays null.
            exec = cmd;
            throw new SecurityException("exec " + cmd);
        }

        /**
         * Left empty so every other permission check passes and only exit and exec are
         * intercepted.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Records the status, then throws so the JVM keeps running; the field holds the latest
            // call's status.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void crashIsLoggedForTheDayAndSplashRestarts() throws Exception {
        File logs = new File(GoMenuConfig.LOCAL_LOG_DIR);
        logs.mkdirs();
        File old = new File(logs, "log_old.txt");
        File recent = new File(logs, "log_recent.txt");
        Files.write(old.toPath(), "old\n".getBytes());
        Files.write(recent.toPath(), "recent\n".getBytes());
        // Backdated to 9 and 2 days, on either side of the six-day limit checked after start.
        old.setLastModified(System.currentTimeMillis() - 9 * DAY);
        recent.setLastModified(System.currentTimeMillis() - 2 * DAY);

        ShopServer shop = AppHost.startShop();
        ExitWatch exit = new ExitWatch();
        try {
            AppHost.startApp();
            assertFalse("a log older than 6 days is cleaned at start", old.exists());
            assertTrue(recent.exists());

            // The report fields the shop's sender writes; the others would run logcat/dumpsys.
            ACRA.getConfig().setCustomReportContent(new ReportField[] {ReportField.USER_CRASH_DATE, ReportField.STACK_TRACE});
            // Installed only after startup, so the app starts normally and only the crashes meet
            // it.
            System.setSecurityManager(exit);
            // The expected file name carries today's date as yyyyMMdd.
            File log = new File(logs, "log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
            String text = "";
            long crashTime = System.currentTimeMillis();
            for (String message : new String[] {"first device crash", "second device crash"}) {
                Thread t = new Thread(() -> {
                    throw new IllegalStateException(message);
                });
                t.start();
                t.join();
                // Under the test clock both reports get the same file name: the next crash waits for this one's report.
                long end = System.currentTimeMillis() + 20000;
                // Polls every 200 ms of looper time, for at most 20 seconds per crash, until the
                // message shows in the file.
                while (!text.contains(message) && System.currentTimeMillis() < end) {
                    AppHost.run(200);
                    text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
                }
            }
            long afterCrash = System.currentTimeMillis();
            assertEquals(Integer.valueOf(2), exit.status);
            assertTrue(text, text.contains("IllegalStateException: first device crash"));
            assertTrue(text, text.contains("IllegalStateException: second device crash"));
            // Reports are separated by runs of 60 '~'; one less than the number of pieces split on
            // that run is expected to be 2, one per crash.
            assertEquals(text, 2, text.split("~{60}").length - 1);
            assertNull(exit.exec);

            ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm restart = null;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                // Only alarms with a PendingIntent are inspected; the last one whose saved intent
                // names SplashScreen is kept.
                Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
                if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(SplashScreen.class.getName())) {
                    restart = a;
                }
            }
            assertNotNull("restart alarm", restart);
            assertEquals(AlarmManager.RTC, restart.getType());
            // The trigger time falls 2 seconds after some moment between the first crash and the
            // end of the second.
            assertTrue(restart.getTriggerAtMs() >= crashTime + 2000 && restart.getTriggerAtMs() <= afterCrash + 2000);
            // Clears earlier starts so the next started activity can only come from firing the
            // alarm.
            shadowOf(AppHost.app()).clearNextStartedActivities();
            alarms.fireAlarm(restart);
            assertEquals(SplashScreen.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Always removed, because while installed every System.exit in this JVM is refused.
            System.setSecurityManager(null);
            shop.stop();
        }
    }
}
