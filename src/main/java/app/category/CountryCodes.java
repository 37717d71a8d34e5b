/*
 * Maps a three-letter language code to the country codes listed for that language. The lists are
 * built once when the class loads and are reached only through the single instance.
 */
package app.category;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class CountryCodes {

	public static final CountryCodes instance = new CountryCodes();
	private static final ArrayList<String> germanCountries;
	private static final ArrayList<String> englishCountries;
	private static final ArrayList<String> frenchCountries;
	private static final ArrayList<String> spanishCountries;
	private static final ArrayList<String> italianCountries;
	private static final ArrayList<String> russianCountries;

	private CountryCodes() {
	}

	static {
		// A code may sit in several lists, such as CA under English and French, and every list
		// ends with the same OO entry.
		ArrayList<String> arrayList = CollectionsKt.arrayListOf(new String[]{"DE", "AT", "CH", "BE", "LI", "LU", "IT", "OO"});
        germanCountries = arrayList;
		ArrayList<String> arrayList2 = CollectionsKt.arrayListOf(new String[]{"GB", "US", "AU", "CA", "ZA", "IE", "NZ", "NL", "IN", "OO"});
        englishCountries = arrayList2;
		ArrayList<String> arrayList3 = CollectionsKt.arrayListOf(new String[]{"FR", "CA", "BE", "CH", "OO"});
        frenchCountries = arrayList3;
		ArrayList<String> arrayList4 = CollectionsKt.arrayListOf(new String[]{"ES", "MX", "AR", "US", "OO"});
        spanishCountries = arrayList4;
		ArrayList<String> arrayList5 = CollectionsKt.arrayListOf(new String[]{"IT", "OO"});
        italianCountries = arrayList5;
		ArrayList<String> arrayList6 = CollectionsKt.arrayListOf(new String[]{"RU", "OO"});
        russianCountries = arrayList6;
	}

	/**
	 * Returns a new array on each call, so changes the caller makes do not reach the stored lists.
	 * A null lang throws NullPointerException from the string switch.
	 */
	public final String[] countriesFor(String lang) {
		switch (lang) {
			case "eng":
				return (String[]) englishCountries.toArray(new String[0]);
			case "fra":
				return (String[]) frenchCountries.toArray(new String[0]);
			case "ger":
				return (String[]) germanCountries.toArray(new String[0]);
			case "ita":
				return (String[]) italianCountries.toArray(new String[0]);
			case "rus":
				return (String[]) russianCountries.toArray(new String[0]);
			case "spa":
				return (String[]) spanishCountries.toArray(new String[0]);
			// Any unlisted code falls back to the English list.
			default:
				return (String[]) englishCountries.toArray(new String[0]);
		}
	}
}
