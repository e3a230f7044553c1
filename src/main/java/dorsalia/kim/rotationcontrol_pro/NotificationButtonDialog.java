/*
 * Dialog for choosing which notification buttons are shown and in what order, kept as rows of
 * table tab1 with columns _action, _show and _order. onCreate wires the views, builds actionMap
 * and then calls loadItems, which fills items in stored order. Tapping a row toggles its shown
 * flag, and the order button enables dragging so that dropListener can reorder items. OK rewrites
 * the whole table from items and saves the checkbox preference, and it is the only path that sets
 * resultCode to RESULT_OK.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import dorsalia.kim.rotationcontrol_pro.DSLV.DragSortListView;
import dorsalia.kim.rotationcontrol_pro.database.RotationDatabase;
import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;
import dorsalia.kim.rotationcontrol_pro.util.UiHelper;

public class NotificationButtonDialog extends Dialog implements View.OnClickListener {
	
	int resultCode = Activity.RESULT_CANCELED;
	
	ListView listView;
	Button orderButton;
	CheckBox checkBox;
	
	Context context;
	
	ButtonListAdapter adapter;
	/**
	 * List order is both the display order and the saved order; the adapter, the item click
	 * listener and dropListener all read and change this list.
	 */
	ArrayList<ButtonItem> items = new ArrayList<NotificationButtonDialog.ButtonItem>();
	
	Map<String, OrientationModes.ModeInfo> actionMap;
	
	public NotificationButtonDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Get drag list view.
	 */
	private DragSortListView getDragListView() {		
		return (DragSortListView) listView;
	}
	
	/**
	 * Deletes every row and reinserts them in list order, so _order always becomes 0..n-1.
	 * markTransactionSuccessful and the checkbox preference are only reached if every insert
	 * succeeds; exceptions are swallowed, and endTransaction and close still run either way.
	 */
	void saveChanges() {
		RotationDatabase db = new RotationDatabase(context);
		db.open();
		db.beginTransaction();
		try {
			db.execSql(String.format("delete from %s;", "tab1"));
			
			for (int i = 0; i < items.size(); i++) {
				ButtonItem item = items.get(i);
				
				String sql = "insert into %s(%s, %s, %s) values('%s', '%s', %d);";
				// e.g. an item with key k, shown true, at index 2 yields values('k', '1', 2).
				sql = String.format(sql, "tab1", "_action", "_show", "_order", item.key, item.shown ? "1": "0", i);
				
				db.execSql(sql);
			}			
			db.markTransactionSuccessful();
			
			AppPrefs.setNotifyDescription(checkBox.isChecked());
			
		} catch (Exception e) {
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Reads the rows sorted by _order and resolves title and description through actionMap, so
	 * actionMap and adapter must already be set. Keys with no map entry keep a null title and
	 * description.
	 */
	void loadItems() {
		items.clear();
		String sql = "select %s, %s, %s from %s order by %s;";
		sql = String.format(sql, "_action", "_show", "_order", "tab1", "_order");
		
		RotationDatabase db = new RotationDatabase(context);
		db.open();
		Cursor cursor = db.query(sql);
		
		while(cursor != null && cursor.moveToNext()) {
			ButtonItem item = new ButtonItem();
			item.key = UiHelper.getStringByColumn(cursor, "_action");
			OrientationModes.ModeInfo modeInfo = actionMap.get(item.key);
			
			if (modeInfo != null) {
				item.title = modeInfo.title;
				item.description = modeInfo.description;
			}
			
			// Shown only when the stored text is exactly "1", matching what saveChanges writes.
			item.shown = UiHelper.getStringByColumn(cursor, "_show").equals("1");
			
			items.add(item);
		}
		if (cursor != null) cursor.close();
		db.close();
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk: 
			saveChanges();
			resultCode = Activity.RESULT_OK;
			dismiss();
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		case R.id.btnChangeOrder:
			DragSortListView listView = getDragListView();
			// Drag mode is tracked only through the button's label: if it reads the normal text,
			// dragging turns on and the label changes to the completion text.
			if (orderButton.getText().toString().equals(context.getString(R.string.btn_change_order))) {
				orderButton.setText(context.getString(R.string.btn_change_order_complete));
				
				listView.setDragEnabled(true);				
			} else {
				orderButton.setText(context.getString(R.string.btn_change_order));
				
				listView.setDragEnabled(false);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notification_button);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Three quarters of the screen height, e.g. 1920 gives 1440.
		params.height = (UiHelper.getScreenHeight(context) * 3 / 4);

		getWindow().setAttributes(params);
		
		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		
		orderButton = (Button) findViewById(R.id.btnChangeOrder);
		orderButton.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		
		adapter = new ButtonListAdapter();
		listView.setAdapter(adapter);
		
		((DragSortListView) listView).setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		((DragSortListView) listView).setDropListener(dropListener);
		((DragSortListView) listView).setDragEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// Only toggles the in-memory flag; nothing is stored until OK.
				items.get(position).shown = !items.get(position).shown;
				adapter.notifyDataSetChanged();
			}
		});
		
		// Must come before loadItems, which looks up each title and description in this map.
		actionMap = OrientationModes.buildModeInfoMap(context);
		setTitle(context.getString(R.string.notify_button_summary));
	
		checkBox.setChecked(AppPrefs.initPrefs());
		
		loadItems();
	}
	
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves the dragged item within items, e.g. [A,B,C] with from 0 and to 2 becomes
			// [B,C,A]; a drop onto the same position changes nothing.
			if (from != to) {
				DragSortListView list = getDragListView();
				
				ButtonItem item = items.get(from);
				items.remove(item);
				items.add(to, item);
				list.moveItem(from, to);
				
				Log.d("DSLV", "Selected item is " + list.getCheckedItemPosition());
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	class ButtonListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ViewHolder holder;
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are found by position in items only, so getItem and getItemId are never
			// meaningful here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows take the holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}
						
				view = inflater.inflate(R.layout.dialog_notification_button_list, null);
				
				holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.descView = (TextView) view.findViewById(R.id.desc);
				
				view.setTag(holder);
				
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			ButtonItem item = items.get(position);
			holder.titleView.setText(item.title);
			// Descriptions are rendered as HTML; a null description becomes empty text.
			holder.descView.setText(item.description == null ? "" : Html.fromHtml(item.description));
			holder.checkBox.setChecked(item.shown);
			
			return view;
		}
		
		class ViewHolder {
			CheckBox checkBox;
			TextView titleView;
			TextView descView;
		}
	}
		
	/**
	 * One notification button: key is the _action value that looks up title and description, and
	 * shown maps to _show.
	 */
	class ButtonItem {
		String title;
		String description;
		String key;
		boolean shown;
	}
}
