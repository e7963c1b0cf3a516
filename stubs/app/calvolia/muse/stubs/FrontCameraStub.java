/*
 * STAND-IN, not app code: the phone's front camera with face detection, for Robolectric (the host).
 * install gives the CameraManager a front camera (LENS_FACING_FRONT, face-detect modes OFF and
 * SIMPLE, a 4000×3000 active array). Robolectric's capture session never delivers results itself,
 * so this shadow of it keeps the app's repeating request and its callback, and face hands that
 * callback one frame with one face where its user puts it, on the session's thread; close drops
 * them, and repeating counts the sessions that repeat and are not closed. No faces are built in.
 */
package app.calvolia.muse.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.Face;
import android.os.Handler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class FrontCameraStub extends ShadowCameraCaptureSessionImpl {
    private static final Rect ACTIVE = new Rect(0, 0, 4000, 3000);

    @RealObject private CameraCaptureSessionImpl real;
    private static volatile CameraCaptureSession session;
    private static volatile CaptureRequest request;
    private static volatile CameraCaptureSession.CaptureCallback callback;
    private static volatile Handler handler;
    private static final Set<CameraCaptureSession> live = ConcurrentHashMap.newKeySet();

    /** Adds the front camera (id "1") to the app's CameraManager. */
    public static void install(Context c) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 1});
        shadowOf(front).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE);
        shadowOf((CameraManager) c.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
    }

    @Implementation @Override
    protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h)
            throws CameraAccessException {
        session = real;
        live.add(real);
        request = r;
        handler = h;
        callback = cb;
        return super.setRepeatingRequest(r, cb, h);
    }

    @Implementation @Override
    protected void close() {
        callback = null;
        live.remove(real);
        super.close();
    }

    /** How many capture sessions repeat a request and are not closed. */
    public static int repeating() { return live.size(); }

    /**
     * One frame with one face, a fifth of the frame wide, centred at (x, y) of the camera's frame
     * (0..1, sensor coordinates), on the session's thread. Nothing while no session repeats.
     */
    public static void face(double x, double y) {
        CameraCaptureSession.CaptureCallback cb = callback;
        Handler h = handler;
        if (cb == null || h == null) return;
        int cx = (int) (x * ACTIVE.width()), cy = (int) (y * ACTIVE.height()), r = ACTIVE.width() / 10;
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.STATISTICS_FACES, new Face[]{
                        new Face.Builder().setBounds(new Rect(cx - r, cy - r, cx + r, cy + r)).setScore(90).build()})
                .build();
        CameraCaptureSession s = session;
        CaptureRequest q = request;
        h.post(() -> cb.onCaptureCompleted(s, q, result));
    }
}
