/*
 * Value object for one contact phone entry, compared by contact id, photo id, name and number.
 */
package com.renrania.contacts;

public class ContactItem {
    
    public ContactItem(){};
    public ContactItem(final String name, final String phoneNum, final long photoId, final long contactId, final String sortKey) {
	    this.name = name; this.phoneNum = phoneNum; this.photoId = photoId; this.contactId = contactId; this.sortKey = sortKey;
    };
    
	public String name, phoneNum;
    public long contactId, photoId;
    public String sortKey;
    
    /**
     * sortKey is left out of equality; name and phoneNum must be non-null on both sides.
     */
    public boolean equals(Object o) {
    	boolean isEquals = false;
    	if (o instanceof ContactItem) {
    		ContactItem ci = (ContactItem)o;
    		isEquals = ci.contactId == contactId && ci.phoneNum.equals(phoneNum) && 
    			ci.photoId == photoId && ci.name.equals(name);
    	}
    	return isEquals;
    }
    
    /**
     * Uses only name and phoneNum, both of them equality fields, so equal items always hash alike.
     */
    public int hashCode() {
    	return name.hashCode() + phoneNum.hashCode();
    }

}
