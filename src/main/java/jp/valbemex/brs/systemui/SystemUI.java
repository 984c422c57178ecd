/*
 * Keeps one shared, non-cancelable spinner dialog for an activity, whose title is read from a JSON
 * argument. setContext must run before showLoadingUI, which builds the dialog on that activity's
 * UI thread. hideLoadingUI dismisses the same dialog, and both methods return "1".
 */
package jp.valbemex.brs.systemui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemUI 関連の処理を掲載しています。<br>
 * Android 実装の詳細はこのファイルを参照してください。
 */
public class SystemUI {
    static final String TAG = SystemUI.class.getName();
    /**
     * Created eagerly; every static method reads and writes this instance's fields.
     */
    private static SystemUI mInstance = new SystemUI();
    Activity mContext;
    ProgressDialog mDialog;

    private SystemUI() {
    }

    private static SystemUI getInstance() {
        return mInstance;
    }

    public static void setContext(final Activity context) {
        SystemUI instance = getInstance();
        instance.mContext = context;
    }

    private Activity getContext() {
        return mContext;
    }

    /**
     * グローバルなローディング UI を表示します。
     * 
     * @param json {"title": ローディング中のタイトル}
     */
    public static String showLoadingUI(final String json) {
        final SystemUI instance = getInstance();
        final Activity context = instance.getContext();
        // The dialog work is posted, so "1" is returned before the dialog appears.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept when json is unparsable or has no "title"; the exception is only logged.
                String title = "読み込み中...";
                try {
                    JSONObject params = new JSONObject(json);
                    title = params.getString("title");
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage() + "\n"
                            + Log.getStackTraceString(e));
                }
                // Built once and reused on later calls.
                if (instance.mDialog == null) {
                    instance.mDialog = new ProgressDialog(context);
                    instance.mDialog
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    instance.mDialog.setCancelable(false);
                }
                instance.mDialog.setMessage(title);
                // A repeated call while showing only changes the message.
                if (!instance.mDialog.isShowing()) {
                    instance.mDialog.show();
                }
            }
        });
        return "1";
    }

    /**
     * グローバルなローディング UI を非表示にします。
     * 
     * @param json 未使用
     */
    public static String hideLoadingUI(String json) {
        SystemUI instance = getInstance();
        // Still null if no posted show has run yet.
        if (instance.mDialog != null) {
            instance.mDialog.dismiss();
        }
        return "1";
    }
}
