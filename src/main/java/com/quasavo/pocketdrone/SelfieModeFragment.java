/*
 * Turns touches on six on-screen buttons into fixed roll, pitch and throttle values, taken from
 * the shared AppSettings and written into the inherited control fields; a value lasts only while
 * the finger stays on its button. The buttons form three opposing pairs: up/down drive roll,
 * left/right drive pitch, and towards-left/towards-right drive throttle. While one button of a
 * pair is touched, the other is disabled. onAttach must run before any touch arrives so that the
 * vibrator and settings exist, and onCreateView wires every button to onTouch.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quasavo.settings.AppSettings;

public class  SelfieModeFragment extends ControlBaseFragment implements View.OnTouchListener {
	private static String logTag = SelfieModeFragment.class.getSimpleName();
	private AppSettings settings;
	/**
	 * Vibrator pattern in milliseconds: wait 100, buzz 10, pause 100, buzz 80; vibrate is called
	 * with -1 as the repeat index, so the pattern plays once.
	 */
	protected long[] vibratePattern = new long[] { 100, 10, 100, 80 };
	protected Vibrator vibrator;

	private Button upButton;

	private Button downButton;

	private Button leftButton;

	private Button rightButton;

	private Button towardsLeftButton;

	private Button towardsRightButton;
	
	

	/**
	 * Needs the inflated fragment_selfie_mode layout. All six buttons share this fragment as their
	 * touch listener, so onTouch tells them apart by view identity.
	 */
	private void bindButtons(View view) {
		upButton = (Button) view.findViewById(R.id.btn_selfie_up);
		downButton = (Button) view.findViewById(R.id.btn_selfie_down);
		leftButton = (Button) view.findViewById(R.id.btn_selfie_left);
		rightButton = (Button) view.findViewById(R.id.btn_selfie_right);
		towardsLeftButton = (Button) view
				.findViewById(R.id.btn_selfie_towards_left);
		towardsRightButton = (Button) view
				.findViewById(R.id.btn_selfie_towards_right);
		upButton.setOnTouchListener(this);
		downButton.setOnTouchListener(this);
		leftButton.setOnTouchListener(this);
		rightButton.setOnTouchListener(this);
		towardsLeftButton.setOnTouchListener(this);
		towardsRightButton.setOnTouchListener(this);
	}

	@Override
	protected void configure(float sensitivity, boolean inverted, int mode) {
		super.configure(sensitivity, inverted, mode);
	}

	/**
	 * The vibrator is only set in onAttach, so this must not be reached before the fragment is
	 * attached.
	 */
	protected void vibrate(long[] pattern, int repeat) {
		vibrator.vibrate(pattern, repeat);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The vibrator and settings come from the host activity, so they exist from attach onward,
		// before the view is created.
		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		
		settings = AppSettings.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View vFrag = inflater.inflate(R.layout.fragment_selfie_mode, group,
				false);
		bindButtons(vFrag);
		return vFrag;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Every branch follows one pattern. Any event on a button first disables its opposite. DOWN
	 * buzzes and writes the button's setting. MOVE falls back to neutral once the finger slides
	 * off and isPressed turns false. UP or CANCEL restores neutral and re-enables the opposite.
	 * Example: touching up with inverted false sets roll to selfieUpValue, and lifting sets it to
	 * neutralValue.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (view.equals(upButton)) {
			downButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				// With inverted true, the up and down buttons leave roll untouched on press and on
				// slide-off, but release still writes neutralValue to roll.
				if(!inverted)
				roll = settings.selfieUpValue;
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (!upButton.isPressed()) {
					downButton.setEnabled(true);
					if(!inverted)
					roll = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downButton.setEnabled(true);
				roll = settings.neutralValue;
				break;
			default:
				break;
			}
		} else if (view.equals(downButton)) {
			upButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				if(!inverted)
				roll = settings.selfieDownValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!downButton.isPressed()) {
					upButton.setEnabled(true);
					if(!inverted)
					roll = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				upButton.setEnabled(true);
				roll = settings.neutralValue;
				break;
			default:
				break;
			}
		} else if (view.equals(leftButton)) {
			rightButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				pitch = settings.selfieLeftValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!leftButton.isPressed()) {
					rightButton.setEnabled(true);
					pitch = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				rightButton.setEnabled(true);
				pitch = settings.neutralValue;
				break;
			default:
				break;
			}
		} else if (view.equals(rightButton)) {
			leftButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				pitch = settings.selfieRightValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!rightButton.isPressed()) {
					leftButton.setEnabled(true);
					pitch = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				leftButton.setEnabled(true);
				pitch = settings.neutralValue;
				break;
			default:
				break;
			}
		} else if (view.equals(towardsLeftButton)) {
			towardsRightButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				throttle = settings.selfieTowardsLeftValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!towardsLeftButton.isPressed()) {
					towardsRightButton.setEnabled(true);
					throttle = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				towardsRightButton.setEnabled(true);
				throttle = settings.neutralValue;
				break;
			default:
				break;
			}
		} else if (view.equals(towardsRightButton)) {
			towardsLeftButton.setEnabled(false);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				vibrate(vibratePattern, -1);
				throttle = settings.selfieTowardsRightValue;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!towardsRightButton.isPressed()) {
					towardsLeftButton.setEnabled(true);
					throttle = settings.neutralValue;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				towardsLeftButton.setEnabled(true);
				throttle = settings.neutralValue;
				break;
			default:
				break;
			}
		}
		// Returning false leaves the event unconsumed, so the Button's own touch handling still
		// runs and keeps isPressed current for the MOVE checks.
		return false;
	}
}
