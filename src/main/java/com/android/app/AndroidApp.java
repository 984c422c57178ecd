/*
 * Ties the Android activity to native code reached through AppJni and owns the UI pieces that
 * native code asks for. The constructor hands the activity to Loader, MsgDialog, AppNotification
 * and AppWebView. setupLayout must run before setup and before the static text-input and intent
 * helpers, because they read activity_ and frameLayout_. resized calls setup only while
 * renderInitFlags_ is false, and destroy clears that flag again. An on-screen text box is opened
 * by posting processImeOpen to the UI thread, and Enter closes it through processImeClose, which
 * sends the text back to native code.
 */
package com.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.Space;
import android.widget.TextView;

import com.android.app.system.AndroidDevice;
import com.android.aql.Loader;
import com.android.aql.MsgDialog;

public class AndroidApp
{
	
	/** デバッグタグ. */
	private static String TAG = "AndroidApp";
	
	/**
	 * Bit in flags_ that abortWithMessage sets and isAbort tests; setting it with |= leaves any
	 * other bits as they are.
	 */
	public static final int GLAPP_FLAG_ABORT     = 0x0004;
	
	/**
	 * Static view state shared by the static helpers: setupLayout sets activity_ and frameLayout_,
	 * while editText_ and gridLayout_ are non-null only between processImeOpen and
	 * processImeClose.
	 */
	public static Activity activity_ = null;
	public static FrameLayout frameLayout_ = null;
	public static EditText editText_ = null;
	public static GridLayout gridLayout_ = null;
	
	public AndroidDevice device;

	public int surface_width_;

	public int surface_height_;

	/**
	 * True after setup and false after construction or destroy, so resized runs setup once per
	 * cycle.
	 */
	public boolean renderInitFlags_;
	public int flags_;

