/*
 * Shows stored news posts as a list, read from the news post content provider through a
 * CursorLoader and bound by a SimpleCursorAdapter with a custom view binder for avatar, author,
 * date and title. On a fresh creation it starts the RSS feed service to refresh the stored posts,
 * and each resume sends a screen view to the application's analytics tracker. The host must be
 * MainActivity implementing OnNewsArticleSelectedListener: on attach the fragment reports its
 * section number for the title, and list clicks pass the post's row id back. It also adds a menu
 * whose items the activity handles.
 */
package com.cyvinix.starbound.guide;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvinix.starbound.guide.analytics.AnalyticsApplication;
import com.cyvinix.starbound.guide.contentproviders.NewsPostContentProvider;

public class NewsFeedFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument key for the section number that onAttach passes to MainActivity.onSectionAttached.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * The host activity as listener, set in onAttach and cleared in onDetach, so clicks after
	 * detaching are dropped.
	 */
	private OnNewsArticleSelectedListener mListener;

	// Adapter for ListView
	private SimpleCursorAdapter adapter;

	private Tracker mTracker;

	/**
	 * Use this factory instead of the constructor, so the section number survives fragment
	 * recreation in the arguments bundle.
	 */
	public static NewsFeedFragment newInstance(int sectionNumber)
	{
		NewsFeedFragment fragment = new NewsFeedFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.news_feed_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called and the news menu added.
		setHasOptionsMenu(true);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(getString(R.string.title_news_feed));
		}

		// Only a fresh creation refreshes the feed; a restore after a configuration change skips
		// it, so rotating neither restarts the service nor shows the toast.
		if (savedInstanceState == null)
		{
			// Setting up Intent to Refresh the data from the RSS Stream
			Intent mServiceIntent = new Intent(getActivity(), RSSFeedService.class);
			mServiceIntent.putExtra("FeedURL", "http://playstarbound.com/feed/");
			// Marks this run as coming from app start, unlike the isFromAlarm extra set by the
			// scheduled alarm in MainActivity.
			mServiceIntent.putExtra("isFromAppStart", true);
			getActivity().startService(mServiceIntent);
			Toast.makeText(getActivity(), "Refreshing Feed", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Assumes the application class is AnalyticsApplication; the tracker set here is used in
		// onResume, which runs after onActivityCreated.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mTracker.setScreenName("News Feed");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// Get RootView
		View rootView = inflater.inflate(R.layout.news_feed_view, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Filling Data to ListView
		fillData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			// Casting here fails early with a clearer message if the host lacks the interface; the
			// host is then also cast to MainActivity, with no check, to report the section number.
			mListener = (OnNewsArticleSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnNewsArticleSelectedListener");
		}
		((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// List ids come from the cursor's _id column, so the id passed on is the post's row id in
		// the provider.
		if (mListener != null)
		{
			mListener.onNewsArticleSelected(id);
		}
	}

	// Filling Data to ListView
	private void fillData()
	{
		// Fields from the database (projection)
		String[] from = new String[]
		{ "title", "date", "author", "author", "description", "unread"};

		// Content Provider Loader Manager
		getLoaderManager().initLoader(0, null, this);

		// The from and to arrays pair by position and must have equal length. The author column
		// feeds both the avatar and the author text, and unread is mapped to title_text, so the
		// title view is bound twice. The binder ignores the column index and redraws title and
		// background from the row each time. The cursor starts null and arrives through
		// onLoadFinished.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.news_row, null, from,
			new int[]
			{ R.id.title_text, R.id.date_posted, R.id.author_av, R.id.author_text, R.id.description_text,
					R.id.title_text }, 0);

		adapter.setViewBinder(new NewsPostViewBinder() );

		// Set Adapter
		setListAdapter(adapter);
	}

	// creates a new loader after the initLoader () call
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The cursor adapter requires _id, which also supplies the row id for clicks; the other
		// columns must cover every name the binder reads.
		String[] projection =
		{ "_id", "title", "date",
				"author", "description", "unread"};
		// No selection or sort order, so all posts come back in the provider's default order.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				NewsPostContentProvider.CONTENT_URI, projection, null, null, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The cursor is swapped rather than changed, so the loader, which owns it, stays
		// responsible for closing the old one.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// data is not available anymore, delete reference
		adapter.swapCursor(null);
	}

	/**
	 * Binds the avatar, author, date and title views itself and returns false for any other view,
	 * such as the description, so SimpleCursorAdapter applies its default text binding.
	 */
	private class NewsPostViewBinder implements SimpleCursorAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled = true;

			// Binds the ImageView to the author of the news post
			if (view.getId() == R.id.author_av) {
				// The avatar is chosen by a case-insensitive match of the author against a fixed
				// list, and two author names share one image.
				String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));

				ImageView av = (ImageView) view;
				// Matching is case-insensitive. An author with no match gets no avatar, so a
				// recycled row does not keep the previous post's one.
				if (author.equalsIgnoreCase("alder"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.tiy));
				} else if (author.equalsIgnoreCase("birch"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.kyrenav2));
				} else if (author.equalsIgnoreCase("cedar") || author.equalsIgnoreCase("grandcedar"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.omni));
				} else if (author.equalsIgnoreCase("maplefox"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.mollygos2));
				} else if (author.equalsIgnoreCase("PineW"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.georgev));
				} else if (author.equalsIgnoreCase("elmcloud"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.fetalderp2));
				} else if (author.equalsIgnoreCase("Yew"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.dcj00));
				} else if (author.equalsIgnoreCase("Larchon"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.armagon));
				} else if (author.equalsIgnoreCase("hazelb"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.bartwe));
				} else if (author.equalsIgnoreCase("Rowanis"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.legris));
				} else if (author.equalsIgnoreCase("Willowa"))
				{
					av.setImageDrawable(getResources().getDrawable(R.drawable.ordona));
				} else
				{
					av.setImageDrawable(null);
				}
			// Sets the author text in the ListView
			} else if (view.getId() == R.id.author_text) {
				String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));

				// One alias is shown under a shorter name, matching the avatar branch that treats
				// both as the same author.
				if (author.equalsIgnoreCase("GrandCedar"))
				{
					author = "Cedar";
				}
				TextView textView = (TextView) view;
				textView.setText(author);
			// Sets the time date text in the ListView
			} else if (view.getId() == R.id.date_posted) {
				String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
				// replaceAll takes a regex, so the plus is escaped; a value ending in 12:00:00
				// +0000 shows as 12:00:00, and other offsets are left in.
				date = date.replaceAll(" \\+0000", "");

				TextView textView = (TextView) view;
				textView.setText(date);
			// Sets the main title of the news posts
			} else if (view.getId() == R.id.title_text) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

				// Colors the whole row two levels above the title, which the row layout must make
				// a LinearLayout.
				LinearLayout v = (LinearLayout) view.getParent().getParent();
				// Any unread value of 1 or more counts as unread and gets the unread border; 0
				// gets the read border.
				if (cursor.getInt(cursor.getColumnIndexOrThrow("unread")) >= 1)
				{
					v.setBackgroundColor(Color.parseColor("#444444"));

					// setBackground exists from API 16 (Jelly Bean); older devices use the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						v.setBackground(getResources().getDrawable(R.drawable.list_item_border_unread));
					} else
					{
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_border_unread));
					}
				} else
				{
					v.setBackgroundColor(Color.parseColor("#333333"));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						v.setBackground(getResources().getDrawable(R.drawable.list_item_border_read));
					} else
					{
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_border_read));
					}
				}
			} else {
				handled = false;
			}

			return handled;
		}
	}

	/**
	 * The host activity implements this to open the selected post by its provider row id.
	 */
	public interface OnNewsArticleSelectedListener {
		public void onNewsArticleSelected(long id);
	}

}
