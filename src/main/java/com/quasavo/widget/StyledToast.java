/*
 * Builds a toast whose text sits in a custom layout, with a background chosen by style and a
 * position raised above screen center; the caller shows it.
 */
package com.quasavo.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.pocketdrone.R;

public class StyledToast extends Toast {

	/**
	 * style 2 picks the error background and 1 the warning one; any other value keeps the layout's
	 * own background.
	 */
	public static Toast makeToast(Context context, CharSequence charSequence, int duration, int style){
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_default, null);
		TextView tv = (TextView) view.findViewById(R.id.my_toast_text);
		tv.setText(charSequence);
		if(style == 2){
			tv.setBackgroundResource(R.drawable.toast_erro_bg);
		}else if(style == 1){
			tv.setBackgroundResource(R.drawable.toast_warn_bg);
		}

		// Negative y offsets lift the toast above center by 220 px in landscape and 300 px in
		// portrait. Other orientation values keep the system's default placement.
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toast.setGravity(Gravity.CENTER, 0, -220);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			toast.setGravity(Gravity.CENTER, 0, -300);
		}
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	protected StyledToast() {
		super(null);
	}
}
