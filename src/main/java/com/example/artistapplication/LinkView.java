/*
 * Holds three strings, a title, a view count and a link, set only by the constructor and read back
 * through getters.
 */
package com.example.artistapplication;

public class LinkView
{
	private String title;
	private String views;
	private String link;
	
	public LinkView(String title, String views, String link)
	{
		this.title = title;
		this.views = views;
		this.link = link;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getViews()
	{
		return views;
	}
	
	public String getLink()
	{
		return link;
	}
}
