/*
 * Lists the four settings screens and opens the chosen one in SettingsActivity. initMenu builds
 * one map per entry, holding a title string and an icon resource id, in the order calibration,
 * camera, flying, about. The adapter draws each row from those two keys. A tap passes the row
 * position as the "menu" extra, so list order alone decides which screen SettingsActivity
 * receives.
 */
package com.quasavo.pocketdrone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMenuActivity extends BaseWifiActivity implements AdapterView.OnItemClickListener {

	private static String logTag = "SettingsMenuActivity";
	private ListView settingsList;
	/**
	 * Row data shared with the adapter by reference. Each map uses the keys "title_string" and
	 * "drawable_id", which getView reads back.
	 */
	private List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
	
	private void openSettings(int index) {
		Intent intent = new Intent(SettingsMenuActivity.this,
                 SettingsActivity.class);
		// The index is the list position, so reordering the adds in initMenu changes which screen
		// each number means.
		intent.putExtra("menu", index);
		startActivity(intent);
	}
	
	private void initMenu() {		
		Map <String, Object> settingsCameraMap = new HashMap<String, Object>();
		Map <String, Object> settingsGyroCalibrationMap = new HashMap<String, Object>();
		Map <String, Object> settingsFlyingMap = new HashMap<String, Object>();
		Map <String, Object> settingsAboutMap = new HashMap<String, Object>();
		
		settingsCameraMap.put("title_string", getResources().getString(R.string.settings_camera));
		settingsCameraMap.put("drawable_id", R.drawable.settings_camera_background);
		
		settingsFlyingMap.put("title_string", getResources().getString(R.string.settings_flying_para));
		settingsFlyingMap.put("drawable_id", R.drawable.settings_flying_background);
		
		settingsAboutMap.put("title_string", getResources().getString(R.string.settings_about));
		settingsAboutMap.put("drawable_id", R.drawable.settings_about_background);
		
		settingsGyroCalibrationMap.put("title_string", getResources().getString(R.string.settings_calibration));
		settingsGyroCalibrationMap.put("drawable_id", R.drawable.settings_calibration_background);

		// Add order is display order: calibration is row 0, camera 1, flying 2, about 3.
		menuItems.add(settingsGyroCalibrationMap);
		menuItems.add(settingsCameraMap);
		menuItems.add(settingsFlyingMap);
		menuItems.add(settingsAboutMap);
		
		settingsList = (ListView)findViewById(R.id.settings_list);
		settingsList.setAdapter(new MenuAdapter(SettingsMenuActivity.this, menuItems));
		
		settingsList.setOnItemClickListener(this);
	}

    /**
     * Adapter over the menu maps; each row's id is its position.
     */
    public class MenuAdapter extends BaseAdapter {
       
        private LayoutInflater inflater;
        private List<Map<String, Object>> items;
        private ImageView icon;
        private TextView text;
        private List<View> viewHolder;
       
        public MenuAdapter(Context context, List<Map<String, Object>> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }
       
        public int getCount() {
            return items.size();
        }
       
        public Object getItem(int position) {
            return items.get(position);
        }
       
        public long getItemId(int position) {
            return position;
        }
       
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // A new row is inflated once and its two child views are cached as the view's tag.
            // Recycled rows reuse that list, so findViewById runs only for fresh rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.date_list, null);
                icon = (ImageView) convertView.findViewById(R.id.icon);
                text = (TextView) convertView.findViewById(R.id.text);    
                
                viewHolder = new ArrayList<View>();
                viewHolder.add(icon);
                viewHolder.add(text);
                
                convertView.setTag(viewHolder);
            } else {
                // A recycled row's tag is the list built above, with the icon at index 0 and the
                // text at index 1, matching the casts used when binding.
                viewHolder = (ArrayList<View>) convertView.getTag();
            }
            
        	((ImageView)viewHolder.get(0)).setImageResource((Integer)items.get(position).get(
        			"drawable_id"));
        	((TextView)viewHolder.get(1)).setText((String)items.get(position).get(
        			"title_string"));
            return convertView;
        }
    }
    
    @Override
	public void onWifiConnected() {
		super.onWifiConnected();
	}

	@Override
	public void onWifiDisconnected() {
		super.onWifiDisconnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_menu);
		initMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Positions 0 to 3 pass through unchanged; any other position opens nothing.
		switch (position) {
		case 0:
			openSettings(0);
			break;
			
		case 1:
			openSettings(1);
			break;
			
		case 2:
			openSettings(2);
			break;
			
		case 3:
			openSettings(3);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
