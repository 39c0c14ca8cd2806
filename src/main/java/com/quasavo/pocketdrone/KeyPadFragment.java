/*
 * Turns touches on eight keypad buttons into control values held by the base fragments: pressing a
 * button writes its AppSettings value times sensitivity into roll, pitch, yaw or throttle, and
 * releasing it writes settings.neutralValue back. onCreateView picks a Japanese or international
 * layout by locale, records that choice in mode and in AppSettings, and wires every button to one
 * shared touchListener. The host activity must implement OnInteractionListener, and it is told of
 * every touch event. While one button of a pair is touched its opposite is disabled, and mode
 * decides which side frame lights up.
 */
package com.quasavo.pocketdrone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;

/**
 * On-screen keypad whose eight buttons set roll, pitch, yaw and throttle while held and put them
 * back to settings.neutralValue on release.
 */
public class KeyPadFragment extends PadBaseFragment {

   /**
    * Host activity, set in onAttach and cleared in onDetach; touchListener calls it without a null
    * check, so touches are only expected while the fragment is attached.
    */
   private OnInteractionListener interactionListener;
   /**
    * Shared AppSettings instance, fetched by initSettings at the start of onCreateView; it
    * supplies the per-button values and receives the chosen mode.
    */
   private AppSettings settings;

   private Button upButton;
   private Button downButton;
   private Button rotateLeftButton;
   private Button rotateRightButton;
   private Button frontButton;
   private Button rearButton;
   private Button leftButton;
   private Button rightButton;

