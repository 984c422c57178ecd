/*
 * Hosts the game. onCreate registers this activity with the helper modules, builds a SurfaceView
 * and a RenderThread around an AndroidApp, and starts rendering; the other lifecycle callbacks
 * pause, resume or destroy that thread. isCreated_ and renderThread_ are static and survive
 * re-creation of the activity in the same process, so a second onCreate first destroys the old
 * thread and waits for it. Back-key and touch input go to native code through InputOutputDevices,
 * with touches reduced to two tracked pointer slots.
 */
package jp.Fenrano.brs.trial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.android.app.AndroidApp;
import com.android.app.RenderThread;
import com.android.aql.InputOutputDevices;

import it.partytrack.sdk.Track;

import jp.valbemex.brs.apkextension.APKExtension;
import jp.valbemex.brs.device.DeviceConfig;
import jp.valbemex.brs.purchase.Purchase;
import jp.valbemex.brs.saveslot.SaveSlot;
import jp.valbemex.brs.systemui.SystemUI;
import jp.valbemex.brs.urlscheme.URLScheme;

public class AndriodAppActivity extends Activity {
	private static SurfaceView view_ = null;
	private static RenderThread renderThread_ = null;
	private static boolean isCreated_ = false;
	private static String TAG="Activity";
	private static Handler guiThreadHandler;
    
	protected void onCreate(Bundle icicle) {
		Purchase.setContext(this);
		APKExtension.setContext(this);
		URLScheme.setContext(this);
		SaveSlot.setContext(this);
		DeviceConfig.setContext(this);
		SystemUI.setContext(this);
		
		// Tracking starts only under this package name; any other package skips it.
		if(getPackageName().equals( "jp.Fenrano.brs.trial" )){
			int appId = 0;
			String appKey = "YOUR_PARTYTRACK_APP_KEY";
			Track.start(this, appId, appKey);
		}
		
		// resume,restartの場合はすでに打ったスレッドが残っているので、一度破棄する。
		if( isCreated_ == true ) {
			Log.i(TAG,"    already created ...");
			// スレッドを破棄し、完了を待つ。
			renderThread_.onDestroy();
			// Sleeps in 1 ms steps until the old thread reports itself deleted, so the new
			// RenderThread starts only after the old one has finished.
			while(renderThread_.isDeleted() == false)
			{
				try{Thread.sleep(1);}
				catch(Exception ex){}
			}
			renderThread_ = null;
			isCreated_ = false;
		}
		Log.i(TAG,"AndriodAppActivity::onCreate()"); 
		super.onCreate(icicle); 
		// 通知を受け取るハンドラを作成
		guiThreadHandler = new Handler();
        AndroidApp androidApp = new AndroidApp(this);
        renderThread_ = new RenderThread(androidApp);
		// SurfaceViewを生成
		view_ = new SurfaceView(this);
		// Places the surface above the window's other content.
		view_.setZOrderOnTop(true);

		androidApp.setupLayout(this, view_);
		// 別スレッドのレンダリングの初期化


		renderThread_.initialize(view_);

		renderThread_.start();
		isCreated_ = true;
	}

	protected void onStart() {
		Log.i(TAG,"AndriodAppActivity::onStart()");
		super.onStart();
	}
	
	protected void onStop() {
		Log.i(TAG,"AndriodAppActivity::onStop()"); 
		super.onStop();
	}
	
	protected void onPause() {
		Log.i(TAG,"AndriodAppActivity::onPause()");
		super.onPause();

		// Pausing the thread comes after super.onPause, and a finishing activity also destroys it
		// here rather than waiting for onDestroy.
		renderThread_.onPause();

		if( isFinishing() == true ) {
			// finish()を使う場合こちら
			renderThread_.onDestroy();
		}
	}
	
	protected void onRestart() {
		Log.i(TAG,"AndriodAppActivity::onRestart()");
		super.onRestart();
	}
	
	protected void onResume() {
		Log.i(TAG,"AndriodAppActivity::onResume()");
		super.onResume();
		renderThread_.onResume();
	}
	
