package ru.zenrenix.www.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request in the order they were added; toString gives them as a query string
 * (name=value&..., UTF-8 URL-encoded), the form in which HTTPSender posts them and LifePay gets them.
 */
public class QueryParams {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Values are stored as text; a null value becomes "null". Adding a name again replaces its
	 * value but keeps its first position, as LinkedHashMap keeps insertion order on re-insert.
	 */
	public QueryParams add(String name, Object value) {
		params.put(name, String.valueOf(value));
		return this;
	}

	/**
	 * This is the live map, so changes to it show in toString.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				// Both name and value are encoded. URLEncoder turns a space into '+'.
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
