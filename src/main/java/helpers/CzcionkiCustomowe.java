/*
 * Loads typefaces from the app's assets/fonts folder, choosing the file by matching an enum
 * constant's ordinal to the same position in a name list. initFonts caches one typeface in a
 * static field the first time it loads. getTypeface creates a new Typeface on every call.
 */
package helpers;

import android.graphics.Typeface;

import application.App;

import java.util.ArrayList;
import java.util.Arrays;

public class CzcionkiCustomowe {


	/**
	 * Order must match arrayNazwyCzcionek entry for entry, because getTypeface indexes the list by
	 * ordinal; e.g. AGENCYB is ordinal 21, the last of the 22 names.
	 */
	public static enum fonte { CONSOLA, DOT_MATRIX, DROIDSANS_BOLD,
		HELVETICANEUELTPRO_BD, ROBOTO_BLACK, ROBOTO_BLACKITALIC,
		ROBOTO_BOLD, ROBOTO_BOLDCONDENSED, ROBOTO_BOLDCONDENSEDITALIC,
		ROBOTO_BOLDITALIC, ROBOTO_CONDENSED, ROBOTO_CONDENSEDITALIC,
		ROBOTO_ITALIC, ROBOTO_LIGHT, ROBOTO_LIGHTITALIC, ROBOTO_MEDIUM,
		ROBOTO_MEDIUMITALIC, ROBOTO_REGULAR, ROBOTO_THIN, ROBOTO_THINITALIC,
		DROIDSANS, AGENCYB }

	public static final ArrayList<String> arrayNazwyCzcionek = new ArrayList<String>(
			Arrays.asList(
					"consola.ttf",
					"Dot-Matrix.ttf",
					"DroidSans-Bold.ttf",
					"HelveticaNeueLTPro-Bd.otf",
					"Roboto-Black.ttf",
					"Roboto-BlackItalic.ttf",
					"Roboto-Bold.ttf",
					"Roboto-BoldCondensed.ttf",
					"Roboto-BoldCondensedItalic.ttf",
					"Roboto-BoldItalic.ttf",
					"Roboto-Condensed.ttf",
					"Roboto-CondensedItalic.ttf",
					"Roboto-Italic.ttf",
					"Roboto-Light.ttf",
					"Roboto-LightItalic.ttf",
					"Roboto-Medium.ttf",
					"Roboto-MediumItalic.ttf",
					"Roboto-Regular.ttf",
					"Roboto-Thin.ttf",
					"Roboto-ThinItalic.ttf",
					"DroidSans.ttf",
					"AGENCYB.TTF"
			));

	public static Typeface GRA_POINTS = null;

	public static final int INT_ROBOTO_REGULAR = 1;
	public static final int INT_ROBOTO_MEDIUM = 2;
	public static final int INT_ROBOTO_BOLD = 3;

	public static void initFonts() {

		try {

			// Loads only while the field is still null, so repeated calls reuse the cached
			// typeface. An exception is printed and leaves the field null, so a later call tries
			// again.
			if(GRA_POINTS == null) {
				GRA_POINTS = getTypeface(fonte.AGENCYB);
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

	public static Typeface getTypeface(fonte wanted_font) {
		// Needs App.getInstance() for its assets; the path is fonts/ plus the list entry, e.g.
		// fonts/AGENCYB.TTF for AGENCYB.
		return Typeface.createFromAsset(App.getInstance().getAssets(),
				"fonts/" + arrayNazwyCzcionek.get(wanted_font.ordinal()));
	}

}
