/*
 * News record filled from server JSON by formatNews and formartIndexs; its Long fields are boxed,
 * so unparsed ones stay null.
 */
package com.renrania.entity;

public class News {
	public Long id;
	public String title;
	public String summary;
	public String coverImg;
	public String author;
	public String content;
	public String dataTime;
	public Long imageCategoryId;

	public String keyword;
	public Long up;
	public Long down;
	public Long status;
	public Long type;
	public Long adminId;
	public Long videoId; 
	public Long subjectId;
	public Long heatrate;
	public Long cid;
	public Long commentCount;
	public Long count;
	/**
	 * Both parsers set this to the same value as id.
	 */
	public Long nid;
	
}
