/*
 * Looks up localized strings from a bundle subclass picked by the current OS locale and loaded on
 * demand. getString goes through getObject, which reloads when no bundle exists yet or when the
 * locale language or country differs from the values saved at the last load. loadBundle tries the
 * language-and-country class, then the language-only class, then the base class name, and
 * otherwise falls back to an empty bundle.
 */
package com.lanretec.resource;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Hashtable;

public class ResourceBundle  {
	
    static final String LOG_TAG  = "RC";

	private static final String RC_PREFIX = "com.lanretec.resource.RC";
	private static ResourceBundle bundle = null;
	private static String language = null;
	private static String country = null;
	
	public static String getString(String key) {	
		String ret = (String)getObject(key);		
		// An unknown key returns the key itself rather than null.
		return (ret != null) ? ret : key;		
	}
		
	private static Object getObject(final String key) {	
		if (bundle == null	|| 
		   (language != null &&
		    !language.equals(UtilsOS.getCurrentLocaleLanguage())) ||
		   (country != null &&
		    !country.equals(UtilsOS.getCurrentLocaleCountry())) ) {
			loadBundle();
		}		
		return (bundle.resources != null) ? bundle.resources.get(key) : null;
	}
	
	private static ResourceBundle tryLoad(final String name) {
		ResourceBundle rb = null;
		try {
			// The class needs a no-argument constructor that reflection can reach; a class of the
			// wrong type fails the cast and is only logged.
			rb = (ResourceBundle)Class.forName(name).newInstance();
			FactoryLogger.getLogger().write(2, LOG_TAG, "loaded " + name);		
		} catch (ClassNotFoundException e) {
			FactoryLogger.getLogger().write(2, LOG_TAG, "Not found " + name);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(e);			
		}
		return rb;
	}

	private static void loadBundle() {
		final String language = UtilsOS.getCurrentLocaleLanguage();
		final String country = UtilsOS.getCurrentLocaleCountry();
		ResourceBundle rb = null;
		if (rb == null && language != null && language.length() > 0) {
			if (rb == null && country != null && country.length() > 0) {
				// For language "de" and country "AT", this name ends in "_de_AT".
				final String name = RC_PREFIX + "_" + language + "_" + country;
				rb = tryLoad(name);
			}
			if (rb == null) {
				final String name = RC_PREFIX + "_" + language;
				rb = tryLoad(name);
			}
		}
		if (rb == null) {
			final String name = RC_PREFIX;
			rb = tryLoad(name);
		}
		if (rb == null) {
			// With this empty fallback, bundle is never null after a load.
			rb = new ResourceBundle();
		}		
		ResourceBundle.language = language;
		ResourceBundle.country = country;
		bundle = rb;
	}
	
	protected Hashtable resources = new Hashtable();
	
	protected ResourceBundle() {
	}
}
