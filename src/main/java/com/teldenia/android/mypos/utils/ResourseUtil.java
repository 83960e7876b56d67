/*
 * Looks up a static int field by name on a class via reflection, returning -1 when the lookup
 * fails.
 */
package com.teldenia.android.mypos.utils;

import java.lang.reflect.Field;

public class ResourseUtil {

	public static int getResId(String variableName, Class<?> c) {
		int resId = -1;
		try {
			Field idField = c.getDeclaredField(variableName);
			resId = idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}
}