   /**
    * The frames around the two keypad halves; setPressed on them only changes their drawn state to
    * highlight the active side.
    */
   private RelativeLayout leftKeypadFrame;
   private RelativeLayout rightKeypadFrame;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         interactionListener = (OnInteractionListener) activity;
      } catch (ClassCastException e) {
         // Re-throws the cast failure with the activity's name, so a host without
         // OnInteractionListener fails at attach time rather than on its first touch.
         throw new ClassCastException(activity.toString()
            + " must implement OnInteractionListener");
      }
   }

   @Override
   public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflate the layout for this fragment

      initSettings();

      // pad mode: 1 = Japanese layout, 2 = international layout
      View view = null;
      // Both layouts must define every keypad id looked up below, because the findViewById results
      // are used without null checks.
      if(CommonUtil.isJapanLocale(getActivity())) {
         view = inflater.inflate(R.layout.fragment_keypad_japan, container, false);
         mode = 1;
      } else {
         view = inflater.inflate(R.layout.fragment_keypad, container, false);
         mode = 2;
      }

      // Needs settings from initSettings earlier in this method; it records the chosen mode in the
      // shared AppSettings instance.
      settings.setOperateMode(mode);

      upButton = (Button)view.findViewById(R.id.keypad_up);
      downButton = (Button)view.findViewById(R.id.keypad_down);
      rotateLeftButton = (Button)view.findViewById(R.id.keypad_rotate_left);
      rotateRightButton = (Button)view.findViewById(R.id.keypad_rotate_right);
      frontButton = (Button)view.findViewById(R.id.keypad_front);
      rearButton = (Button)view.findViewById(R.id.keypad_rear);
      leftButton= (Button)view.findViewById(R.id.keypad_left);
      rightButton = (Button)view.findViewById(R.id.keypad_right);

      // All eight buttons share one listener, which tells them apart by comparing the touched view
      // with these fields.
      upButton.setOnTouchListener(touchListener);
      downButton.setOnTouchListener(touchListener);
      rotateLeftButton.setOnTouchListener(touchListener);
      rotateRightButton.setOnTouchListener(touchListener);
      frontButton.setOnTouchListener(touchListener);
      rearButton.setOnTouchListener(touchListener);
      leftButton.setOnTouchListener(touchListener);
      rightButton.setOnTouchListener(touchListener);

      leftKeypadFrame = (RelativeLayout)view.findViewById(R.id.left_keypad_frame);
      rightKeypadFrame = (RelativeLayout)view.findViewById(R.id.right_keypad_frame);
      return view;
   }

   /**
    * The pairs are handled in four groups: up/down writes roll, rotate left/right writes pitch,
    * front/rear writes yaw and left/right writes throttle. Each event first disables the opposite
    * button, and ACTION_UP or ACTION_CANCEL re-enables it, so a pair stays locked only while the
    * touch lasts. For example, upValue 40 with sensitivity 2 sets roll to 80 on ACTION_DOWN.
    */
   private View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
         int action = event.getAction();
         // The host is notified on every event, moves and releases included, before any axis
         // changes.
         interactionListener.onKeyPadTouch();
         if (view.equals(upButton)) {
            downButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               // When inverted is set, up and down leave roll untouched but still light the frame
               // and vibrate.
               if(!inverted) {
                  roll = settings.upValue * sensitivity;
               }
               // In mode 1 the up/down pair lights the right frame and in mode 2 the left one;
               // front/rear uses the opposite side, so the two layouts mirror each other.
               if(mode == 1) {
                  rightKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else if (mode == 2) {
                  leftKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else {
                  vibrate(vibrationPattern, -1);
               }
               break;
            // A move is ignored while the button still reports itself pressed; once it no longer
            // does, control falls through into the release case and the axis returns to neutral.
            case MotionEvent.ACTION_MOVE:
               if (upButton.isPressed())
                  break;
            // Release or a cancelled touch restores the centre value and re-enables the opposite
            // button.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               if(mode == 1) {
                  rightKeypadFrame.setPressed(false);
               } else if(mode == 2) {
                  leftKeypadFrame.setPressed(false);
               }

               downButton.setEnabled(true);
               if(!inverted) {
                  roll = settings.neutralValue;
               }
               break;
            default:
               break;
            }
         } else if (view.equals(downButton)) {
            upButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               if(!inverted) {
                  roll = settings.downValue * sensitivity;
               }
               if(mode == 1) {
                  rightKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else if(mode == 2) {
                  leftKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else {
                  vibrate(vibrationPattern, -1);
               }
               break;
            case MotionEvent.ACTION_MOVE:
               if (downButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               upButton.setEnabled(true);
               if(mode == 1) {
                  rightKeypadFrame.setPressed(false);
               } else if(mode == 2) {
                  leftKeypadFrame.setPressed(false);
               }
               if(!inverted) {
                  roll = settings.neutralValue;
               }
               break;
            default:
               break;
            }
         } else if (view.equals(rotateLeftButton)) {
            rotateRightButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               // The rotate pair writes pitch, always lights the left frame, and ignores both mode
               // and inverted.
               pitch = settings.rotateLeftValue * sensitivity;
               leftKeypadFrame.setPressed(true);
               vibrate(vibrationPattern, -1);
               break;
            case MotionEvent.ACTION_MOVE:
               if (rotateLeftButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               leftKeypadFrame.setPressed(false);

               rotateRightButton.setEnabled(true);
               pitch = settings.neutralValue;
               break;
            default:
               break;
            }
         } else if (view.equals(rotateRightButton)) {
            rotateLeftButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               pitch = settings.rotateRightValue * sensitivity;
               leftKeypadFrame.setPressed(true);
               vibrate(vibrationPattern, -1);
               break;
            case MotionEvent.ACTION_MOVE:
               if (rotateRightButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               leftKeypadFrame.setPressed(false);

               rotateLeftButton.setEnabled(true);
               pitch = settings.neutralValue;
               break;
            default:
               break;
            }
         }
         // This starts a new if chain rather than an else-if, so every event is also tested
         // against the front/rear and left/right pairs; at most one branch matches, because each
         // field holds a different view.
         if (view.equals(frontButton)) {
            rearButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               // Front/rear writes yaw whether or not inverted is set.
               yaw = settings.frontValue * sensitivity;
               if(mode == 1) {
                  leftKeypadFrame.setPressed(true);
               } else if (mode == 2) {
                  rightKeypadFrame.setPressed(true);
               }
               vibrate(vibrationPattern, -1);
               break;
            case MotionEvent.ACTION_MOVE:
               if (frontButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               if(mode == 1) {
                  leftKeypadFrame.setPressed(false);
               } else if(mode == 2) {
                  rightKeypadFrame.setPressed(false);
               }
               rearButton.setEnabled(true);
               yaw = settings.neutralValue;
               break;
            default:
               break;
            }
         } else if (view.equals(rearButton)) {
            frontButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               yaw = settings.rearValue * sensitivity;
               if(mode == 1) {
                  leftKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else if(mode == 2) {
                  rightKeypadFrame.setPressed(true);
                  vibrate(vibrationPattern, -1);
               } else {
                  vibrate(vibrationPattern, -1);
               }
               break;
            case MotionEvent.ACTION_MOVE:
               if (rearButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               if(mode == 1) {
                  leftKeypadFrame.setPressed(false);
               } else if(mode == 2) {
                  rightKeypadFrame.setPressed(false);
               }
               frontButton.setEnabled(true);
               yaw = settings.neutralValue;
               break;
            default:
               break;
            }

         }

         if (view.equals(leftButton)) {
            rightButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               // The left/right pair writes throttle and lights the right frame in every mode.
               throttle = settings.leftValue * sensitivity;
               rightKeypadFrame.setPressed(true);
               vibrate(vibrationPattern, -1);
               break;
            case MotionEvent.ACTION_MOVE:
               if (leftButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               rightKeypadFrame.setPressed(false);
               rightButton.setEnabled(true);
               throttle = settings.neutralValue;
               break;
            default:
               break;
            }
         } else if (view.equals(rightButton)) {
            leftButton.setEnabled(false);
            switch (action) {
            case MotionEvent.ACTION_DOWN:
               throttle = settings.rightValue * sensitivity;
               rightKeypadFrame.setPressed(true);
               vibrate(vibrationPattern, -1);
               break;
            case MotionEvent.ACTION_MOVE:
               if (rightButton.isPressed())
                  break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               rightKeypadFrame.setPressed(false);
               leftButton.setEnabled(true);
               throttle = settings.neutralValue;
               break;
            default:
               break;
            }
         }
         // Returning false lets the Button run its own touch handling afterwards, which keeps up
         // the pressed state that the ACTION_MOVE checks read.
         return false;
      }
   };

   @Override
   public void onDetach() {
      super.onDetach();
      // Cleared so the fragment keeps no reference to the detached activity.
      interactionListener = null;
   }

   public interface OnInteractionListener {
      public void onKeyPadTouch();
   }

   /**
    * Fetches the shared AppSettings for the activity; this must run before anything in
    * onCreateView uses settings.
    */
   private void initSettings() {
      settings = AppSettings.getInstance(getActivity());
   }

}
