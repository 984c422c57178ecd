/*
 * Shows the save slots of the shared SaveSlot instance as a list and runs the save, load or delete
 * flow chosen by its mCurrentSaveSlotMode. A tap stores the row in mSelectedIndex and opens a
 * confirmation dialog whose kind travels through mDialogKind. The dialog listener then calls
 * saveSlotSelected with that index and opens a matching done dialog. For a save or load, that
 * dialog's OK reports saveSlotDidDismissed(true) and navigates up. Leaving by back or up goes
 * through close(), which asks first in Save mode.
 */
package jp.valbemex.brs.saveslot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.Fenrano.brs.trial.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSlotActivity extends FragmentActivity {
	private static final String TAG = SaveSlotActivity.class.getName();
	
	public enum SaveSlotMode {
		Save(0), Load(1), Delete(2),
		
		SaveSlotModes(3);
		
		private final int mId;

		private SaveSlotMode(int id) {
			mId = id;
		}
		
		public int intValue() {
			return mId;
		}
		
		/**
		 * Overloads the built-in valueOf(String) with a linear search by id. An unknown id such as
		 * 7 matches none of 0 to 3 and yields SaveSlotModes. The switches here send that to their
		 * default branch: no title is set and taps do nothing, while close() still reports and
		 * navigates up.
		 */
		public static SaveSlotMode valueOf(int val) {
			for(SaveSlotMode v: SaveSlotMode.values()) {
				if (v.intValue() == val) {
					return v;
				}
			}
			return SaveSlotModes;
		}
		
	}
	public static String kExtraKey_SaveSlotMode = "SaveSlotMode";
	
	private ListView mListView;
	private TextView mLabel;
	public SaveSlotDialogListener mDialogListener;
	
	private SaveSlotDatasource getDatasource() {
		return SaveSlot.getInstance(); // 明示的にdatasourceを指定してるわけじゃないので注意
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_slot);
		
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setAdapter(new SaveSlotAdapter(this));
		mListView.setOnItemClickListener(new SaveSlotClickListener());
		mLabel = (TextView)findViewById(R.id.label);
		
		// Reset on each creation because SaveSlot is a singleton and would keep the last visit's
		// value. close() in Load or Delete mode then reports false unless a done dialog of this
		// visit set it.
		SaveSlot.getInstance().mIsSlotSelected = false;
		
		updateUI();
	}
	
	private void updateUI() {
		// Save mode always shows the list. Load and Delete show mLabel instead when
		// numberOfSlots() is 0, e.g. 0 slots gives list alpha 0 and label alpha 1.
		boolean hasSlot = getDatasource().numberOfSlots() != 0;
		switch(SaveSlot.getInstance().mCurrentSaveSlotMode) {
		case Save:
			mListView.setAlpha(1.0f);
			mLabel.setAlpha(0.0f);
			setTitle(R.string.title_save);
			break;
		case Load:
			mListView.setAlpha(hasSlot ? 1.0f : 0.0f);
			mLabel.setAlpha(!hasSlot ? 1.0f : 0.0f);
			setTitle(R.string.title_load);
			break;
		case Delete:
			mListView.setAlpha(hasSlot ? 1.0f : 0.0f);
			mLabel.setAlpha(!hasSlot ? 1.0f : 0.0f);
			setTitle(R.string.title_delete);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The kind is written to the singleton rather than handed to the fragment, since
	 * onCreateDialog reads it from there and builds its own listener. A SaveSlotDialog recreated
	 * through its no-argument constructor still finds it.
	 */
	private void showAlert(AlertKind alertKind) {
		mDialogListener = new SaveSlotDialogListener(this, alertKind);
		SaveSlotDialog dialog = new SaveSlotDialog();
		SaveSlot.getInstance().mDialogKind = alertKind.intValue();
		dialog.show(getFragmentManager(), "");
	}
	
	public enum AlertKind {
		Close(0),
		Save(1), Overwrite(2),
		Load(3),
		Delete(4),
		Done_Save(5), Done_Load(6), Done_Delete(7),
		AlertTags(8);
		
		private final int mId;

		private AlertKind(int id) {
			mId = id;
		}
		
		public int intValue() {
			return mId;
		}
		
		public static AlertKind valueOf(int val) {
			for(AlertKind v: AlertKind.values()) {
				if (v.intValue() == val) {
					return v;
				}
			}
			return AlertTags;
		}
	}
	
	private static class SaveSlotDialogListener implements DialogInterface.OnClickListener {
		public AlertKind mAlertKind;
		Context mContext;
		
		public SaveSlotDialogListener(Context context, AlertKind alertKind) {
			mContext = context;
			mAlertKind = alertKind;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The Close, Overwrite and Delete dialogs put "no" on the positive button and "yes" on
			// the negative one, so for them a false isPositive means the user agreed. Save and
			// Load use the usual order.
			boolean isPositive = (which == DialogInterface.BUTTON_POSITIVE);
			SaveSlotActivity activity = (SaveSlotActivity)mContext;
			// The row tapped before the dialog opened, stored in the singleton by
			// SaveSlotClickListener.
			int index = SaveSlot.getInstance().mSelectedIndex;
			switch(mAlertKind) {
			case Close:
				if (!isPositive) {
					activity.getDatasource().saveSlotDidDismissed(false);
					activity.navigateUpTo(activity.getIntent());
				}
				break;
			case Save:
				if (isPositive) {
					activity.getDatasource().saveSlotSelected(index);
					activity.showAlert(AlertKind.Done_Save);
				}
				break;
			case Overwrite:
				if (!isPositive) {
					activity.getDatasource().saveSlotSelected(index);
					activity.showAlert(AlertKind.Done_Save);
				}
				break;
			case Load:
				if (isPositive) {
					activity.getDatasource().saveSlotSelected(index);
					activity.showAlert(AlertKind.Done_Load);
				}
				break;
			case Delete:
				if (!isPositive) {
					activity.getDatasource().saveSlotSelected(index);
					activity.showAlert(AlertKind.Done_Delete);
				}
				// Runs on either button and re-reads numberOfSlots(), so any slot change made by
				// saveSlotSelected shows up in the list and the empty-state label.
				activity.updateUI();
				((SaveSlotAdapter)activity.mListView.getAdapter()).notifyDataSetChanged();
				break;
			// Reached only through OK, since done dialogs are not cancelable. The OK records the
			// selection, tells the datasource true and leaves the screen.
			case Done_Save:
				SaveSlot.getInstance().mIsSlotSelected = true;
				activity.getDatasource().saveSlotDidDismissed(true);
				activity.navigateUpTo(activity.getIntent());
				break;
			case Done_Load:
				SaveSlot.getInstance().mIsSlotSelected = true;
				activity.getDatasource().saveSlotDidDismissed(true);
				activity.navigateUpTo(activity.getIntent());
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Public and static with a no-argument constructor so the framework can recreate it; all its
	 * state comes from the SaveSlot singleton.
	 */
	public static class SaveSlotDialog extends DialogFragment {
		public SaveSlotDialog() {
			super();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertKind alertKind = AlertKind.valueOf(SaveSlot.getInstance().mDialogKind);
			SaveSlotActivity activity = (SaveSlotActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			SaveSlotDialogListener listener = new SaveSlotDialogListener(activity, alertKind);
			String yes = getString(R.string.saveslot_yes);
			String no = getString(R.string.saveslot_no);
			String ok = getString(R.string.saveslot_ok);
			// Title and button order depend on the kind. Where "yes" sits on the negative button,
			// the listener checks !isPositive. Done kinds get a single OK and are made
			// non-cancelable, so back or an outside tap cannot skip the listener.
			switch(alertKind) {
			case Close:
				builder.setTitle(R.string.saveslot_ask_save_cancel);
				builder.setPositiveButton(no, listener);
				builder.setNegativeButton(yes, listener);
				break;
			case Save:
				builder.setTitle(R.string.saveslot_ask_save);
				builder.setPositiveButton(yes, listener);
				builder.setNegativeButton(no, listener);
				break;
			case Overwrite:
				builder.setTitle(R.string.saveslot_ask_overwrite);
				builder.setPositiveButton(no, listener);
				builder.setNegativeButton(yes, listener);
				break;
			case Load:
				builder.setTitle(R.string.saveslot_ask_load);
				builder.setPositiveButton(yes, listener);
				builder.setNegativeButton(no, listener);
				break;
			case Delete:
				builder.setTitle(R.string.saveslot_ask_delete);
				builder.setPositiveButton(no, listener);
				builder.setNegativeButton(yes, listener);
				break;
			case Done_Save:
				builder.setTitle(R.string.saveslot_done_save);
				builder.setPositiveButton(ok, listener);
				this.setCancelable(false);
				break;
			case Done_Load:
				builder.setTitle(R.string.saveslot_done_load);
				builder.setPositiveButton(ok, listener);
				this.setCancelable(false);
				break;
			case Done_Delete:
				builder.setTitle(R.string.saveslot_done_delete);
				builder.setPositiveButton(ok, listener);
				this.setCancelable(false);
				break;
			default:
				break;
			}
			return builder.create();
		}
	}
	
	private class SaveSlotClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Stored before the dialog opens because the dialog listener reads the index back from
			// the singleton, not from this call.
			SaveSlot.getInstance().mSelectedIndex = position;
			switch(SaveSlot.getInstance().mCurrentSaveSlotMode) {
			case Save:
				// A filled slot asks to overwrite and an empty one asks to save; both lead to
				// saveSlotSelected(position).
				boolean isOverwrite = getDatasource().isSaveDataExistsAtIndex(position);
				showAlert(isOverwrite ? AlertKind.Overwrite : AlertKind.Save);
				break;
			case Load:
				showAlert(AlertKind.Load);
				break;
			case Delete:
				showAlert(AlertKind.Delete);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// close() runs first. In Save mode it shows the Close dialog and returns false, so
			// super is never called and the default back handling is skipped. In other modes
			// close() reports and navigates up before super runs.
			return close() && super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onNavigateUp() {
		return close();
	}
	
	/**
	 * アプリを閉じようとするのを予防する。
	 * @return true: アプリを閉じてよい / false: 閉じない
	 */
	private boolean close() {
		boolean retValue = true;
		// Only Save mode asks. Every other mode passes mIsSlotSelected, which stays false unless a
		// done dialog set it.
		switch(SaveSlot.getInstance().mCurrentSaveSlotMode) {
		case Save:
			showAlert(AlertKind.Close);
			retValue = false;
			break;
		default:
			getDatasource().saveSlotDidDismissed(SaveSlot.getInstance().mIsSlotSelected);
			navigateUpTo(getIntent());
			break;
		}
		return retValue;
	}
	
	private class SaveSlotAdapter extends BaseAdapter {
		private Context mContext;
		
		public SaveSlotAdapter(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return getDatasource().numberOfSlots();
		}
		
		@Override
		public int getViewTypeCount() {
			// Type 1 is used for slots with data and type 0 for empty ones. ListView only recycles
			// a convertView of the same type, so getView can reuse any non-null convertView
			// without checking its layout.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return getDatasource().isSaveDataExistsAtIndex(position) ? 1 : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return getDatasource().contentAtIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View retView = convertView;
			if (!getDatasource().isSaveDataExistsAtIndex(position)) { // save_slot_cell_new
				if (retView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					retView = inflater.inflate(R.layout.save_slot_cell_new, null);
				}
			} else { // save_slot_cell
				if (retView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					retView = inflater.inflate(R.layout.save_slot_cell, null);
				}
				// title uses getString and throws when missing, while detail uses optString and
				// falls back to "". metadataString is set last, so a missing title leaves all
				// three as "" and the detail button then passes an empty string.
				JSONObject obj = getDatasource().contentAtIndex(position);
				String title = "";
				String detail = "";
				String metadataString = "";
				try {
					title = obj.getString("title");
					detail = obj.optString("detail");
					metadataString = obj.toString();
				} catch (JSONException e) {
					Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
				}
				// Marker characters in the detail are replaced before display;
				// SaveSlotDetailActivity applies these two swaps and two more.
				detail = detail.replace("▲", "!?").replace("▼", "!!");
				TextView titleText = (TextView)retView.findViewById(R.id.titleText);
				titleText.setText(title);
				TextView detailText = (TextView)retView.findViewById(R.id.detailText);
				detailText.setText(detail);
				ImageButton button = (ImageButton)retView.findViewById(R.id.detailButton);
				// Copied to a final local so the click handler captures this row's JSON; position
				// is final for the same reason and is only logged.
				final String fMetadata = metadataString;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "detail onclick: " + position);
						Intent intent = new Intent(mContext, SaveSlotDetailActivity.class);
						
						intent.putExtra(SaveSlotDetailActivity.kExtraKey_Metadata, fMetadata);
						Activity activity = (Activity)mContext;
						// The current screen title (save, load or delete) becomes the detail
						// screen's title.
						intent.putExtra(SaveSlotDetailActivity.kExtraKey_NavTitle, activity.getTitle());
						mContext.startActivity(intent);
					}
				});
			}
			
			return retView;
		}
	}
}
