/*
 * Lists nearby networks whose SSID passes CommonUtil.isTrustedSsid, strongest first, and connects
 * through WifiConnector to the one tapped. The outcome goes to the host activity through
 * WifiPickerListener. WifiConnector drives the flow through wifiCallback: scan results refill the
 * scanResults list that backs the adapter, and state changes close the progress dialog and either
 * report success or show a failure hint. While the fragment is resumed, a runnable rescans every
 * two seconds and reports success whenever the current network passes CommonUtil.isTrustedWifi.
 * The connector is created in onAttach and released in onDetach.
 */
package com.quasavo.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.pocketdrone.R;
import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activities that contain this fragment must implement the
 * {@link WifiPickerFragment.WifiPickerListener} interface to handle
 * interaction events.
 */
public class WifiPickerFragment extends Fragment {

    private static String TAG = "WifiPickerFragment";

    private WifiPickerListener listener;
    private WifiConnector wifiConnector;
    /**
     * Obtained when a connection is confirmed and stopped in onPause; stays null until then.
     */
    private AppSettings connectionMonitor;
    /**
     * The last network tapped; reused for retries and passed to forget after a failure.
     */
    private ScanResult selectedResult;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private ListView wifiList;
    private ProgressDialog progressDialog;
    private ScanResultAdapter adapter = null;
    private Handler handler = new Handler();
    /**
     * Removing its own pending post first keeps a single poll chain even if it was posted twice.
     * While the device stays on a trusted network, every round reports success again, so the
     * listener has to tolerate repeats.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(pollRunnable);
            if (CommonUtil.isTrustedWifi(getActivity(),
                    CommonUtil.getWifiInfo(getActivity()).getSSID())) {
                connectionMonitor = AppSettings.getInstance(getActivity());
                listener.onConnectSuccess();
            }
            refreshConnection();
            handler.postDelayed(pollRunnable, 2000);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (adapterView.getId() == R.id.wifi_list) {
                selectedResult = (ScanResult) adapterView.getItemAtPosition(position);
                showProgress(getResources().getString(R.string.connecting_to)
                        + selectedResult.SSID);
                // The result comes back later through wifiCallback.onStateChanged.
                wifiConnector.connect(selectedResult);
            }
        }
    };

    private WifiConnector.WifiConnectorListener wifiCallback = new WifiConnector.WifiConnectorListener() {

        @Override
        public void onScanResults(List<ScanResult> results) {

            // Results can arrive after the fragment has left its activity, and the trust check
            // needs that context.
            if (getActivity() == null) {
                return;
            }

            if (results == null) {
                return;
            }
            scanResults.clear();

            // keep only trusted results
            for (int i = 0; i < results.size(); i++) {
                if (CommonUtil.isTrustedSsid(
                        getActivity()
                        , results.get(i).SSID)) {
                    scanResults.add(results.get(i));
                }
            }

            // Sorts by level in descending order, so -45 dBm comes before -70 dBm.
            Collections.sort(scanResults, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareLevel((ScanResult) object1, (ScanResult) object2);
                }

                public int compareLevel(ScanResult result1, ScanResult result2) {
                    return Integer.compare(result2.level, result1.level);
                }
            });

            // notifyDataSetChanged picks up the in-place changes; invalidateViews also redraws
            // rows already on screen.
            adapter.notifyDataSetChanged();
            wifiList.invalidateViews();
        }

        @Override
        public void onStateChanged(int state) {
            // Both failure states take the same path: a failure toast and report, then the hint
            // dialog. STATE_RETRY reconnects to the same selectedResult while the progress dialog
            // is still showing.
            if (state == WifiConnector.STATE_CONNECTED) {
                onConnectResult("success");
                hideProgress();
            } else if (state == WifiConnector.STATE_FAILED) {
                onConnectResult("Unable to connect to Camera");
                hideProgress();
                showConnectHint();
            } else if (state == WifiConnector.STATE_AUTHENTICATION_FAILED) {
                onConnectResult("Unable to connect to Camera");
                hideProgress();
                showConnectHint();
            } else if (state == WifiConnector.STATE_RETRY) {
                wifiConnector.connect(selectedResult);
            }
        }

        @Override
        public void onStopped() {
            hideProgress();
        }
    };

    /**
     * Buckets an RSSI in dBm into 1 to 4 bars; anything below -99 or above 0 gives 0. For example,
     * -60 falls in [-71, -55) and gives 3, and -86 gives 2.
     */
    private int toSignalLevel(int level) {
        int signal = 0;
        if (level < -86 && level >= -99) {
            signal = 1;
        } else if (level < -71 && level >= -86) {
            signal = 2;
        } else if (level < -55 && level >= -71) {
            signal = 3;
        } else if (level <= 0 && level >= -55) {
            signal = 4;
        } else {
            signal = 0;
        }
        return signal;
    }

