/*
 * Turns touch input and pause/resume on a GL surface into calls on a ClearRenderer. Each call is
 * wrapped in a Runnable and passed to queueEvent, so the renderer methods run on the GL render
 * thread rather than the UI thread. setRenderer must be given a ClearRenderer before any touch or
 * lifecycle event arrives, because every queued task dereferences mRenderer. Down and up, for the
 * first finger or any later one, map to handleActionDown and handleActionUp with a single id and
 * position. Move and cancel pass arrays that cover every pointer.
 */
package com.velsavio.nativeJNI;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class ClearGLSurfaceView extends GLSurfaceView {
    Context mContext;
ClearRenderer mRenderer;

    public ClearGLSurfaceView(Context context) {
        super(context);

	mContext = context;

    }

    public void setRenderer(Renderer renderer) {
	// The cast throws ClassCastException for any other Renderer type. The field is kept so queued
	// tasks can reach the ClearRenderer-specific handle methods.
	mRenderer = (ClearRenderer)renderer;
	super.setRenderer(renderer);
    }

    public boolean onTouchEvent(MotionEvent event) {

	final int pointerNumber = event.getPointerCount();
	
	// Pointer ids and positions are copied into fresh arrays here, so the Runnables queued below
	// read values captured now rather than reading the event object later.
	final int [] ids = new int[pointerNumber];
	final float [] xs = new float[pointerNumber];
	final float [] ys = new float[pointerNumber];

	for ( int i = 0; i < pointerNumber; i++ ) {
	    ids[i]=event.getPointerId(i);
	    xs[i]=event.getX(i);
	    ys[i]=event.getY(i);
	}
	
	// Masking strips the pointer-index bits packed into the action, so a pointer down or up for
	// any finger still matches its case.
	switch (event.getAction() & MotionEvent.ACTION_MASK) {

	case (MotionEvent.ACTION_DOWN): {
	    final int idDown = event.getPointerId(0);
	    final float xDown = xs[0];
	    final float yDown = ys[0];
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionDown(idDown, xDown, yDown);
		    }});
	    break;
	}
	case (MotionEvent.ACTION_UP): {
	    final int idUp = event.getPointerId(0);
	    final float xUp = xs[0];
	    final float yUp = ys[0];
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionUp(idUp, xUp, yUp);
		    }});
	    break;
	}
	
	case (MotionEvent.ACTION_POINTER_DOWN): {
	    // The shift extracts the index of the finger that changed; for example, an action of
	    // 0x0105 shifted by 8 gives index 1, the second pointer.
	    int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    final int idPointerDown = event.getPointerId(indexPointerDown);
	    final float xPointerDown = event.getX(indexPointerDown);
	    final float yPointerDown = event.getY(indexPointerDown);
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionDown(idPointerDown, xPointerDown, yPointerDown);
		    }});
	    break;
	}

	case (MotionEvent.ACTION_POINTER_UP): {
	    int indexPointerUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    final int idPointerUp = event.getPointerId(indexPointerUp);
	    final float xPointerUp = event.getX(indexPointerUp);
	    final float yPointerUp = event.getY(indexPointerUp);
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
		    }});
	    break;
	}

	// Move reports every pointer at once through the arrays captured above, not just the one at
	// index 0.
	case (MotionEvent.ACTION_MOVE): {
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionMove(ids, xs, ys);
		    }});
	    	}
	    	break;

	case (MotionEvent.ACTION_CANCEL): {
	    queueEvent(new Runnable() {
		    public void run() {
			mRenderer.handleActionCancel(ids, xs, ys);
		    }});
	}
	}

	// Returning true consumes every event, so the view keeps receiving the rest of the gesture.
	return true;
    }
    
    public void onPause() {
	// The renderer's pause hook is queued before super.onPause pauses the view.
	queueEvent(new Runnable() {
		public void run() {
		    mRenderer.handleOnPause();
		}});
	super.onPause();
    }

    public void onResume() {
	// super.onResume runs first, so the view is resumed before handleOnResume is queued.
	super.onResume();
	queueEvent(new Runnable() {
		public void run() {
		    mRenderer.handleOnResume();
			}});
    }

}
