/*
 * Chooses the app language and applies it to the process default Locale and to a context's
 * resource configuration. The choice is stored under language_key in the default shared
 * preferences, and its values come from getLangValues. "default" and "zz" resolve to the device
 * language. Unrecognised values resolve to R.string.local, or to "ru" when that resource is empty
 * or "default". getLangs returns the display labels in the same order as getLangValues.
 */
package ru.zenrenix.www;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Класс управления локализацией
 */
public class LocaleManager {
	
	private static final String DEF_LANGUAGE = "ru";
	private static final String LANGUAGE_KEY = "language_key";
	
	public static Context setLocale(Context context) {
		return updateResources(context, getLanguage(context));
	}
	
	public static void setNewLocale(Context context, String language) {
		// The language is saved before it is applied. The returned context is dropped, so only the
		// updateConfiguration on the given context's resources takes effect here.
		persistLanguage(context, language);
		updateResources(context, language);
	}
	
	public static String getLanguage(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored, this returns the system language. For example, "fr" is not listed,
		// so updateResources then resolves it through R.string.local.
		return preferences.getString(LANGUAGE_KEY, getDefLanguage(context, "default"));
	}
	
	@SuppressLint("ApplySharedPref")
	private static void persistLanguage(Context context, String language) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).commit();
	}
	
	private static Context updateResources(Context context, String language) {
		// Normalises the value, so "default" becomes the system language and unknown codes use the
		// fallback.
		language = getDefLanguage(context, language);
		Locale locale = new Locale(language);
		// Changes the default Locale for the whole process, not just this context.
		Locale.setDefault(locale);
		
		Resources res = context.getResources();
		// The settings are changed on a copy of the current configuration.
		Configuration config = new Configuration(res.getConfiguration());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// On Android N and later, callers must use the returned context to see the new locale.
			context = context.createConfigurationContext(config);
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
		return context;
	}
	
	public static Locale getLocale(Resources resources) {
		Configuration configuration = resources.getConfiguration();
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
	}
	
	/**
	 * Текущим языком является язык системы (default или zz) или же тот, что
	 * был выбран
	 *
	 * @return текущий язык
	 */
	private static String getDefLanguage(Context context, String language) {
		// Resources.getSystem reports the device configuration, not any locale already set on the
		// app.
		String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		if (getLangValues().contains(language)) {
			return "default".equals(language) || "zz".equals(language) ? systemLanguage : language;
		}
		language = context.getString(R.string.local);
		// Example: an unlisted "xx" with an empty R.string.local gives "ru".
		return language.isEmpty() || "default".equals(language) ? DEF_LANGUAGE : language;
	}
	
	public static ArrayList<CharSequence> getLangs(Context context) {
		ArrayList<CharSequence> langs = new ArrayList<>();
		langs.add(context.getString(R.string.entries_lang_default));
		langs.add(context.getString(R.string.entries_lang_en));
		langs.add(context.getString(R.string.entries_lang_ru));
		langs.add(context.getString(R.string.entries_lang_az));
		langs.add(context.getString(R.string.entries_lang_de));
		langs.add(context.getString(R.string.entries_lang_lt));
		langs.add(context.getString(R.string.entries_lang_ar));
		langs.add(context.getString(R.string.entries_lang_sr));
		langs.add(context.getString(R.string.entries_lang_uk));
		langs.add(context.getString(R.string.entries_lang_ka));
		return langs;
	}
	
	public static ArrayList<CharSequence> getLangValues() {
		ArrayList<CharSequence> values = new ArrayList<>();
		values.add("default");
		values.add("en");
		values.add("ru");
		values.add("az");
		values.add("de");
		values.add("lt");
		values.add("ar");
		values.add("sr");
		values.add("uk");
		values.add("ka");
		return values;
	}
}
