/*
 * Adds vibration feedback to control fragments: onAttach fetches the Vibrator service, vibrate
 * plays a pattern through it, and onDetach cancels any vibration still running.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PadBaseFragment extends ControlBaseFragment {

   protected Vibrator vibrator;
   /**
    * In Vibrator's pattern format, the entries alternate off and on durations in milliseconds,
    * starting with a wait; KeyPadFragment passes it with repeat -1 so it plays once.
    */
   protected long[] vibrationPattern = new long[] {100, 10, 100, 80};

   /**
    * Usable only between onAttach and onDetach, because vibrator is unset before attach.
    */
   protected void vibrate(long[] pattern, int repeat) {
      vibrator.vibrate(pattern, repeat);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      vibrator = (Vibrator)getActivity().getSystemService(
                    Context.VIBRATOR_SERVICE);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
   }


   @Override
   public void onDetach() {
      super.onDetach();
      vibrator.cancel();
   }
}
