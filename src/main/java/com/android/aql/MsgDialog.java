/*
 * Shows a two-button alert for native code and records which button was pressed. open posts the
 * dialog build to the UI thread, so it returns before the dialog appears. A button press stores
 * BUTTON_POSITIVE or BUTTON_NEGATIVE in result_ and then calls the native close, after which
 * getResult can be read. init must supply the activity first, otherwise open does nothing.
 */
package com.android.aql;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MsgDialog {
    static {
        System.loadLibrary("AndroidAppCpp");
    }
    public static native void close();
    private static Activity activity_;
    private static AlertDialog dialog_;

    /**
     * BUTTON_NONE is a compile-time constant, so using it before its declaration still gives 0;
     * result_ takes 0 for none, 1 for positive and 2 for negative.
     */
    private static int result_ = MsgDialog.BUTTON_NONE;
    private static final int BUTTON_NONE = 0;
    private static final int BUTTON_POSITIVE = 1;
    private static final int BUTTON_NEGATIVE = 2;

    public static void init(Activity activity) {
      activity_ = activity;
    }

    public static void open(final String title,
                            final String message,
                            final String positiveButtonTitle,
                            final String negativeButtonTitle)
    {
        if(activity_ != null){
           activity_.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder( activity_ );

                if( title != null ) {
                    dialogBuilder.setTitle( title );
                }
                if( message != null ) {
                    dialogBuilder.setMessage( message );
                }
                // A null title leaves that button out, so passing both button titles as null gives
                // a dialog that only abort can close.
                if( positiveButtonTitle != null ) {
                    dialogBuilder.setPositiveButton(positiveButtonTitle,positiveButtonListener);
                }
                if( negativeButtonTitle != null ) {
                    dialogBuilder.setNegativeButton( negativeButtonTitle , negativeButtonListener );
                }

                // Not cancelable, so the back key or a tap outside cannot dismiss it.
                dialogBuilder.setCancelable(false);
                dialog_ = dialogBuilder.create();
                dialog_.show();
                
            }
           });
        }
    
    }
    
    /**
     * cancel dismisses the dialog without running either click listener, so neither result_ nor
     * the native close is touched.
     */
    public static void abort() {
        if( dialog_ != null ) {
            dialog_.cancel();
        }
    }
    
    public static int getResult() {
        return result_;
    }
    
    /**
     * Static listeners are created at class initialization, before any open can run, so the
     * builder never receives null here.
     */
    static DialogInterface.OnClickListener positiveButtonListener = 
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            result_ = BUTTON_POSITIVE;
            MsgDialog.close();
            }
        };
        
    static DialogInterface.OnClickListener negativeButtonListener = 
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result_ = BUTTON_NEGATIVE;
                MsgDialog.close();
                }
        };
}
