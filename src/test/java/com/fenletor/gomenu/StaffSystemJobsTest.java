/*
 * Drives the app end to end, against a local shop server, for jobs that the system or the shop
 * triggers rather than a user: the self-update check when Home is shown, the reboot and
 * nightly-update alarms, and the start after boot. Each test copies the shop's files into a
 * temporary folder so it can edit them, serves that copy on the app's shop port, and then checks
 * what the server was asked for and which activity the app started. The helpers come from
 * StaffJobsTest, which also resets the device before each test and ends the app after it. The
 * SignedArchives shadow lets Robolectric report a downloaded APK's signer, which its own
 * PackageManager cannot.
 */
package com.fenletor.gomenu;

import static com.fenletor.gomenu.StaffJobsTest.afterSplash;
import static com.fenletor.gomenu.StaffJobsTest.awaitTrue;
import static com.fenletor.gomenu.StaffJobsTest.bytes;
import static com.fenletor.gomenu.StaffJobsTest.edit;
import static com.fenletor.gomenu.StaffJobsTest.enter;
import static com.fenletor.gomenu.StaffJobsTest.serve;
import static com.fenletor.gomenu.StaffJobsTest.shopCopy;
import static com.fenletor.gomenu.StaffJobsTest.since;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.PowerManager;

import com.fenletor.gomenu.core.GoMenuConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import shopserver.ShopServer;

/** The jobs the device and the shop start: app self-update, scheduled reboot and update, boot start. */
@RunWith(RobolectricTestRunner.class)
public class StaffSystemJobsTest {
    /**
     * Holds each test's editable copy of the shop's files; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before every test so that each test starts from the device state the shared helper sets
     * up, not from what an earlier test left.
     */
    @Before
    public void setUp() throws Exception {
        StaffJobsTest.freshDevice();
    }

    /**
     * Pairs with setUp: whatever app a test started is ended through the same shared helper.
     */
    @After
    public void tearDown() throws Exception {
        StaffJobsTest.endApp();
    }

    /**
     * On first start revision.txt names the installed version, so nothing is downloaded and no
     * installer opens. Once versionCode is raised and Home is shown again, the app must save the
     * shop's APK under LOCAL_APK_DIR and start an ACTION_VIEW for that file with the APK MIME
     * type. With the shadow active, getPackageArchiveInfo can report the signer of the archive the
     * app downloads.
     */
    @Test
    @Config(shadows = SignedArchives.class)
    public void homeHandsTheShopsNewerSignedApkToTheInstaller() throws Exception {
        File dir = shopCopy(tmp);
        ShopServer shop = serve(dir, AppHost.SHOP_PORT);
        // the app as installed is signed with the shop's release key, which signs its builds (src/build/android-res.sh)
        PackageManager pm = AppHost.app().getPackageManager();
        // Writing into Robolectric's mutable PackageInfo gives the installed app this signature
        // without installing anything; the certificate file is read as raw bytes.
        shadowOf(pm).getInternalMutablePackageInfo(AppHost.app().getPackageName()).signatures =
                new Signature[] {new Signature(bytes(new File("target/shop-apk/release.cer")))};
        // The path where the download is expected: it is checked to be absent after the first
        // check, and later compared byte for byte with the shop's file.
        File apk = new File(GoMenuConfig.LOCAL_APK_DIR + GoMenuConfig.APK_FILE_NAME);
        AppHost.startApp(); // the shop's revision.txt names this version, 177
        // First waits until the app has really fetched revision.txt, then runs one more second, so
        // a download it wrongly started would have time to appear.
        awaitTrue(() -> shop.getFetched().contains("/files/apk/revision.txt"));
        AppHost.run(1000);
        assertFalse(apk.exists());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        // versionCode 178 is one past the installed 177, which is what the next check must act on.
        Files.writeString(new File(dir, "files/apk/revision.txt").toPath(), "{\"versionCode\":178}\n");
        AppHost.launch(new Intent(AppHost.app(), HomeActivity.class)); // the staff come back to Home
        // Waits up to 30 s, since the download has to finish before the installer intent is sent.
        Intent install = AppHost.awaitStartedActivity(30000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("file://" + apk.getPath()), install.getData());
        assertArrayEquals(bytes(new File(dir, "files/apk/goMenu.apk")), bytes(apk));
    }

