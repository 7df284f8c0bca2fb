package com.eldador.tracker.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.BitmapUtil;
import com.eldador.tracker.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * The photo timer: on com.eldador.tracker.receiver.TIMER_FOR_PHOTO (and on each tick of the
 * service's photo timer) it takes a picture, records a completed:timer_photo event and keeps the
 * picture as <event key>.png in the photo folder, where the event's point finds it.
 */
public class TimerPhotoReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.eldador.tracker.receiver.TIMER_FOR_PHOTO";

    private static volatile boolean savingPicture = false;

    private final TrackerService service;

    private TimerPhotoReceiver(TrackerService service) {
        this.service = service;
    }

    public static TimerPhotoReceiver registerTimerForPhoto(TrackerService service) {
        TimerPhotoReceiver receiver = new TimerPhotoReceiver(service);
        service.registerReceiver(receiver, new IntentFilter(ACTION));
        return receiver;
    }

    public void unregister() {
        try {
            service.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            CommonUtil.logDebug("TimerPhotoReceiver", "Was not registered");
        }
        if (service.timerForPhoto == this) {
            service.timerForPhoto = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        takePictureOnTimer();
    }

    public synchronized void takePictureOnTimer() {
        final String photoDir = CommonUtil.getPhotoDirectory(service, false);
        if ("".equals(photoDir) || !CommonUtil.hasPermission(service, Manifest.permission.CAMERA)) {
            CommonUtil.logDebug("TimerPhotoReceiver", "No camera permission or photo folder");
            return;
        }
        Camera camera = null;
        try {
            camera = Camera.open();
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera taken) {
                    taken.release();
                    savePicture(data, photoDir);
                }
            });
        } catch (Exception e) {
            CommonUtil.logDebug("TimerPhotoReceiver", "Camera failed: " + e.getMessage());
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * Resizes and stamps the picture, records the event and keeps the picture under the event's
     * key. Saving the event queues its point; sends wait (savingPicture) until the picture has its
     * name, so the next send carries it.
     */
    private void savePicture(byte[] data, String photoDir) {
        if (data == null || data.length == 0) {
            CommonUtil.logDebug("TimerPhotoReceiver", "The camera gave no picture");
            return;
        }
        File raw = new File(photoDir, "timer_photo_raw.jpg");
        File ready = new File(photoDir, "timer_photo.png");
        try {
            FileOutputStream out = new FileOutputStream(raw);
            out.write(data);
            out.close();
        } catch (IOException e) {
            CommonUtil.logDebug("TimerPhotoReceiver", "The picture could not be kept: " + e.getMessage());
            return;
        }
        BitmapUtil.resizeAndSaveImage(raw.getAbsolutePath(), ready.getAbsolutePath());
        raw.delete();
        CommonUtil.stampPhoto(service, ready.getAbsolutePath(), null);
        SharedPreferences sharedPref = service.getSharePref();
        savingPicture = true;
        try {
            long key = CommonUtil.saveEvent(sharedPref, "completed:timer_photo::", true);
            ready.renameTo(new File(photoDir, key + ".png"));
        } finally {
            savingPicture = false;
        }
    }

    /** Whether a picture is being given its event's key. */
    public static boolean isSavingPicture() {
        return savingPicture;
    }
}
