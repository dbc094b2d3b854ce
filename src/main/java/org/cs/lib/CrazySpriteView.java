/*
 * Sets up an OpenGL ES 2 surface whose renderer drives the native engine. Touches and lifecycle
 * events are forwarded through queueEvent, so those native calls run on the GL thread. A static
 * Handler, replaced by each new view, lets other code post login-complete and exit-dialog messages
 * that run on the UI thread. Exit is requested through a flag on the renderer that each frame
 * checks.
 */
package org.cs.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.fenvitra.xxsfjl.XxsApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: runs the engine on the GL thread and hands it touches, pause and resume.
 */
public class CrazySpriteView extends GLSurfaceView {
	/**
	 * Static and overwritten in each constructor, so messages reach the most recently created
	 * view; it is null until a view exists.
	 */
	public static Handler handler = null;

	public CrazySpriteRenderer mRenderer;
	private CrazySpriteEditText mTextField;
	/**
	 * When true, touches from every pointer other than ID 0 are dropped.
	 */
	private boolean mInputPointSingle = false;

	public CrazySpriteView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		// Must come before setRenderer, which is where GLSurfaceView uses the requested client
		// version.
		setEGLContextClientVersion(2);
		mRenderer = new CrazySpriteRenderer();
		setRenderer(mRenderer);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case XxsApp.CHANNEL_LOGIN_COMPLETE:
					// The login kept by LoginSDK: uid and access token joined by "@#(".
					final String loginInfo = XxsApp.mUid + "@#(" + XxsApp.mSid;
					// The string is built on the UI thread and then handed to the native call on
					// the GL thread.
					queueEvent(new Runnable() {
						public void run() {
							CrazySpriteLib.nativeOnLoginComplete(loginInfo);
						}
					});
					break;
				case CrazySpriteActivity.HANDLER_SHOW_EXIT_DIALOG:
					// Unlike the other engine calls here, nativeGetMessage runs on the UI thread
					// and is not queued.
					CrazySpriteActivity.main.showExitDialog(CrazySpriteLib.nativeGetMessage());
					break;
				}
			}
		};
	}

	public void setInputPointSingle(boolean single) {
		mInputPointSingle = single;
	}

	public void setTextField(CrazySpriteEditText textField) {
		mTextField = textField;
	}

	@Override
	public void onPause() {
		// Queued before super.onPause so the engine call is handed to the GL thread before that
		// thread is paused.
		queueEvent(new Runnable() {
			public void run() {
				CrazySpriteLib.nativePause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		// super.onResume runs first so the GL thread is running again before the engine is told to
		// resume.
		super.onResume();
		queueEvent(new Runnable() {
			public void run() {
				CrazySpriteLib.nativeResume();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked strips the pointer index, so POINTER_DOWN and POINTER_UP compare
		// directly.
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			final int id = event.getPointerId(i);
			// With single input only the first pointer counts.
			if (mInputPointSingle && id != 0) {
				continue;
			}
			// Copied into final locals because each runnable runs later on the GL thread, not
			// while this event is being handled.
			final int x = (int) event.getX(i);
			final int y = (int) event.getY(i);
			// For POINTER_DOWN and POINTER_UP only the pointer at the action index changed. For
			// example, a second finger going down gives action index 1, so only pointer 1 is
			// reported as pressed.
			boolean actionPointer = i == event.getActionIndex();
			// MOVE reports every pointer, since any of them may have moved.
			if (action == MotionEvent.ACTION_MOVE) {
				queueEvent(new Runnable() {
					public void run() {
						CrazySpriteLib.nativePointerDragged(x, y, id);
					}
				});
			} else if (action == MotionEvent.ACTION_DOWN
					|| (action == MotionEvent.ACTION_POINTER_DOWN && actionPointer)) {
				queueEvent(new Runnable() {
					public void run() {
						CrazySpriteLib.nativePointerPressed(x, y, id);
					}
				});
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && actionPointer)) {
				queueEvent(new Runnable() {
					public void run() {
						CrazySpriteLib.nativePointerReleased(x, y, id);
					}
				});
			}
		}
		// Returning true for every event keeps the rest of each gesture coming to this view.
		return true;
	}

	/**
	 * Runs the engine on the GL thread; once isExit is set, the next frame ends the game as soon as
	 * the engine says it is safe to.
	 */
	public class CrazySpriteRenderer implements GLSurfaceView.Renderer {
		/**
		 * Set to ask for an exit; cleared by the frame that ends the game.
		 */
		public boolean isExit = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Uses the view's current size; onSurfaceChanged then passes the surface's actual
			// size.
			CrazySpriteLib.nativeInit(getWidth(), getHeight());
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			CrazySpriteLib.nativeResize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// While the engine reports it is not safe to finish, frames keep rendering and the
			// check repeats on the next frame.
			if (isExit && CrazySpriteLib.nativeCheckSafeFinish()) {
				isExit = false;
				CrazySpriteActivity.ExitGame();
				return;
			}
			CrazySpriteLib.nativeRender();
		}
	}
}
