/*
 * Static helpers for the login flow: a phone-and-password login that turns the server reply into
 * success or failure, marker files in the app's private files directory, and toasts.
 */
package com.daldara.utils;

import android.content.Context;
import android.widget.Toast;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DaldaRaUtils {

	public static void loginByPhoneAndPwd(final Context context, String phone,
			String pwd, final DaldaRaCommonResult result) {
		DaldaRaWebApi.getInstance().daldaraLoginByPhoneAndPwd(phone, pwd,
				new DaldaRaWebResult() {

					@Override
					public void result(String res) {
						// A null reply means the request failed; a reply that is not JSON falls
						// through to the same network-error message.
						if (res != null) {
							try {
								JSONObject json = new JSONObject(res);
								// A reply with an error key is a failure carrying its text, e.g.
								// {"error":"x"} gives onFailed("x"); any other JSON reply goes to
								// onSuccess unchanged.
								if (json.has("error")) {
									result.onFailed(json.optString("error"));
								} else {
									result.onSuccess(res);
								}
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The message is looked up by name at run time, so the string must exist
						// in the host package or getString throws.
						result.onFailed(context.getString(context.getResources()
								.getIdentifier("daldara_network_error", "string",
										context.getPackageName())));
					}
				});
	}

	public static void createFile(Context context, String content, String name) {
		// Overwrites any existing file of that name; write errors are only logged.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkUserLoginOnThisDevice(Context context, String name) {
		// Only the file's existence is checked, not its content.
		return new File(context.getFilesDir(), name).exists();
	}

	public static void showToastMsg(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	public static void showToastMsg(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
