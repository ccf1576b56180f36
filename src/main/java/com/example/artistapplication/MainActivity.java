/*
 * Hosts one Playlists fragment in the window's content area and opens every URI the fragment hands
 * back in an ACTION_VIEW activity.
 */
package com.example.artistapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MainActivity extends FragmentActivity implements Playlists.OnFragmentInteractionListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second one.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Playlists()).commit();
		}
	}
	
	@Override
	public void onFragmentInteraction(Uri uri)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
