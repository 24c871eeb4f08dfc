/*
 * Supplies one shared contacts accessor: getInstance loads the ContactAccessorEcalar subclass by
 * name through reflection on first use and caches it, while subclasses provide the contacts
 * cursor, lookup URI and phone-data filling. It also holds markup constants and a phone-number
 * preference check.
 */
package com.renrania.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.renrania.activity.R;

import java.util.List;

public abstract class ContactAccessor {

	/**
	 * Cached subclass instance, written once under LOCK by getInstance.
	 */
	private static ContactAccessor _self = null;
	private static final Object LOCK = new Object();
	public static final String PACKAGE = "com.renrania.contacts";
	public static final String INFO_OPEN = "<";
	public static final String INFO_CLOSE = ">";
	public static final String INFO_SEPARATOR = " : ";
	public static final String HTML_BODY_PRE = "<html><body bgcolor=\"black\" style=\"color:white\">";
	public static final String HTML_BODY_POST = "</body></html>";

	abstract public Cursor getContacts(Activity activity, String search);
	
	
	
	/** Get the contact lookup uri.
	 * */
	abstract public Uri getContactLookupUri();

	abstract public void fillPhoneData(Cursor contact, 
			List<ContactItem> list, Activity activity);

	public static ContactAccessor getInstance() {
		try {
			if (null == _self) {
				synchronized (LOCK) {
					if (null == _self) {
						// On API levels below 5 nothing is cached, so each call returns null
						// again; any reflection failure is printed and leaves _self null as well.
						if (Integer.parseInt(Build.VERSION.SDK) < 5) {
							return null;
						}
						Class<? extends ContactAccessor> cla = Class.forName(PACKAGE + ".ContactAccessorEcalar")
								.asSubclass(ContactAccessor.class);
						_self = cla.newInstance();
					}
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		return _self;
	}

	/**
	 * All numbers are shown unless the phone type preference equals the first entry value.
	 */
	public boolean isShowAllNumbers(Activity activity) {
		String pref = PreferenceManager.getDefaultSharedPreferences(activity).
		getString("phone_types", activity.getString(R.string.phone_type_default));
		String[] defVals = activity.getResources().
		getStringArray(R.array.entryvalues_phone_types);
		// Requires the entry array to have at least one element; its first value is the only one
		// that hides numbers.
		boolean isShowable = !defVals[0].equals(pref);
		return isShowable;
	}
}