    /**
     * The shop's reboot time list gets a second entry, so the reboot alarm must be set for
     * whichever of 04:30 or 16:30 comes first and repeat daily. Firing it must reboot once. The
     * update alarm is set for 03:00 and does nothing while the shop's config disables it. Once the
     * config enables it and the staff reload it, firing it must start ScheduleUpdateDummyActivity,
     * and that must fetch the menu images again.
     */
    @Test
    public void scheduledAlarmsRebootTheDeviceAndRunTheNightlyUpdateOnceTheShopEnablesIt() throws Exception {
        File dir = shopCopy(tmp);
        File conf = new File(dir, "files/config.xml");
        // Example: at 10:00, next("04:30") is tomorrow 04:30 and next("16:30") is today 16:30, so
        // the minimum expected below is 16:30 today.
        edit(conf, ">04:30<", ">04:30,16:30<");
        ShopServer shop = serve(dir, AppHost.SHOP_PORT);
        Activity home = AppHost.startApp();
        ShadowAlarmManager alarms = shadowOf(home.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reboot = alarm(alarms, ScheduleRebootReceiver.class);
        // Compared in whole seconds, because next() keeps the current milliseconds while the app's
        // own time may differ within the second.
        assertEquals(Math.min(next("04:30"), next("16:30")) / 1000, reboot.triggerAtTime / 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, reboot.interval);
        // fireAlarm delivers the alarm's PendingIntent, as the system would at the set time.
        alarms.fireAlarm(reboot);
        awaitTrue(() -> shadowOf(home.getSystemService(PowerManager.class)).getTimesRebooted() == 1);
        ShadowAlarmManager.ScheduledAlarm update = alarm(alarms, ScheduleUpdateReceiver.class);
        assertEquals(next("03:00") / 1000, update.triggerAtTime / 1000);
        alarms.fireAlarm(update); // scheduleUpdateEnable is false in the shop's config: nothing runs
        AppHost.run(1000);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        // The edit only reaches the app through the staff update on Home, entered with 1234,
        // followed by the launch after the splash.
        edit(conf, "\"scheduleUpdateEnable\">false", "\"scheduleUpdateEnable\">true");
        enter(home, R.id.button_menu_update, "1234");
        AppHost.launch(afterSplash());
        // Counts the requests made so far; since(shop, mark) returns only later ones, so the image
        // fetch asserted at the end must come from the alarm and not from an earlier start.
        int mark = shop.getFetched().size();
        // The alarm is looked up again because the app may have set it anew while reloading its
        // config.
        alarms.fireAlarm(alarm(alarms, ScheduleUpdateReceiver.class));
        Intent dummy = AppHost.awaitStartedActivity(5000);
        assertEquals(ScheduleUpdateDummyActivity.class.getName(), dummy.getComponent().getClassName());
        AppHost.launch(dummy);
        afterSplash();
        assertTrue(since(shop, mark).contains("/eMenuImages/A01.png"));
    }

    /**
     * The boot broadcast must start SplashScreen with FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when an activity is started from outside an activity. With the shop served, the
     * splash must then go on to Home within 60 s.
     */
    @Test
    public void bootCompletedStartsTheAppAtItsSplash() throws Exception {
        serve(shopCopy(tmp), AppHost.SHOP_PORT);
        // The app is prepared but no screen is started, so the broadcast is the only thing that
        // can start an activity.
        AppHost.prepare();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent splash = AppHost.awaitStartedActivity(5000);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AppHost.launch(splash);
        assertEquals(HomeActivity.class.getName(), AppHost.awaitStartedActivity(60000).getComponent().getClassName());
    }

    /**
     * The platform's part in reading an APK's signer, which Robolectric's PackageManager cannot do (it has no
     * native jar reader): the archive is parsed as Robolectric does, and its v1 (JAR) signature checked by the JDK.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        /**
         * Asks the superclass without GET_SIGNATURES, so Robolectric only parses the archive, and
         * then, if signatures were asked for, opens it as a verifying JarFile. Every entry that is
         * not a directory and lies outside META-INF must be read to its end, because the JDK
         * checks an entry's digest while it is read and only then fills in its code signers. An
         * entry with no signers, or any exception such as a digest mismatch, gives null. From each
         * entry the first certificate of its first signer is added to a set, so an archive signed
         * with one key yields one Signature.
         */
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
            // When parsing failed, or the caller did not ask for signatures, the parsed info is
            // returned as it is.
            if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
            Set<Signature> signers = new HashSet<>();
            try (JarFile jar = new JarFile(path, true)) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    // META-INF holds the manifest and the signature files themselves, which are
                    // not signed entries.
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    jar.getInputStream(e).readAllBytes(); // the signature of an entry is checked as it is read
                    CodeSigner[] s = e.getCodeSigners();
                    if (s == null) return null; // an unsigned entry: the platform refuses the archive
                    signers.add(new Signature(s[0].getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            } catch (Exception e) {
                return null;
            }
            // Signature compares by its bytes, so the set leaves one element per distinct
            // certificate.
            info.signatures = signers.toArray(new Signature[0]);
            return info;
        }
    }

    /**
     * Goes through the scheduled alarms and returns the first one whose PendingIntent holds an
     * intent aimed at the receiver class, matched by class name. Alarms without a PendingIntent,
     * or with an intent that has no component, are skipped. If nothing matches, the AssertionError
     * fails the test and names the receiver.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent intent = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) return a;
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** The next time of day hh:mm from now, in ms. */
    private static long next(String hhmm) {
        // Two-digit hour, a colon, then the minutes: substring(0, 2) and substring(3). Example: at
        // 05:00, "04:30" is set to today 04:30, which is already past, so a day is added and the
        // result is tomorrow 04:30. Milliseconds keep their current value, which is why callers
        // compare in seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() < System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }
}
