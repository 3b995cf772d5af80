/*
 * Stand-in for the Locale plug-in API's constants (not served by any registry): the extra that
 * carries the short text a Locale or Tasker host shows for a plug-in setting.
 */
package com.twofortyfouram.locale;

public final class Intent {
	public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
}
