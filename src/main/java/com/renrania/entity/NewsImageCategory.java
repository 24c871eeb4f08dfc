/*
 * Image category built by formartNewsImageCategory; picUrl comes from the fileName key.
 */
package com.renrania.entity;

public class NewsImageCategory {
	public Long id;
	public Long subjectPartId;
	public String name;
	public String dateTime;
	public String picUrl;
	public Long mainImgId;
}
