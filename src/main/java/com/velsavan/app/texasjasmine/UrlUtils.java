package com.velsavan.app.texasjasmine;

/**
 * Helpers for URLs that come inside server text (the {@code <curl>} part of a response).
 */
public class UrlUtils {

	/**
	 * Makes a URL taken from response text loadable: surrounding whitespace is dropped, HTML-escaped
	 * ampersands are restored and spaces are percent-encoded. Null stays null.
	 */
	public static String prepareUrl(String url) {
		if (url == null) {
			return null;
		}
		return url.trim().replace("&amp;", "&").replace(" ", "%20");
	}
}
