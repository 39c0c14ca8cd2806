/*
 * Presents the items of a Menu as adapter rows, each a horizontally centred TextView showing the
 * item title with its icon drawn above the text.
 */
package com.quasavo.share;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
	
	
	private Menu menu;
	private Context context;
	public MenuAdapter(Context context, Menu menu) {
		this.menu = menu;
		this.context = context;
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public Object getItem(int position) {
		return menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the menu item's own id rather than the position, so click callbacks receive ids
		// that match the menu definition.
		return menu.getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = menu.getItem(position);
		TextView tv = null;
		// Gravity is set only when a row is first created, and reused rows keep it. Any recycled
		// view is assumed to be a TextView made here.
		if (convertView == null) {
			convertView = new TextView(context);
			tv = (TextView) convertView;
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}else{
			tv = (TextView) convertView;
		}
		tv.setText(item.getTitle());
		tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		return convertView ;
	}

}
