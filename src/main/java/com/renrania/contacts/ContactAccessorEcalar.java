/*
 * Subclass that ContactAccessor.getInstance creates by name, so it must keep a public no-argument
 * constructor; here only the implicit one exists.
 */
package com.renrania.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class ContactAccessorEcalar extends ContactAccessor {

	@Override
	public Cursor getContacts(Activity activity, String search) {
		return null;
	}

	@Override
	public void fillPhoneData(Cursor contact, List<ContactItem> list, Activity activity) {
		// Reads the current row of contact, which must be positioned on a row holding these four
		// columns.
		String name = contact.getString(contact.getColumnIndex("display_name"));
		long id = contact.getLong(contact.getColumnIndex("_id"));
		long photoId = contact.getLong(contact.getColumnIndex("photo_id"));
		String sortKey = contact.getString(contact.getColumnIndex("sort_key"));
	}

	@Override
	public Uri getContactLookupUri() {
		return null;
	}
	
}
