/*
 * Toggles the camera flash as a torch: each start command either turns the torch on or, if this
 * running instance already has it on, stops the service. Turning on uses the camera2 CameraManager
 * path on API 23 and above and the legacy Camera preview path below it, and onDestroy picks the
 * matching stop method by the same version check. The torchOn flag and the camera handles live in
 * the instance, so the toggle relies on repeated start commands reaching the same running service.
 * While the torch is on, the service runs in the foreground with a notification whose tap
 * relaunches MainActivity, which sends the next start command.
 */
package de.belrora.flashtorch;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class FlashService extends Service {
    /**
     * startForeground does not accept an id of 0.
     */
    private int notificationId = 1;
    private Camera camera = null;
    private SurfaceTexture surfaceTexture = null;
    private CameraManager cameraManager = null;
    private String [] cameraIds = null;
    /**
     * Set only by a start method that got through its whole try block, and never cleared, because
     * the instance is discarded once the service is destroyed.
     */
    private boolean torchOn = false;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FlashService", "onCreate");
        // If the torch is already on. Stop service to disable torch and remove notification.
        if (torchOn) {
            Log.i("FlashService", "Flash is on. Stop service.");
            // stopSelf leads to onDestroy, which switches the torch off, and the destroyed service
            // no longer holds its foreground notification.
            stopSelf();
        } else {
            // If the device does not have flash feature. Show error message and stop service.
            boolean hasFlash = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);
            if (!hasFlash) {
                Log.i("FlashService", "camera flash not available");
                Toast.makeText(FlashService.this, "Camera flash not available", Toast.LENGTH_LONG).show();
                stopSelf();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.i("FlashService", "Build.VERSION.SDK_INT >= 23");
                    startCamera2Torch();
                } else {
                    Log.i("FlashService", "Build.VERSION.SDK_INT < 23");
                    startLegacyTorch();
                }
                // Both start methods set torchOn only once the torch is on; a failure was toasted.
                if (torchOn) {
                    // Show toast message.
                    Toast.makeText(FlashService.this, "Touch again to switch OFF.", Toast.LENGTH_LONG).show();
                    startForegroundNotification();
                } else {
                    stopSelf();
                }
            }
        }

        // Not sticky: if the process is killed, the system does not restart the service, so the
        // torch is not switched on again without a new start command.
        return Service.START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    void startLegacyTorch() {
        try {
            Log.i("FlashService", "Open camera");
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            Log.i("FlashService", "Set camera parameters");
            camera.setParameters(parameters);

            surfaceTexture = new SurfaceTexture(0);
            Log.i("FlashService", "Set camera surface");
            camera.setPreviewTexture(surfaceTexture);

            Log.i("FlashService", "Start camera preview");
            camera.startPreview();
            // Reached only when every call above succeeded; any exception skips it, leaves torchOn
            // false, and makes onStartCommand stop the service.
            torchOn = true;
        }catch(Exception e) {
            Log.i("FlashService", "cannot open camera");
            Toast.makeText(FlashService.this, "Cannot access camera flash.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @SuppressWarnings("deprecation")
    void stopLegacyTorch() {
        // Stays null if Camera.open threw. The order is flash off, then stop the preview, then
        // release the camera and its preview texture.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            Log.i("FlashService", "Set camera parameters");
            camera.setParameters(parameters);
            Log.i("FlashService", "Stop camera preview");
            camera.stopPreview();
            Log.i("FlashService", "Release camera");
            camera.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void startCamera2Torch() {
        try {
            Log.i("FlashService", "Get camera manager");
            cameraManager = (CameraManager)getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            Log.i("FlashService", "Get camera id list");
            cameraIds = cameraManager.getCameraIdList();
            Log.i("FlashService", "Set first camera into torch mode");
            // Only the first id returned is used; an empty list throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into the same toast.
            cameraManager.setTorchMode(cameraIds[0], true);
            torchOn = true;
        } catch(Exception e) {
            Log.i("FlashService", "Cannot open camera");
            Toast.makeText(FlashService.this, "Cannot access camera flash.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    void stopCamera2Torch() {
        // Null when startCamera2Torch threw before getting the service; otherwise the first camera
        // id found at start is switched off.
        if (cameraManager != null) {
            try {
                Log.i("FlashService", "Unset torch mode of first camera");
                cameraManager.setTorchMode(cameraIds[0], false);
                cameraManager = null;
            } catch(Exception e) {
                Log.i("FlashService", "Cannot close camera2");
                Toast.makeText(FlashService.this, "Cannot access camera flash.", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void startForegroundNotification() {
        // Tell the service to go into the foreground.
        Intent stopIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity, whose start command reaches this running
        // instance while torchOn is true and so stops the service.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, stopIntent, 0);

        // Create a notification in status bar.
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Flash is ON")
                .setContentText("Touch to switch OFF")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setTicker("Touch again to switch OFF")
                .build();

        // Foreground status keeps the service, and with it the torch, running after MainActivity
        // has finished.
        startForeground(notificationId, noti);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onDestroy() {
        Log.i("FlashService", "onDestroy");

        // Same version check as onStartCommand, so the stop path matches the one that started the
        // torch; it also runs after a failed start, which is why both stop methods check for null
        // fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopCamera2Torch();
        } else {
            stopLegacyTorch();
        }
    }

}
