/*
 * Connects the native engine to a save-slot screen through one process-wide instance. The engine
 * calls the static show*UI methods with a JSON payload. Normally these open SaveSlotActivity on
 * the UI thread; in stub mode they answer at once through NativeAndroid.callEngine. Slot records
 * are kept as one JSON array in the default SharedPreferences, and reloadData rebuilds mSlots
 * (every slot) and mFiles (only used slots) from it. The activity reads them through the
 * SaveSlotDatasource methods and reports choices back through saveSlotSelected and
 * saveSlotDidDismissed. setContext must be called before any UI or preference work.
 */
package jp.valbemex.brs.saveslot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

import jp.valbemex.brs.NativeAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the engine-facing entry point and the data source that the slot screen queries.
 */
public class SaveSlot implements SaveSlotDatasource {

    // engine callbacks
    public static final String kLoadSlotSelectedCallback = "LoadSlotSelectedCallback";
    public static final String kSaveSlotSelectedCallback = "SaveSlotSelectedCallback";
    public static final String kDeleteSlotSelectedCallback = "DeleteSlotSelectedCallback";
    public static final String kSaveSlotDismissCallback = "SaveSlotDismissCallback";

    // SharedPreferences keys
    public static final String kSPKey_SaveSlot = "save_slots";

    // for debug
    private static final String TAG = SaveSlot.class.getName();

    /**
     * Set by setContext; used to start the activity, reach the UI thread and open
     * SharedPreferences, so it must be non-null before any of these run.
     */
    Activity mContext;
    /**
     * Holds the last payload received in Save mode and is the template for each new slot record;
     * it stays null until a Save screen has been shown.
     */
    private JSONObject mMetadata;
    /**
     * Taken from the payload's data_path and kept when a later payload omits it; it prefixes every
     * path sent back to the engine.
     */
    private String mSaveDirPath;
    private String mFileNameTemplate;
    /**
     * Holds one entry per slot, in slot order; an unused slot is {"file":""}.
     */
    private JSONArray mSlots;
    /**
     * Holds the same objects as mSlots, but only those whose file is non-empty. If only slots 3
     * and 7 are used, mFiles index 1 refers to slot 7.
     */
    private JSONArray mFiles;

    // states
    private enum StubMode { StubMode_None, StubMode_NoUI }
    /**
     * While NoUI, the show*UI methods skip the activity and answer the engine straight away.
     */
    private StubMode mStubMode;
    /**
     * Chooses whether the datasource methods index mSlots (Save) or mFiles (Load, Delete).
     */
    public SaveSlotActivity.SaveSlotMode mCurrentSaveSlotMode;

    public boolean mIsSlotSelected;
    public int mSelectedIndex;
    public int mDialogKind;

    private SaveSlot() {
        mStubMode = StubMode.StubMode_None;
        mFileNameTemplate = "SaveSlot_";
    }
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SaveSlot mInstance = new SaveSlot();
    public static SaveSlot getInstance() { return mInstance; }

    public static void setContext(Activity context) {
        SaveSlot instance = getInstance();
        instance.mContext = context;
    }

    public Activity getContext() { return mContext; }

    // スタブモードを開始する.
    // @param [in] start "1", "no_ui", このどちらかの値が来たらスタブモードを開始する
    // @return スタブモードが開始された場合 "1", そうでないなら "0"
    public static String startStubMode(String start) {
        SaveSlot instance = getInstance();
        // start must be non-null; for example "no_ui" returns "1", while "0" or any other value
        // turns stub mode off and returns "0".
        if(start.equals("1") || start.equals("no_ui")) {
            instance.mStubMode = StubMode.StubMode_NoUI;
        } else {
            instance.mStubMode = StubMode.StubMode_None;
        }
        return (instance.mStubMode == StubMode.StubMode_None) ? "0" : "1";
    }

