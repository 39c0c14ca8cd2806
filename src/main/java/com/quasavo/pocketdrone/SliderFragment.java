/*
 * Hosts a slide-to-confirm control and reports each completed slide to the activity, which must
 * implement SliderListener. The slider starts disabled with gray styling. The host enables and
 * restyles it through setSlideText and setSlideEnabled, which need the view bound by onCreateView.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.settings.AppSettings;
import com.quasavo.widget.SlideView;

public class SliderFragment extends Fragment implements SlideView.SlideListener {

    private SliderListener listener;
    private SlideView slideView;
 
	public void setSlideText(String text, int drawableId, int[] iconDrawable) {
		slideView.updateStyle(text, drawableId, iconDrawable);
	}
	
	public void setSlideEnabled(boolean enabled) {
		slideView.setEnabled(enabled);
	}
	
    public interface SliderListener {
        public void onSlideConfirmed();
    }

    public SliderFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is checked at attach, so a host without the interface fails there rather than
        // on the first slide.
        try {
            listener = (SliderListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SliderFragment");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.slider_layout, container, false);
        
        slideView = (SlideView)rootView.findViewById(R.id.switch_slider);
        slideView.setSlideListener(this);
        slideView.setEnabled(false);
        slideView.updateStyle(getResources().getString(R.string.slide_ready), R.drawable.slider_gray, AppSettings.SLIDER_DISABLED_COLORS);
                
        return rootView;
    }    

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
	@Override
	public void onPause() {	    
		super.onPause();
		// Animation stops while paused, and onResume resets the slider to its start state.
		slideView.stopAnimation();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    slideView.reset();
	}
	
	@Override
	public void onSlideFinished() {
		// The slider is reset before notifying, so it is back at its start position whatever the
		// listener does next. After detach the listener is null.
		slideView.reset();
		listener.onSlideConfirmed();
	}
}
