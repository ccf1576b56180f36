// Stand-in for the ads SDK's AdView: no ad service runs here. It takes its AdSize's room and shows
// a plain grey box for the banner; a loaded request stays pending, as no ad ever answers.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private String adUnitId;
	private AdSize adSize;
	private AdRequest request;
	
	public AdView(Context context)
	{
		super(context);
	}
	
	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}
	
	public String getAdUnitId()
	{
		return adUnitId;
	}
	
	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}
	
	public AdSize getAdSize()
	{
		return adSize;
	}
	
	public void loadAd(AdRequest request)
	{
		// Only keeps the request and greys the view; the SDK's AdView fetches an ad and reports
		// the result to its listener.
		this.request = request;
		setBackgroundColor(Color.LTGRAY);
	}
	
	public boolean isLoading()
	{
		return request != null;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
	}
}
