/*
 * Robolectric tests drive FlashService through its start path and its legacy camera path, checking
 * toasts, self-stop and the foreground notification instead of internal fields. Each failure case
 * starts the service through startedService and expects it to stop before posting a foreground
 * notification. The legacy test calls the torch methods directly on a service that was created but
 * never started.
 */
package de.belrora.flashtorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashServiceTest {
    private FlashService startedService() {
        // Creates the service and delivers start id 1 with no intent set, so the service runs its
        // start logic as on a first launch.
        return Robolectric.buildService(FlashService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void noFlashStopsWithoutNotification() {
        FlashService service = startedService();
        // No flash feature is declared in this test, so the service must report that and stop
        // before any notification is posted.
        assertEquals("Camera flash not available", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void unreachableCameraToastsAndStops() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        FlashService service = startedService();
        assertTrue(ShadowToast.showedToast("Cannot access camera flash."));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void legacyTorchUsesThePreview() {
        FlashService service = Robolectric.buildService(FlashService.class).create().get();
        service.startLegacyTorch();
        // The legacy Camera is only reachable through a private field, read by reflection so that
        // its shadow can be inspected.
        Camera camera = ReflectionHelpers.getField(service, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        service.stopLegacyTorch();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }
}