	protected void onDestroy() {
		Log.i(TAG,"AndriodAppActivity::onDestroy()"); 
		super.onDestroy();
		renderThread_.onDestroy();
		// Cleared so that the next onCreate does not try to destroy and wait on this thread again.
		isCreated_ = false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG,"AndriodAppActivity::onConfigurationChanged()"); 
		super.onConfigurationChanged(newConfig);
	}

    /**
     * When native code reports the back key as handled, this returns false without calling super,
     * so the default back handling never runs for that press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			boolean ret = InputOutputDevices.onBackKeyDown();
			if( ret == true ) {
				return false;
			}
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Two slots map Android pointer ids to native ports, and -1 marks a free slot. A third finger
     * is not reported while both slots are taken.
     */
    int pointerId1_ = -1;
    int pointerId2_ = -1;
    
    /**
     * Event codes sent to native code are 0 for down, 1 for move, 2 for up and 3 for cancel; the
     * action argument is always 0.
     */
    public boolean onTouchEvent(MotionEvent event) {

    	int	eventAction = event.getActionMasked();
    	int	pointerIndex = event.getActionIndex();
    	int pointerId = event.getPointerId(pointerIndex);
    	
    	int ptrIndex;
    	
    	switch(eventAction) {
    	case MotionEvent.ACTION_DOWN:
    		// The first finger takes slot 1 when it is free, otherwise slot 2.
    		if( pointerId1_ == -1 ) {
    			pointerId1_ = pointerId;
            	InputOutputDevices.onTouchEvent( pointerId1_, 0, 0, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex) );
    		} else if( pointerId2_ == -1 ) {
    			pointerId2_ = pointerId;
            	InputOutputDevices.onTouchEvent( pointerId2_, 0, 0, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex) );
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		// Both slots are checked, so the lifted pointer is released whichever slot holds it.
    		// Its coordinates come from a fresh findPointerIndex lookup.
    		if( pointerId1_ == pointerId ) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId1_, 2, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
				pointerId1_ = -1;
    		}
    		if( pointerId2_ == pointerId ) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId2_, 2, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
				pointerId2_ = -1;
    		}
        	break;
    	case MotionEvent.ACTION_MOVE:
    		// One MOVE event carries every pointer, so each tracked slot is reported from its own
    		// index.
    		if( pointerId1_ != -1 ) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId1_, 1, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
    		}
    		if( pointerId2_ != -1 ) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId2_, 1, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
    		}
    		break;
    	case MotionEvent.ACTION_CANCEL:
    		// The whole gesture is cancelled, so every tracked slot gets a cancel and is freed.
    		if( pointerId1_ != -1 ) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId1_, 3, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
				pointerId1_ = -1;
    		}
    		if( pointerId2_ != -1 ) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1) {
	            	InputOutputDevices.onTouchEvent( pointerId2_, 3, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
	        	}
				pointerId2_ = -1;
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		// A new finger prefers slot 2 and falls back to slot 1 only when slot 2 is taken; when
    		// both are taken it is dropped.
    		if( pointerId2_ == -1 ) {
    			pointerId2_ = pointerId;
				ptrIndex = event.findPointerIndex(pointerId2_);
            	InputOutputDevices.onTouchEvent( pointerId2_, 0, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
    		} else if( pointerId1_ == -1 ) {
    			pointerId1_ = pointerId;
				ptrIndex = event.findPointerIndex(pointerId1_);
            	InputOutputDevices.onTouchEvent( pointerId1_, 0, 0, (int)event.getX(ptrIndex), (int)event.getY(ptrIndex) );
    		}
    		break;
    	}
    	
		// ここで詰める、マルチ操作には対応していない。
		if( pointerId1_ == -1 && pointerId2_ != -1 ) {
			// For example, if finger A in slot 1 lifts while B holds slot 2, B moves into slot 1,
			// so slot 1 is always filled first.
			pointerId1_ = pointerId2_;
			pointerId2_ = -1;
		}
    	return super.onTouchEvent(event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (Purchase.canMakePayments("") == "1") {
    		Purchase.handleActivityResult(requestCode, resultCode, data);
    	}
    }
}
