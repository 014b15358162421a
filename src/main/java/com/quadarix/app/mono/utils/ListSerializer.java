/*
 * Appends one object to a JSON array kept as a string and saves the new array in preferences under
 * the given key, using Gson to read the old list and to write the new one.
 */
package com.quadarix.app.mono.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ListSerializer {

	private ListSerializer() {
	}

	public static <T> void addToList(String s, T genericClassObj, T t, String key){
		LogUtils.debug("addToList called, s: "+s);
		LogUtils.debug("addToList called, class: "+genericClassObj.getClass().getName());
		LogUtils.debug("addToList called, key: "+key);

		List<T> list = new ArrayList<>();
		Type userListType = new TypeToken<List<T>>() {}.getType();
		// An empty string starts a fresh list; any other value must parse as a JSON array.
		if (!s.isEmpty()) {
			list = new Gson().fromJson(s, userListType);
		}
		list.add(t);
		String value = new Gson().toJson(list);
		PrefManager.getInstance().putString(key,value);
	}



}
