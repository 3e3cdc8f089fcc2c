package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import hsl.p2pipcam.nativecaller.NativeCaller;

/**
 * Stand-in for the old camera SDK's renderer. The SDK hands it each I420 frame (writeSample); the
 * first frame reports initComplete, a frame after setTakePicture(true) goes to takePicture, and
 * every frame is drawn as one texture over the view.
 */
public class MyRender implements GLSurfaceView.Renderer {

    public interface RenderListener {
        void initComplete(int size, int width, int height);

        void takePicture(byte[] yuv, int width, int height);
    }

    private final GLSurfaceView view;
    private RenderListener listener;
    private volatile boolean takePicture, started;
    private volatile byte[] yuv;
    private volatile int width, height;
    private int viewWidth, viewHeight;

    public MyRender(GLSurfaceView view) {
        this.view = view;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public void setTakePicture(boolean takePicture) {
        this.takePicture = takePicture;
    }

    public void writeSample(byte[] yuv, int width, int height) {
        this.width = width;
        this.height = height;
        this.yuv = yuv;
        RenderListener l = listener;
        if (!started) {
            started = true;
            if (l != null) {
                l.initComplete(yuv.length, width, height);
            }
        }
        if (takePicture && l != null) {
            takePicture = false;
            l.takePicture(yuv, width, height);
        }
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] texture = new int[1];
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        byte[] f = yuv;
        int w = width, h = height;
        if (f == null) {
            return;
        }
        byte[] rgb = new byte[w * h * 2];
        NativeCaller.YUV420ToRGB565(f, rgb, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[]{0, h, w, -h}, 0);
        ((GL11Ext) gl).glDrawTexiOES(0, 0, 0, viewWidth, viewHeight);
        bmp.recycle();
    }
}
