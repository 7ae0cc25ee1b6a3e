/*
 * Forwards each GLSurfaceView renderer callback, touches, pause and resume to the engine's static
 * CocoJNI entry points, one call per method with the arguments passed on unchanged.
 */
package com.velsavio.nativeJNI;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ClearRenderer implements GLSurfaceView.Renderer {

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	CocoJNI.MsurfaceCreated();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
	CocoJNI.MsurfaceChanged(width, height);
    }

    /**
     * GLSurfaceView calls this on its own render thread once per frame, so the engine draws there
     * rather than on the UI thread.
     */
    public void onDrawFrame(GL10 gl) {
	CocoJNI.Mrender();
    }

    public void handleActionDown(int id, float x, float y) {
	CocoJNI.MtouchesBegin(id, x, y);
    }

    public void handleActionUp(int id, float x, float y) {
	CocoJNI.MtouchesEnd(id, x, y);
    }

    /**
     * Moves and cancels pass parallel arrays, one entry per pointer.
     */
    public void handleActionMove(int[] ids, float[] xs, float[] ys) {
	CocoJNI.MtouchesMove(ids, xs, ys);
    }

    public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
	CocoJNI.MtouchesCancel(ids, xs, ys);
    }

    public void handleOnPause() {
	CocoJNI.MonPause();
    }

    public void handleOnResume() {
	CocoJNI.MonResume();
    }
}
