/*
 * Plain subject section record; its public fields carry no behavior or checks.
 */
package com.renrania.entity;

public class SubjectPart {	
	public Long id;
	public Long subjectId;
	public String title;
	public String type;
	public Long sort;
	public Long newsIdList;
}
