/*
 * Robolectric test of two launcher taps on one service. Each tap builds MainActivity from the
 * package's launch intent, and the activity must finish at once after sending exactly one start
 * request to FlashService. The first request, delivered to a fresh service, should switch camera
 * 0's torch on and put the service in the foreground. The second request goes to the same
 * controller and should make the service stop itself, and destroying it turns the torch off.
 */
package de.belrora.flashtorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the launcher icon and returns the start command that MainActivity sent. */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // MainActivity shows nothing of its own, so it must already be finishing right after
        // setup.
        assertTrue(activity.isFinishing());
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(FlashService.class.getName(), sent.getComponent().getClassName());
        // A second queued start here would mean that one tap sent more than one command.
        assertNull(shadowOf(app).getNextStartedService());
        return sent;
    }

    @Test
    public void eachLaunchTogglesTheTorch() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registering camera id 0 gives the torch a target, so the service does not take the
        // camera access failure seen in FlashServiceTest.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class, launch());
        service.create().startCommand(0, 1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals("Touch again to switch OFF.", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Flash is ON", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Touch to switch OFF", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent points back at MainActivity, so tapping it repeats the
        // same launch path and toggles the torch off.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same controller carries the second intent to the running instance with start id 2.
        // The torch state is checked only after destroy, because that is where it is expected to
        // go off.
        service.withIntent(launch()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
