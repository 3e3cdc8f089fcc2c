/*
 * Shows a camera's frames on a GL surface. Camera.setLiveShowMonitor passes the camera to
 * setCamera, and each render takes the camera's current snapshot, uploads it into the one texture
 * and draws it over the whole view. Rendering happens only on request, not in a loop. The camera
 * field is volatile and is read once per frame into a local, so it can be swapped from another
 * thread while frames are drawn.
 */
package dradazo.itaffy.me.dradazo.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The view an HD camera's live view or playback is shown in. It draws its camera's latest frame,
 * stretched over the view, each time the camera asks for a render.
 */
public class MyLiveViewGLMonitor extends GLSurfaceView implements GLSurfaceView.Renderer {
    private volatile Camera camera;
    private int viewWidth, viewHeight;

    public MyLiveViewGLMonitor(Context context) {
        this(context, null);
    }

    public MyLiveViewGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(this);
        // Frames are drawn only when a render is requested, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // One texture is made per surface and left bound; every frame reuses it.
        int[] texture = new int[1];
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // Kept for glDrawTexiOES, which draws in window coordinates over the full view.
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        Camera c = camera;
        Bitmap frame = c == null ? null : c.getSnapshot();
        if (frame != null) {
            // The crop rectangle that follows starts at the bitmap's last row with a negative
            // height, flipping the image so it is drawn upright.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, frame, 0);
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[]{0, frame.getHeight(), frame.getWidth(), -frame.getHeight()}, 0);
            ((GL11Ext) gl).glDrawTexiOES(0, 0, 0, viewWidth, viewHeight);
            // The pixels are already in the texture, so the bitmap is released.
            frame.recycle();
        }
    }
}