    // セーブデータのパスを取得する.
    // @param [in] json data_path を含む JSON
    // @return セーブデータのあるパス
    public static String saveSlotPath(String json) {
        String dataPath = "";
        try {
            JSONObject obj = new JSONObject(json);
            dataPath = obj.getString("data_path");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On bad JSON or a missing key, dataPath stays empty and only the separator is returned;
        // {"data_path":"saves"} gives "/saves".
        return File.separator + dataPath;
    }

    // セーブスロット選択画面を開く.
    // @param [in] mode SaveSlotMode.Save, SaveSlotMode.Load, or SaveSlotMode.Delete
    private void showSaveSlot(SaveSlotActivity.SaveSlotMode mode) {

        // record current save slot mode
        mCurrentSaveSlotMode = mode;

        // 現在の context を取得
        SaveSlot instance = SaveSlot.getInstance();
        Activity context = instance.getContext();

        // Intent 構築
        Intent intent = new Intent(context, SaveSlotActivity.class);
        // The mode travels as its int value under the activity's extra key.
        intent.putExtra(SaveSlotActivity.kExtraKey_SaveSlotMode, mode.intValue());

        // 現在の Activity に接続してアクティビティを表示
        context.startActivity(intent);
    }

    // セーブスロットの表示
    // @param [in] jsonString データフォーマットは { data_path: "" }
    // @return 成功時は必ず "1" を返す
    public static String showLoadUI(final String jsonString) {

        // Activity の表示は Main Thread から
        final SaveSlot instance = SaveSlot.getInstance();
        // The two modes are tested separately, so every other value does nothing and still returns
        // "1".
        if(instance.mStubMode == StubMode.StubMode_None) {
            Activity context = instance.getContext();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showSaveSlot must run first because it sets mCurrentSaveSlotMode, which
                    // updateMetadata checks before keeping the payload. startActivity returns
                    // before the new activity is created, so the data is reloaded before the
                    // screen can query it.
                    instance.showSaveSlot(SaveSlotActivity.SaveSlotMode.Load);
                    instance.updateMetadata(jsonString);
                }
            });
        } else if(instance.mStubMode == StubMode.StubMode_NoUI) {
            // Stub mode always answers with the path of slot 0, and reports the dismissal before
            // the selection.
            String callback = instance.stubCallbackString(jsonString);

            // call engine
            NativeAndroid.callEngine(kSaveSlotDismissCallback, "1");
            NativeAndroid.callEngine(kLoadSlotSelectedCallback, callback);
        }

        return "1";
    }

    // セーブスロットの表示
    // @param [in] jsonString データフォーマットは { data_path: "" }
    // @return 成功時は必ず "1" を返す
    public static String showSaveUI(final String jsonString) {

        // Activity の表示は Main Thread から
        final SaveSlot instance = SaveSlot.getInstance();

        if(instance.mStubMode == StubMode.StubMode_None) {
            Activity context = instance.getContext();

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same ordering as in showLoadUI; here it matters most, because only Save
                    // mode stores the payload in mMetadata.
                    instance.showSaveSlot(SaveSlotActivity.SaveSlotMode.Save);
                    instance.updateMetadata(jsonString);
                }
            });
        } else if(instance.mStubMode == StubMode.StubMode_NoUI) {
            String callback = instance.stubCallbackString(jsonString);

            // call engine
            NativeAndroid.callEngine(kSaveSlotDismissCallback, "1");
            NativeAndroid.callEngine(kSaveSlotSelectedCallback, callback);
        }

        return "1";
    }

    /**
     * Works like showLoadUI, but the stub branch reports "not selected" and an empty payload
     * instead of a path.
     */
    public static String showDeleteUI(final String jsonString) {
        // Activity の表示は Main Thread から
        final SaveSlot instance = SaveSlot.getInstance();

        if(instance.mStubMode== StubMode.StubMode_None) {
            Activity context = instance.getContext();

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.showSaveSlot(SaveSlotActivity.SaveSlotMode.Delete);
                    instance.updateMetadata(jsonString);
                }
            });
        } else if(instance.mStubMode == StubMode.StubMode_NoUI) {

            // call engine
            NativeAndroid.callEngine(kSaveSlotDismissCallback, "0");
            NativeAndroid.callEngine(kDeleteSlotSelectedCallback, "");
        }

        return "1";
    }

    // データを再構成する.
    private void reloadData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key means nothing has been stored yet, which triggers creation of empty slots
        // below.
        String jsonString = sp.getString(kSPKey_SaveSlot, null);
        try {
            if(jsonString == null) {
                mSlots = new JSONArray();
                JSONObject fileObj;
                // Builds maxNumberOfSlots empty entries (30) and saves them at once, so later
                // reads take the parse branch.
                for(int i=0; i<maxNumberOfSlots(); i++) {
                    fileObj = new JSONObject("{\"file\":\"\"}");
                    mSlots.put(fileObj);
                }

                // update shared preferences
                sp.edit().putString(kSPKey_SaveSlot, mSlots.toString()).apply();
            } else {
                mSlots = new JSONArray(jsonString);
            }
        } catch(JSONException e) {
            // If parsing fails here, mSlots keeps its previous value and the filter below runs
            // over that value.
            Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
        }

        try {
            mFiles = new JSONArray();
            for(int i=0; i<mSlots.length(); i++) {
                JSONObject obj = (JSONObject)mSlots.get(i);
                // Keeps references rather than copies, so an mFiles entry is the very object
                // stored in mSlots.
                if(!obj.get("file").equals("")) {
                    mFiles.put(obj);
                }
            }
        } catch(JSONException e) {
            Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
    }

    // メタデータを更新する.
    private void updateMetadata(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            // Missing keys leave the previous values in place, so a payload can update just one of
            // them.
            mSaveDirPath = obj.has("data_path") ?
                    obj.getString("data_path") : mSaveDirPath;
            mFileNameTemplate = obj.has("template") ?
                    obj.getString("template") : mFileNameTemplate;
            if(mCurrentSaveSlotMode == SaveSlotActivity.SaveSlotMode.Save) {
                mMetadata = obj;
            }
        } catch(JSONException e) {
            Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
        // Runs even when parsing failed, so the slot lists always reflect the stored preferences.
        reloadData();
    }

    // スタブモード用のコールバック文字列を生成する.
    private String stubCallbackString(String jsonString) {

        // パスの生成
        String path = saveSlotPath(jsonString);
        // With {"data_path":"saves"} and the default template, this gives "/saves/SaveSlot_0.dat".
        path = path + File.separator + mFileNameTemplate + "0.dat";

        // JSON 生成
        JSONObject callbackJson = new JSONObject();
        try { callbackJson.put("path", path);
        } catch(JSONException e) { Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e)); }
        return callbackJson.toString();
    }

    // SaveSlotDatasource interfaces /////////////////////////////////////////
    @Override
    public int numberOfSlots() {
        // Save mode lists all slots, including empty ones to write into; Load and Delete list only
        // used slots.
        if(mCurrentSaveSlotMode == SaveSlotActivity.SaveSlotMode.Save) {
            return mSlots.length();
        } else {
            return mFiles.length();
        }
    }

    @Override
    public int maxNumberOfSlots() { return 30; }

    @Override
    public boolean isSaveDataExistsAtIndex(int index) {

        try {
            if(mCurrentSaveSlotMode == SaveSlotActivity.SaveSlotMode.Save) {
                JSONObject fileObj = mSlots.getJSONObject(index);
                // In the other modes entries are pre-filtered, so only Save mode can report false
                // for an index in range.
                return !fileObj.getString("file").equals("");
            } else {
                JSONObject fileObj = mFiles.getJSONObject(index);
                return !fileObj.getString("file").equals("");
            }
        }
        catch(JSONException e) {
            // 取得できない場合はデータなしとみなす
        }
        return false;
    }

    @Override
    public JSONObject contentAtIndex(int index) {
        JSONObject object;
        try {
            if(mCurrentSaveSlotMode == SaveSlotActivity.SaveSlotMode.Save) {
                object = mSlots.getJSONObject(index);
            } else {
                object = mFiles.getJSONObject(index);
            }
        } catch(JSONException e) {
            // An out-of-range index gives an empty object instead of throwing.
            object = new JSONObject();
        }
        return object;
    }

    // SaveSlotDatasource

    @Override
    public void saveSlotSelected(int index) {
        Log.d(TAG, "saveSlotSelected: " + index);

        String key = "";
        String path = "";
        switch(mCurrentSaveSlotMode) {
            case Load: {
                key = kLoadSlotSelectedCallback;
                try {
                    // An index past the used slots leaves path empty, so the engine receives
                    // {"path":""}.
                    if(index < mFiles.length()) {
                        JSONObject obj = mFiles.getJSONObject(index);
                        path = mSaveDirPath + File.separator + obj.getString("file");
                    }
                } catch(JSONException e) {
                    Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                break;
            }

            case Save: {
                key = kSaveSlotSelectedCallback;
                try {
                    // The file name uses the 0-based slot index, and the title uses a 1-based
                    // index. Index 2 gives "SaveSlot_2.dat" and "<title> 3"; a payload without a
                    // title gives " 3".
                    String fileName = mFileNameTemplate + index + ".dat";
                    String title = mMetadata.optString("title") + " " + (index + 1);
                    String date = DateFormat.format("yyyy/MM/dd kk:mm", new Date()).toString();
                    path = mSaveDirPath + File.separator + fileName;

                    // Copied by a string round-trip, so adding per-slot keys never changes
                    // mMetadata for later saves.
                    JSONObject metadata = new JSONObject(mMetadata.toString());
                    metadata.put("file", fileName);
                    metadata.put("title", title);
                    metadata.put("date", date);
                    metadata.put("path", path);
                    // In Save mode the index is a slot position, so it overwrites that slot
                    // directly.
                    mSlots.put(index, metadata);

                    // SharedPreferences に保存
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    sp.edit().putString(kSPKey_SaveSlot, mSlots.toString()).apply();

                } catch(JSONException e) {
                    Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                break;
            }

            case Delete: {
                key = kDeleteSlotSelectedCallback;
                try {
                    // The index here points into mFiles, so the record must be mapped back to its
                    // position in mSlots before clearing it.
                    JSONObject target = mFiles.getJSONObject(index);
                    String targetFileName = target.getString("file");
                    int targetIndex = 0;

                    // 選択中のデータ保存先が mSlots の何番目にあるかを調べて保存
                    for(int i=0; i<mSlots.length(); i++) {
                        JSONObject obj = mSlots.getJSONObject(i);
                        if(obj.getString("file").equals(targetFileName)) { targetIndex = i; }
                    }
                    mSlots.put(targetIndex, new JSONObject("{\"file\":\"\"}"));

                    // SharedPreferences に保存
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    sp.edit().putString(kSPKey_SaveSlot, mSlots.toString()).apply();

                    // 返値
                    path = mSaveDirPath + File.separator + targetFileName;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Rebuilds mFiles so the removed record disappears and later list indices shift
                // down by one.
                reloadData();
                break;
            }

            default:
                break;
        }

        // engine callback
        JSONObject json = new JSONObject();
        try { json.put("path", path);
        } catch(JSONException e) { Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e)); }
        // The payload is always {"path": ...}, empty if the chosen case produced no path.
        NativeAndroid.callEngine(key, json.toString());
    }

    @Override
    public void saveSlotDidDismissed(boolean selected) {

        // call engine
        NativeAndroid.callEngine(kSaveSlotDismissCallback, selected ? "1" : "0");
    }
}
