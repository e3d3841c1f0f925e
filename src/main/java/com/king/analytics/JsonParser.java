/*
 * Maps flat JSON objects to and from plain objects by reflection over their declared fields.
 * Static and transient fields are skipped, and JSON keys are matched to field names. Parsing sets
 * enums by constant name, List fields as lists of strings, and every other field from a string.
 * Any exception makes parse return null and makes serialize return null.
 */
package com.king.analytics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	public static <V> V parse(Class<V> cls, String s) {

		V v = null;
		try {

			JSONObject o = new JSONObject(s);
			v = cls.newInstance();

			for (Field f : cls.getDeclaredFields()) {

				f.setAccessible(true);
				// A missing key leaves the field at whatever the no-argument constructor gave it.
				if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers()) || !o.has(f.getName())) {
					continue;
				}

				if (f.getType().isEnum()) {
					String str = o.getString(f.getName());
					Enum<?> e = Enum.valueOf((Class<Enum>)f.getType(), str);
					f.set(v, e);
				} else if (List.class.isAssignableFrom(f.getType())) {
					JSONArray array = o.getJSONArray(f.getName());
					List<String> values = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						values.add(array.getString(i));
					}
					f.set(v, values);
				} else {
					String str = o.getString(f.getName());
					// The value is set as a String, so a field of another type, such as int, makes
					// set throw and the whole parse return null.
					f.set(v, str);
				}
			}

		} catch (Exception e) {
			v = null;
		}
		return v;
	}

	public static String serialize(Class<TokenMetaData> cls, Object o) {

		String s = null;
		try {

			JSONObject json = new JSONObject();
			for (Field f : o.getClass().getDeclaredFields()) {

				f.setAccessible(true);
				if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) {
					continue;
				}

				if (List.class.isAssignableFrom(f.getType())) {
					JSONArray array = new JSONArray();
					// A null list makes values.size() throw, so serialize then returns null.
					List<String> values = (List<String>) f.get(o);
					for (int i = 0; i < values.size(); i++) {
						array.put(values.get(i));
					}
					json.put(f.getName(), array);
				} else {
					json.put(f.getName(), f.get(o));
				}
			}
			s = json.toString();

		} catch (Exception e) {}
		return s;
	}
}
