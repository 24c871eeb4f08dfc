/*
 * Serializable holder for an app's display name, class name, icon and package name, filled either
 * through the four-argument constructor or field by field after the empty one.
 */
package com.renrania.enums;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class Appinfo implements Serializable{
	public String appName;
	public String className;
	public Drawable appIcon;
	public String packageName;
	public Appinfo(String appName, String className, Drawable appIcon,
			String packageName) {
		super();
		this.appName = appName;
		this.className = className;
		this.appIcon = appIcon;
		this.packageName = packageName;
	}
	public Appinfo() {
		super();
	}
	
	
}
