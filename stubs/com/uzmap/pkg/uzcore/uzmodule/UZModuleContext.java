/*
 * Stand-in for the host's context of one JS call: the call's parameters, and the callback that
 * the host hands each result to.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {

	private final Consumer<JSONObject> mCallback;

	public UZModuleContext(String params, Consumer<JSONObject> callback) throws JSONException {
		super(params == null || params.isEmpty() ? "{}" : params);
		mCallback = callback;
	}

	public void success(JSONObject ret, boolean delete) {
		if (mCallback != null) {
			mCallback.accept(ret);
		}
	}
}
