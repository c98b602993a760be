package com.telnonor.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONException;

/**
 * Lets the web app read and choose which buttons mail notifications show.
 */
@CapacitorPlugin(name = "TelnonorPush")
public class TelnonorPushPlugin extends Plugin {

	@PluginMethod
	public void getButtons(PluginCall call) {
		call.resolve(answer(TelnonorNotifier.buttons(getContext())));
	}

	/** Stores the cleaned list and answers what was kept; a call without an array changes nothing. */
	@PluginMethod
	public void setButtons(PluginCall call) {
		JSArray buttons = call.getArray("buttons");
		if (buttons == null) {
			call.reject("buttons must be an array");
			return;
		}
		try {
			call.resolve(answer(TelnonorNotifier.saveButtons(getContext(), buttons.toList())));
		} catch (JSONException e) {
			call.reject("buttons must be an array", e);
		}
	}

	private static JSObject answer(List<String> buttons) {
		JSObject res = new JSObject();
		res.put("buttons", new JSArray(buttons));
		return res;
	}
}
