/*
 * Lists a media folder by fetching the drone's HTTP directory page and collecting the targets of
 * its links. Host and port come from CameraClient.droneAddress, so the drone.address property
 * redirects it, and the shared instance keeps no state between calls.
 */
package com.dalrorio.network;

import android.util.Log;

import com.dalrorio.camera.CameraClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MR100 camera's media folders, read from the directory index its web server gives.
 */
public class FileListing {
    /**
     * Captures a double-quoted href with no slash or question mark, so links such as "../", folder
     * links ending in "/" or "?C=N" are skipped; href="IMG1.JPG" gives IMG1.JPG.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"/?]+)\"");

    private static FileListing instance;

    public static synchronized FileListing getInstance() {
        if (instance == null) {
            instance = new FileListing();
        }
        return instance;
    }

    /**
     * The file names in the folder (such as "/photo/"), or null when it cannot be read.
     */
    public String[] listFiles(String folder) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + CameraClient.droneAddress("192.168.1.254") + folder);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 gives null, as an I/O failure does; an empty array instead
            // means the page was read but held no matching link.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ArrayList<String> names = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINK.matcher(line);
                // Every match on a line is taken, since one line may hold several links.
                while (matcher.find()) {
                    names.add(matcher.group(1));
                }
            }
            reader.close();
            return names.toArray(new String[0]);
        } catch (IOException e) {
            Log.e("FileListing", "list " + folder + " failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, the early null return included.
            if (connection != null) connection.disconnect();
        }
    }
}
