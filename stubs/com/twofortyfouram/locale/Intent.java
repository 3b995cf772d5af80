/*
 * Stand-in for the Locale plug-in API's constants (not served by any registry): the extras that
 * carry the plug-in's own Bundle, which a Locale or Tasker host keeps and hands back on edit and
 * fire, and the short text the host shows for a plug-in setting.
 */
package com.twofortyfouram.locale;

public final class Intent {
	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
}