    /**
     * Reuses one dialog and only updates its message. It cannot be cancelled by the user, so only
     * hideProgress closes it.
     */
    private void showProgress(String message) {
        if (getActivity() == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message, false, false);
        } else {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showToast(String message) {
        if (getActivity() == null) {
            return;
        }
        CommonUtil.showShortToast(getActivity(), message);
    }

    private void setupList() {
        adapter = new ScanResultAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, scanResults);
        wifiList.setAdapter(adapter);
        wifiList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Rescans first in either case. On success, the listener hears of it only when the current
     * SSID passes isTrustedSsid; any other result string counts as a failure.
     */
    private void onConnectResult(String result) {
        refreshConnection();
        if ("success".equals(result)) {
            if (CommonUtil.isTrustedSsid(
                    getActivity(),
                    CommonUtil.getWifiInfo(getActivity()).getSSID())) {
                connectionMonitor = AppSettings.getInstance(getActivity());
                listener.onConnectSuccess();
            }
        } else {
            showToast(getResources().getString(R.string.connect_failed));
            listener.onConnectFailure();
        }
    }

    /**
     * Shows the animated connection guide in a transparent dialog. Tapping the animation opens
     * Wi-Fi settings, which also finishes the activity.
     */
    private void showHowToConnect() {
        if (getActivity() == null) {
            return;
        }
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_how_to_connect, null);
        ImageView wifiAnimation = (ImageView) view.findViewById(R.id.wifi_animation);
        if (wifiAnimation.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) wifiAnimation.getDrawable()).start();
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.transparent_dialog);
        dialog.setContentView(view);
        dialog.show();
        wifiAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiSettings();
                dialog.dismiss();
            }
        });
    }

    private void showConnectHint() {
        if (getActivity() == null) {
            return;
        }
        // The failed network is passed to wifiConnector.forget before the dialog appears.
        wifiConnector.forget(selectedResult);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wifi_hint, null);

        TextView tipsView = (TextView) view.findViewById(R.id.show_tips);
        tipsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToConnect();
            }
        });

        AlertDialog alertDialog = new AlertDialog.Builder(
                getActivity(),
                AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.connect_failed)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings();
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        alertDialog.show();
    }

    /**
     * Opens the system network picker through its intent action, then finishes the host activity.
     */
    private void openWifiSettings() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Starts monitoring only if it is not already running, then scans; results arrive in
     * onScanResults.
     */
    public void refreshConnection() {
        if (!wifiConnector.isMonitoring()) {
            wifiConnector.startMonitoring();
        }
        wifiConnector.scan();
    }

    /**
     * A host that does not implement WifiPickerListener fails here with a ClassCastException. The
     * connector is built here so it already exists when onCreateView and onResume use it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (WifiPickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        wifiConnector = new WifiConnector(getActivity(), wifiCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_picker, container, false);
        wifiList = (ListView) view.findViewById(R.id.wifi_list);
        setupList();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still showing.
        hideProgress();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Clears the listener and releases the connector, both set up in onAttach.
        wifiConnector.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while paused; onResume restarts it.
        handler.removeCallbacks(pollRunnable);
        if (connectionMonitor != null) {
            connectionMonitor.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rescans and starts polling at once.
        refreshConnection();
        handler.post(pollRunnable);
    }

    /**
     * Implemented by the host activity. onConnectSuccess can arrive more than once: from a connect
     * result and from each poll while connected.
     */
    public interface WifiPickerListener {
        void onConnectSuccess();

        void onConnectFailure();
    }

    /**
     * Shows the scan results as list items with signal level icons
     */
    private class ScanResultAdapter extends ArrayAdapter<ScanResult> {
        private LayoutInflater inflater;
        private int resourceId;
        /**
         * Drone icon shown at the left of every row and shared by all rows.
         */
        Drawable icon;

        public ScanResultAdapter(Context context, int resourceId,
                                 List<ScanResult> list) {
            super(context, resourceId, list);
            this.resourceId = resourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            icon = getResources().getDrawable(R.drawable.drone_icon);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        }


        /**
         * The row layout's root must be a TextView; any other root throws IllegalStateException.
         * Each row gets its own Wi-Fi icon instance because setLevel changes the drawable it is
         * called on; the level comes from toSignalLevel. Padding is in raw pixels.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);
            }

            TextView textView;
            try {
                textView = (TextView) convertView;
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }
            ScanResult result = getItem(position);

            textView.setText(String.valueOf(result.SSID));
            Drawable wifiIcon = getResources().getDrawable(R.drawable.mini_wifi);
            wifiIcon.setBounds(0, 0, wifiIcon.getMinimumWidth(), wifiIcon.getMinimumHeight());
            wifiIcon.setLevel(toSignalLevel(result.level));
            textView.setTextColor(Color.BLACK);
            textView.setPadding(80, 60, 80, 60);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, wifiIcon, null);
            return convertView;
        }
    }
}
