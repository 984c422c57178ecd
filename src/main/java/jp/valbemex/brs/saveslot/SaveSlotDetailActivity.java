/*
 * Shows one save slot's metadata, received as a JSON string extra from the slot list, as a fixed
 * four-row list. onCreate parses title, detail and date once into fields. The adapter then maps
 * each row position to a CellKind: row 0 uses a title layout, and rows 1 to 3 use a
 * label-and-value layout.
 */
package jp.valbemex.brs.saveslot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.Fenrano.brs.trial.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSlotDetailActivity extends FragmentActivity {
	private static final String TAG = SaveSlotDetailActivity.class.getName();
	public static String kExtraKey_Metadata = "metadata";
	public static String kExtraKey_NavTitle = "nav_title";
	
	/**
	 * The ids double as row positions, and CellKinds, at 4, is the row count returned by getCount.
	 * A new row therefore needs its own id placed before CellKinds, with CellKinds raised by one.
	 */
	private enum CellKind {
		Title(0), Date(1), Size(2), Detail(3),
		CellKinds(4);
		
		private final int mId;
		
		private CellKind(int id) {
			mId = id;
		}
		
		public int intValue() {
			return mId;
		}
	}
	
	private SaveSlotActivity.SaveSlotMode mMode;
	private String mTitle;
	private String mDate;
	private String mDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_slot_detail);

		Intent intent = getIntent();
		try {
			// A missing detail reads as "", as from a payload of only the data path. If the title
			// or date is missing, later fields stay null.
			JSONObject obj = new JSONObject(intent.getStringExtra(kExtraKey_Metadata));
			mTitle = obj.getString("title");
			mDetail = obj.optString("detail");
			mDate = obj.getString("date");
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		// The navigation title passed by the list screen, so the heading matches the mode that
		// opened this screen.
		setTitle(intent.getStringExtra(kExtraKey_NavTitle));

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new SaveSlotDetailAdapter());
	}
	
	private class SaveSlotDetailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CellKind.CellKinds.intValue();
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Row 0 gets type 1 and the rest get type 0, matching the two layouts so that a
			// recycled convertView always holds the views that getView looks up.
			return position == CellKind.Title.intValue() ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = convertView;

			if (position == CellKind.Title.intValue()) {
				if (retView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					retView = inflater.inflate(R.layout.save_slot_detail_title_cell, null);
				}

				TextView titleView = (TextView)retView.findViewById(R.id.titleText);
				titleView.setText(mTitle);
			} else {
				if (retView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					retView = inflater.inflate(R.layout.save_slot_detail_cell, null);
				}

				TextView titleView = (TextView)retView.findViewById(R.id.titleText);
				TextView detailView = (TextView)retView.findViewById(R.id.detailText);
				
				// Rows 1 to 3 share one layout and differ only in their label and value.
				if (position == CellKind.Date.intValue()) {
					titleView.setText(R.string.saveslot_label_date);
					detailView.setText(mDate);
				} else if (position == CellKind.Size.intValue()) {
					titleView.setText(R.string.saveslot_label_size);
					detailView.setText("7.5KB");
				} else if (position == CellKind.Detail.intValue()) {
					titleView.setText(R.string.saveslot_label_detail);
					// Applies the same two marker swaps as the slot list, plus two more for the
					// full detail.
					String detail = mDetail.replace("▲", "!?").replace("▼", "!!")
						.replace("△", "??").replace("▽", "あ゛");
					detailView.setText(detail);
				}
			}
			
			return retView;
		}
	}
}
