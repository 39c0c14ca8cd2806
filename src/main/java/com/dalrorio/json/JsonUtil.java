/*
 * Builds JSON command strings. Each method puts the integer command under "CMD" and nests any
 * arguments in a "PARAM" object. A JSONException is only printed, so the method still returns
 * whatever was built up to that point. Each result is logged at debug level before it is returned.
 */
package com.dalrorio.json;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static String createJson(int cmd) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("CMD", cmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jsonObj.toString()
				+ jsonObj.toString().length());
		return jsonObj.toString();
	}

	/**
	 * Produces {"CMD":cmd,"PARAM":{"num":num,"delay":delay}}.
	 */
	public static String createNumDelayJson(int cmd, int num, int delay) {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonParam = new JSONObject();
		try {
			jsonObj.put("CMD", cmd);
			jsonParam.put("num", num);
			jsonParam.put("delay", delay);

			jsonObj.put("PARAM", jsonParam);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jsonParam.toString()
				+ jsonParam.toString().length());
		return jsonObj.toString();
	}

	public static String createDeleteFilesJson(int cmd, String folder,
			String[] filelist) {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonParam = new JSONObject();
		try {
			jsonObj.put("CMD", cmd);

			jsonParam.put("folder", folder);

			JSONArray array = new JSONArray();
			// filelist must not be null. Its entries are copied in order into the JSON array.
			for (int i = 0; i < filelist.length; ++i) {
				array.put(filelist[i]);
			}

			jsonParam.put("filelist", array);

			jsonObj.put("PARAM", jsonParam);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "createDeleteFilesJson :" + jsonObj.toString() + ", "
				+ jsonObj.toString().length());
		return jsonObj.toString();
	}

	public static String createTimeJson(int cmd) {
		JSONObject jsonMap = new JSONObject();
		JSONObject jsonParam = new JSONObject();
		// Reads the current local time in the default time zone at the moment of the call.
		Calendar cal = Calendar.getInstance();
		try {
			jsonMap.put("CMD", cmd);
			jsonParam.put("YEAR", cal.get(Calendar.YEAR));
			// Calendar.MONTH counts from zero, so March reads as 2 and is sent as 3.
			jsonParam.put("MONTH", cal.get(Calendar.MONTH) + 1);
			jsonParam.put("DAY", cal.get(Calendar.DAY_OF_MONTH));
			jsonParam.put("HOUR", cal.get(Calendar.HOUR_OF_DAY));
			jsonParam.put("MINUTE", cal.get(Calendar.MINUTE));
			jsonParam.put("SECOND", cal.get(Calendar.SECOND));

			jsonMap.put("PARAM", jsonParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("JsonUtil", "creatJson :" + jsonMap.toString()
				+ jsonMap.toString().length());
		return jsonMap.toString();

	}
}