	/**
	 * The dialog is built inside a Runnable posted to the UI thread, because dialogs must be
	 * created there. The abort bit is set at once on the calling thread, so isAbort is already
	 * true before the dialog appears. device.context is cast to Activity, and the constructor
	 * stores one there.
	 */
	public static void abortWithMessage(AndroidApp app, final String message)
	{
		final AndroidDevice device = app.device;
		final Runnable dialogRunnable = new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(device.context);
				builder.setTitle("処理を中断します");
				builder.setMessage(message);
				// Not cancelable, so the dialog ends only through OK, which finishes the activity.
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Activity activity = (Activity)device.context;
						activity.finish();
					}
				});
				builder.show();
			}
		};
		Activity activity = (Activity)device.context;
		activity.runOnUiThread(dialogRunnable);
		app.flags_ |= GLAPP_FLAG_ABORT;
	}
	
	//--------------------------------------------------------------------------------------------------------------

	public void destroy()
	{
		AppJni.BrsExit();
		this.renderInitFlags_ = false;
	}

	public void initialize()
	{
		AppJni.BrsInit();
	}
	

	//--------------------------------------------------------------------------------------------------------------

	public AndroidApp(Activity pActivity)
	{
		Log.i(TAG, String.format("AndroidApp::AndroidApp()  start..."));

		this.surface_width_ = 0;
		this.surface_height_ = 0;
		this.renderInitFlags_ = false;
		this.flags_ = 0;

		this.device = new AndroidDevice();
		this.device.context = pActivity;

		Log.i(TAG, String.format("AndroidApp::AndroidApp()  setAssetManager()"));
		pActivity.getAssets();
		Loader.setActivity(pActivity);
		MsgDialog.init(pActivity);
		AppNotification.init(pActivity);
		AppWebView.setup(pActivity);
	}

	public boolean isAbort()
	{
		return ((this.flags_ & GLAPP_FLAG_ABORT) != 0);
	}

	//--------------------------------------------------------------------------------------------------------------

	public void render()
	{
		AppJni.BrsViewUpdate();
	}

	public void resized()
	{
		Log.i(TAG, "AndroidApp::resized()");
		if (!this.renderInitFlags_) setup();
	}

	//--------------------------------------------------------------------------------------------------------------

	public void setup()
	{
		// Uses the static activity_ from setupLayout, not device.context, so setupLayout must have
		// run first or null is passed; the flag is set before BrsSetupTest is called.
		AppJni.BrsSetup(activity_, this.surface_width_, this.surface_height_);
		this.renderInitFlags_ = true;
		AppJni.BrsSetupTest();
	}

	public void setupLayout(Activity activity, View pView)
	{
		activity_ = activity;
		// The given view is wrapped in a FrameLayout so processImeOpen can later lay its grid over
		// it.
		frameLayout_ = new FrameLayout(activity_);	
		frameLayout_.setId(1);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameLayout_.addView(pView, params);
		
		activity.setContentView(frameLayout_);
		
			
	}
	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	
	public static void processImeClose() {	
		
		// With no box open this returns at once, so a second close does nothing.
		if(gridLayout_ != null) {
			Log.i(TAG, String.format("AndroidApp::processImeClose()  start..."));
			// The text is sent to native code before the views are removed and the references
			// cleared.
			AppJni.imeFinished(editText_.getText().toString());
	
			InputMethodManager inputMethodManager = (InputMethodManager) activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(frameLayout_.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Focus moves to the frame so nothing inside the removed grid keeps it.
			frameLayout_.requestFocus();
			frameLayout_.removeView(gridLayout_);
			gridLayout_ = null;
			editText_ = null;
			Log.i(TAG, String.format("AndroidApp::processImeClose()  finish..."));
			
		}	
	}
	
	//--------------------------------------------------------------------------------------------------------------
		
	public static int processImeOnMainThread(final int type, final int maxLength, final String initialText, final int x, final int y, final int width, final int height)
	{

		// Returns 0 at once; the box opens later on the UI thread, and native code learns of it
		// through imeStarted.
		activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					processImeOpen(type, maxLength, initialText, x, y, width, height);
				}
			});
		
		return 0;
	}

	public static void processImeOpen(final int type, final int maxLength, final String initialText, final int x, final int y, final int width, final int height)
	{	
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  start..."));
		
		editText_ = new EditText(activity_);
		
		editText_.setText(initialText, TextView.BufferType.NORMAL);
		
		InputFilter[] filters = new InputFilter[1];
		// The filters are set after setText, so the length cap applies to later edits.
		filters[0] = new InputFilter.LengthFilter(maxLength);		
		editText_.setFilters(filters);
		
		editText_.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter closes the box and is consumed; other keys and the
				// key-up return false, so the EditText handles them.
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
						(keyCode==KeyEvent.KEYCODE_ENTER)){
					AndroidApp.processImeClose();
						return true;
					}
				return false;
				}
				
			});
		
		// The edit box is placed on a 20x20 grid laid over the frame layout.
		gridLayout_ = new GridLayout(activity_);
		gridLayout_.setColumnCount(20);
		gridLayout_.setRowCount(20);		
		// Cell size in pixels. With a 1080x1920 frame a cell is 54x96, and x 270, y 480 give
		// column 5, row 5; a width of 540 then spans 540/54+1 = 11 columns, so the box is 594
		// pixels wide.
		int gridWidth = frameLayout_.getWidth()/20;
		int gridHeight = frameLayout_.getHeight()/20;
		int col = x/gridWidth;
		int row = y/gridHeight;
		// The spans end at the grid's last column and row, so a box as wide or high as the frame fits.
		int colSpan = Math.min(width/gridWidth+1, 20-col);
		int rowSpan = Math.min(height/gridHeight+1, 20-row);
		
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row, rowSpan), GridLayout.spec(col, colSpan));
		lp.width = gridWidth*colSpan;
		lp.height = gridHeight*rowSpan;
		
		editText_.setLayoutParams(lp);
		gridLayout_.addView(editText_, lp);
		
		Space space = new Space(activity_);
		// A Space covering the columns left of col and the rows above row, sized to match, pushes
		// the box into its cell; when col or row is 0, that span and size are zero.
		GridLayout.LayoutParams sp = new GridLayout.LayoutParams(GridLayout.spec(0, row), GridLayout.spec(0, col));
		sp.width = gridWidth*col;
		sp.height = gridHeight*row;
		space.setLayoutParams(sp);
		gridLayout_.addView(space, sp);
		
		
		// The grid fills the frame and sits on top of the view added by setupLayout.
		frameLayout_.addView(gridLayout_,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		editText_.requestFocus();
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  show keyboard..."));
		InputMethodManager inputMethodManager = (InputMethodManager) activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText_, InputMethodManager.SHOW_IMPLICIT);

		// Native code is told the starting text only after the box is attached and the keyboard
		// requested.
		AppJni.imeStarted(editText_.getText().toString());
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  finish..."));
	}
	
	public static void processIntent(Intent intent)
	{
		Log.i(TAG, String.format("AndroidApp::processIntent()  start..."));
		// Failures are logged and rethrown, so callers such as AppIntent.openUrl must catch them.
		try {
			activity_.startActivity(intent);
		} catch (Exception e) {
			Log.i(TAG, String.format("AndroidApp::processIntent()  catch..."));
			throw e;
		}
		Log.i(TAG, String.format("AndroidApp::processIntent()  finish..."));
	}

}
