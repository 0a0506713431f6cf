/*
 * Reads JSON from a string or a stream through the shared Jackson mapper held by MYTApplication.
 * The result is a plain class, or a generic list or map given by a TypeReference. Parse and I/O
 * errors propagate as Exception.
 */
package com.alsanix.android.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alsanix.android.core.MYTApplication;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class MYTJsonUtil {
	/**
	 * The TypeReference carries the element type that erasure would otherwise lose, e.g. new
	 * TypeReference<List<X>>(){}, so the list holds X rather than maps.
	 */
	public static <T> List<T> mapJsonListResult(final TypeReference<List<T>> typeRef, InputStream is) throws Exception {
		return MYTApplication.getJsonMapper().readValue(is, typeRef);
	}

	public static <T> List<T> mapJsonListResult(final TypeReference<List<T>> typeRef, String jsonString) throws Exception {
		return MYTApplication.getJsonMapper().readValue(jsonString, typeRef);
	}

	public static <K, V> Map<K, ? extends V> mapJsonMapResult(final TypeReference<Map<K, ? extends V>> typeRef, String jsonString) throws Exception {
		return MYTApplication.getJsonMapper().readValue(jsonString, typeRef);
	}

	/**
	 * Class-based overloads suit non-generic targets; a generic type passed this way loses its
	 * type arguments.
	 */
	public static <T> T mapJsonResult(final Class<T> returnType, InputStream is) throws Exception {
		return MYTApplication.getJsonMapper().readValue(is, returnType);
	}

	public static <T> T mapJsonResult(final Class<T> returnType, String jsonString) throws Exception {
		return MYTApplication.getJsonMapper().readValue(jsonString, returnType);
	}
}
