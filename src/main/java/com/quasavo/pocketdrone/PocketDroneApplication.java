/*
 * Application start-up: onCreate loads the native remotecontrol library, asks the system for a
 * Wi-Fi network and initialises CrashHandler. Whenever the requested Wi-Fi network becomes
 * available, the whole process is bound to it, and the binding is cleared when that network is
 * lost, so the network field and the process binding change together. getVideoCache hands out one
 * video cache per application, built on the first request from WebCache's video cache directory.
 */
package com.quasavo.pocketdrone;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.quasavo.util.CrashHandler;
import com.b.a.f;
import com.dalrorio.e.webcache.WebCache;

public class PocketDroneApplication extends Application {
   private f videoCache;

   private Network network = null;

   /**
    * Reaches the application object through any context, so all callers share the instance stored
    * in videoCache; it is created on the first call and returned unchanged afterwards.
    */
   public static f getVideoCache(Context context) {
      PocketDroneApplication application = (PocketDroneApplication)context
                                           .getApplicationContext();
      if (application.videoCache == null) {
         application.videoCache = application.createVideoCache();
      }

      return application.videoCache;
   }

   private void registerNetworkCallback() {
      final ConnectivityManager connectivityManager =
         (ConnectivityManager)
         getSystemService(Context.CONNECTIVITY_SERVICE);

      // getSystemService can return null, in which case no callback is registered and the process
      // keeps its default network.
      if (connectivityManager != null) {
         NetworkRequest.Builder builder = new NetworkRequest.Builder();

         builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

         // requestNetwork keeps the request active, so onAvailable and onLost can fire repeatedly
         // as Wi-Fi comes and goes.
         connectivityManager.requestNetwork(builder.build(),
                                            new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
               PocketDroneApplication.this.network = network;
               Log.e("TEST", "network available");
               // Binding sends the process's default traffic over this Wi-Fi network, even when
               // another network, such as mobile data, is the system default.
               bindProcessToNetwork(connectivityManager, network);
            }

            @Override
            public void onLost(Network network) {
               PocketDroneApplication.this.network = null;
               // Passing null removes the binding, so traffic returns to the system default
               // network.
               bindProcessToNetwork(connectivityManager, null);
            }
         });
      }
   }

   @SuppressWarnings("deprecation")
   private void bindProcessToNetwork(ConnectivityManager connectivityManager,
                                     Network network) {
      // Before API 23 only the static setProcessDefaultNetwork exists; from API 23 the instance
      // method bindProcessToNetwork replaces it.
      if (Build.VERSION.SDK_INT < 23) {
         ConnectivityManager.setProcessDefaultNetwork(network);
      } else {
         connectivityManager.bindProcessToNetwork(network);
      }
   }

   private f createVideoCache() {
      WebCache webCache = WebCache.getInstance(this);
      return new f.a_2(this).a(webCache.getVideoCacheDir())
             .a();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Loading the native library in Application.onCreate makes it available before any activity
      // starts.
      System.loadLibrary("remotecontrol");

      registerNetworkCallback();

      CrashHandler.getInstance().init(getApplicationContext());
   }
}
