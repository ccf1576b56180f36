/*
 * Shows the videos of one of two fixed playlists as a list that is fetched page by page from a
 * JSON feed, with a banner ad below it. Picking a playlist in the spinner resets the shared lists
 * and starts MyAsyncTask on the first page, and the load button asks for the next page by moving
 * startIndeks. MyAsyncTask turns each feed entry into a LinkView and a thumbnail URL, then passes
 * the URLs to DownloadImageTask, which appends the decoded bitmaps and sets a new LinkViewAdapter.
 * listLinkView and bitmaps must stay index-aligned, and taskRound lets a task from a superseded
 * selection drop its result.
 */
package com.example.artistapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vrmln.slankfansapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlists extends Fragment
{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	ListView list;
	MyAsyncTask asyncTask;
	LinkViewAdapter listAdapter;
	/**
	 * Rows of every page loaded so far for the current playlist; bitmaps holds the thumbnail for
	 * the row at the same index.
	 */
	ArrayList<LinkView> listLinkView = new ArrayList<LinkView>();
	/**
	 * Thumbnail URLs of the page being processed only, cleared before each page is parsed.
	 */
	ArrayList<String> urls = new ArrayList<String>();
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Author name from the most recently parsed feed, shown on every row.
	 */
	String theAuthor = null;
	private String mParam1;
	private String mParam2;
	ProgressBar loader;
	Button loadBtn;
	private AdView mAdView;
	private OnFragmentInteractionListener mListener;
	List<String> dropdownCode = new ArrayList<String>();
    List<String> dropdownName = new ArrayList<String>();
    String playlistCode;
    /**
     * Page size sent as max-results and the step by which the load button advances startIndeks.
     */
    int maxResults = 30;
    /**
     * start-index of the page last asked for: 1 after a selection, then 31, 61 and so on with each
     * load-button click.
     */
    int startIndeks;
    // Each selection, and leaving the screen, starts a new round; a task of an earlier round drops its result.
    int taskRound;
	
	/**
	 * Stores both strings in the arguments bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static Playlists newInstance(String param1, String param2)
	{
		Playlists fragment = new Playlists();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}
	
	public Playlists()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View V = inflater.inflate(R.layout.fragment_playlists, container, false);
	    
		loadBtn = (Button)V.findViewById(R.id.loadButton);
		
		// Input data
        dropdownName.clear();
        dropdownCode.clear();
        dropdownName.add("Music Videos");
        dropdownCode.add("PLB1997219CE35DC76");
        dropdownName.add("Live Concert");
        dropdownCode.add("PLvpwP277vBu1P1cUysZlBifvw0qmMABY_");
        
        // Spinner element
        Spinner spinner = (Spinner) V.findViewById(R.id.spinner);
        SpinnerAdapter mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, dropdownName);     
        
        spinner.setAdapter(mSpinnerAdapter); 
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	@Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        		// The first page's URL carries no start-index; setting 1 here makes the first
        		// load-button click ask for start-index=31.
        		startIndeks=1;
        		// Bumping the round before the new task is built makes any task still running for
        		// the previous playlist drop its result.
        		taskRound++;
        		String stringUrl = "http://gdata.youtube.com/feeds/api/playlists/"+dropdownCode.get(position)+"?max-results="+maxResults+"&alt=json";
        		playlistCode=dropdownCode.get(position);
        		
        		System.out.println("URL:"+stringUrl);
				ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if(networkInfo != null && networkInfo.isConnected())
				{
					asyncTask = new MyAsyncTask();
		        	asyncTask.execute(stringUrl);
				}
				else
				{
					System.out.println("No network connection available.");
				}
				
				// These clears run before the new task's onPostExecute, which the main thread only
				// reaches after this handler returns, so the new rows never mix with the old
				// playlist's rows.
				listLinkView.clear();
				urls.clear();
				bitmaps.clear();
				
				list = (ListView)V.findViewById(R.id.listView);
				// The position indexes listLinkView, the same list the adapter shows, so the
				// tapped row's link is opened in a viewing activity.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						String s = listLinkView.get(position).getLink();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
					}
				});
				
				loader = (ProgressBar)V.findViewById(R.id.mainProgressBar);
				// The progress bar is shown only when a request was actually started.
				loader.setVisibility(networkInfo != null && networkInfo.isConnected() ? View.VISIBLE : View.GONE);
				
				loadBtn = (Button)V.findViewById(R.id.loadButton);
				// Re-enabled because a playlist whose feed ran out of entries leaves the button
				// disabled.
				if(!loadBtn.isEnabled()) loadBtn.setEnabled(true);
				
				loadBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startIndeks+=maxResults;
						
						loader = (ProgressBar)V.findViewById(R.id.mainProgressBar);
						loader.setVisibility(View.VISIBLE);
		        		
						String stringUrl = "http://gdata.youtube.com/feeds/api/playlists/"+playlistCode+"?max-results="+maxResults+"&start-index="+startIndeks+"&alt=json";
						System.out.println("URL:"+stringUrl);
						ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
						if(networkInfo != null && networkInfo.isConnected())
						{
							MyAsyncTask a = new MyAsyncTask();
							a.execute(stringUrl);
						}
						else
						{
							System.out.println("No network connection available.");
							// No request was sent, so the step is undone and the next click asks
							// for the same page again.
							startIndeks-=maxResults;
							loader.setVisibility(View.GONE);
						}
					}
				});
        	}
        	
        	@Override
            public void onNothingSelected(AdapterView<?> parentView) 
        	{
        	}    
        });
		
		// Create the banner ad, add it to the layout and load a request.
		mAdView = new AdView(getActivity());
			mAdView.setAdUnitId(getResources().getString(R.string.bottomAd));
			mAdView.setAdSize(AdSize.BANNER);
	
		// The banner is added in code to the layout's LinearLayout rather than declared in the
		// layout file.
		LinearLayout layout = (LinearLayout)V.findViewById(R.id.linearLayout);
		layout.addView(mAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		return V;
	}
	
	public void onButtonPressed(Uri uri)
	{
		if(mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// If the activity does not implement the listener, mListener stays null and
		// onButtonPressed does nothing.
		try
		{
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException e)
		{
			
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
		// Invalidates every pending task so none touches the views after the fragment leaves its
		// activity.
		taskRound++;
	}
	
	@Override
	public void onPause ()
	{
		super.onPause();
		if(asyncTask != null)
		{
			// Only the selection's task is cancelled. With false its background work still runs,
			// but AsyncTask then calls onCancelled instead of onPostExecute, so no rows are added.
			asyncTask.cancel(false);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(Uri uri);
	}
	
	public class LinkViewAdapter extends ArrayAdapter<LinkView>
	{
		public LinkViewAdapter()
		{
			// Backed by listLinkView itself, so the adapter's row count follows that shared list.
			super(getActivity(), R.layout.activity_list_item, listLinkView);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.activity_list_item, parent, false);
			}
			
			System.out.println(position);
			LinkView lView = listLinkView.get(position);
			
			// Title list
			TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
			titleTextView.setText(lView.getTitle());
			
			// Author list
			TextView authorTextView = (TextView)view.findViewById(R.id.authorTextView);
			authorTextView.setText(theAuthor);
			
			// Views list
			TextView viewsTextView = (TextView)view.findViewById(R.id.viewsTextView);
			viewsTextView.setText(lView.getViews());
			
			// Image list
			ImageView imageView = (ImageView)view.findViewById(R.id.listImageView);
			// A thumbnail that failed to download is a null here, which leaves the image view
			// empty.
			imageView.setImageBitmap(bitmaps.get(position));
			
			return view;
		}
	}
	
	public class MyAsyncTask extends AsyncTask<String, String, String>
	{
		JSONArray entry = null;
		JSONObject feed = null;
		/**
		 * Captured when the task is constructed, so onPostExecute can tell whether a newer
		 * selection or a detach happened since.
		 */
		int round = taskRound;
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet method = new HttpGet(new URI(params[0]));
				HttpResponse response = client.execute(method);
				HttpEntity entity = response.getEntity();
				
				InputStream jsonStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream));
				StringBuilder builder = new StringBuilder();
				String line = null;
				
				while((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
				reader.close();
				
				String jsonData = builder.toString();
				JSONObject jsonObject = new JSONObject(jsonData);
				feed = jsonObject.getJSONObject("feed");
				
				// A feed without an "entry" key means the start-index is past the end of the
				// playlist.
				if(feed.has("entry"))
				{
					entry = feed.getJSONArray("entry");
				}
				
				// Read after entry is set, so a feed missing its author still yields rows, while
				// theAuthor keeps its previous value.
				JSONArray author = feed.getJSONArray("author"); // ambil array author
				JSONObject objAuthor = author.getJSONObject(0); // ambil object author
				JSONObject thisAuthor = objAuthor.getJSONObject("name"); // ambil name author
				theAuthor = thisAuthor.getString("$t"); // ambil nama author
			}
			catch(ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			} catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			// The outcome reaches onPostExecute through the entry and feed fields, not through
			// this return value.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
	    {
			if(round != taskRound) return;
			// entry stays null when the request or parse fails or when the feed has no "entry"
			// key. The else branch treats only the latter as the end of the playlist.
			if(entry != null)
			{
		    	String title;
				String image;
				String link;
				String viewCount;
				LinkView lView;
				// urls is per page while listLinkView accumulates. With a second page of 30 rows,
				// rows 30 to 59 are added here and their bitmaps are appended later at indexes 30
				// to 59.
				urls.clear();
				for(int i=0; i<entry.length(); i++)
				{
					try
					{
						JSONObject oEntry = entry.getJSONObject(i);
						
						// Judul video
						JSONObject targetTitle = oEntry.getJSONObject("title");
						
						// Mendapatkan gambar video
						JSONObject targetImage = oEntry.getJSONObject("media$group");
						JSONArray targetImageViewArr = targetImage.getJSONArray("media$thumbnail");
						// Uses the second thumbnail. An entry with fewer than two throws
						// JSONException, is caught below and adds no row, which keeps rows and
						// URLs aligned.
						JSONObject targetImageViewObj = targetImageViewArr.getJSONObject(1);
						
						// Mendapatkan jumlah views
						JSONObject targetCount = oEntry.getJSONObject("yt$statistics");
						
						// Mendapatkan link video
						JSONArray targetLink = oEntry.getJSONArray("link");
						JSONObject targetLinkObj = targetLink.getJSONObject(0);
						
						// Source gambar video
						image = targetImageViewObj.getString("url");
						
						// Mendapatkan judul video
						title = targetTitle.getString("$t");
						
						link = targetLinkObj.getString("href");
						
						// Mendapatkan jumlah views
						viewCount = targetCount.getString("viewCount");
						
						lView = new LinkView(title,viewCount,link);
						// The URL is added with its row, once every read has passed, so urls keeps
						// the order of the rows.
						urls.add(image);
						listLinkView.add(lView);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				DownloadImageTask downloadImage = new DownloadImageTask();
				// A copy is passed so the background thread does not read urls while the next page
				// clears it on the main thread.
				downloadImage.execute(new ArrayList<String>(urls));
				
	    	}
	    	else
	    	{
	    		// A failed request leaves feed null: the button stays on to fetch the same page again.
	    		if(feed != null) loadBtn.setEnabled(false);
	    		else startIndeks-=maxResults;
	    		// The progress bar is hidden here only when no image download follows; otherwise
	    		// DownloadImageTask hides it.
	    		loader.setVisibility(View.GONE);
	    	}
	    }
	}
	
	private class DownloadImageTask extends AsyncTask<ArrayList<String>, Void, ArrayList<Bitmap>>
	{
		/**
		 * Captured at construction, like MyAsyncTask's round, and checked before any result is
		 * applied.
		 */
		int round = taskRound;
		
	    public DownloadImageTask()
	    {
	    	
	    }

	    @Override
	    protected ArrayList<Bitmap> doInBackground(ArrayList<String>... params)
	    {
	    	ArrayList<String> thumbnailUrls = params[0];
	    	ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	        for(int i=0;i<thumbnailUrls.size();i++)
	        {
	        	try
	        	{
	        		InputStream in = new URL(thumbnailUrls.get(i)).openStream();
		        	// decodeStream returns null for data it cannot decode, and that null still
		        	// takes this row's slot.
		        	thumbnails.add(BitmapFactory.decodeStream(in));
		        	in.close();
	        	}
	        	catch (Exception e)
	        	{
	        		Log.e("Error", String.valueOf(e.getMessage()));
	        		e.printStackTrace();
	        		// A download that fails keeps its place with a null too, so the later
	        		// thumbnails stay beside their own rows.
	        		thumbnails.add(null);
	        	}
	        }
	        return thumbnails;
	    }

	    @Override
	    protected void onPostExecute(ArrayList<Bitmap> result)
	    {
	    	// A stale result is dropped before it is appended, so bitmaps only grows alongside the
	    	// current playlist's rows.
	    	if(round != taskRound) return;
	    	for(int i=0;i<result.size();i++)
	    	{
	    		bitmaps.add(result.get(i));
	    	}
	    	
	    	// The progress bar stays visible through both the feed fetch and the thumbnail
	    	// downloads, and is hidden only here.
	    	loader.setVisibility(View.GONE);
	    	// A new adapter over the same listLinkView is set after each page, so the list shows
	    	// every page loaded so far with its bitmaps in place.
	    	listAdapter = new LinkViewAdapter();
			list.setAdapter(listAdapter);
	    }
	}
}
