/*
 * Lets the user search for feeds by keyword and pick a result or enter one by hand, both leading
 * to EditFeedActivity. A search button or the keyboard's search action starts an AsyncTask that
 * fetches matches through GoogleFeedHandler off the main thread while a cancelable progress dialog
 * is shown. When the task finishes it refills the list adapter, shows the manual-entry button only
 * when nothing was found, and reports failures in a toast. The task, the dialog and the result
 * list are fields shared between the fragment and the task.
 */
package com.obvovia.rss.reader;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovia.rss.reader.adapter.SearchFeedsEntry;
import com.obvovia.rss.reader.adapter.SearchFeedsEntryAdapter;
import com.obvovia.rss.reader.handler.GoogleFeedHandler;
import com.news.mma.R;

import java.util.ArrayList;

public class SearchFeedsFragment extends Fragment {

    private SearchFeedsEntryAdapter mAdapter;
    private ArrayList<SearchFeedsEntry> mFeedList;
    private Button mManualButton;
    private GetFeedListTask mGetFeedTaskListTask;
    private ProgressDialog mProgress;
    private EditText mSearchFeedsWordView;
    private Button mSearchButton;

    /**
     * With an entry, the editor is pre-filled with its title and URL; with null, from the manual
     * button, it opens empty.
     */
    private void addFeed(SearchFeedsEntry feedEntry) {
        Intent intent = new Intent(getActivity(), EditFeedActivity.class);
        if (feedEntry != null) {
            intent.putExtra("name", feedEntry.getTitle());
            intent.putExtra("url", feedEntry.getUrl());
        }
        startActivity(intent);
    }
    static SearchFeedsFragment newInstance() {
        return new SearchFeedsFragment();
    }

    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.search_feeds_fragment, null);
        mManualButton = rootView.findViewById(R.id.manual_feed_button);
        mManualButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                addFeed(null);
            }
        });
        mSearchButton = rootView.findViewById(R.id.search_feeds_button);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchFeeds();
            }
        });
        mSearchFeedsWordView = rootView.findViewById(R.id.search_feeds_word);
        mSearchFeedsWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the keyboard's search action triggers a search; returning false for other
                // actions leaves them to the default handling.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    searchFeeds();
                    return true;
                }
                return false;
            }
        });

        mFeedList = new ArrayList<SearchFeedsEntry>();
        // The adapter starts with an empty list; results are copied in later by updateListView.
        mAdapter = new SearchFeedsEntryAdapter(getActivity(), R.layout.search_feeds_list_item, mFeedList);
        ListView entries = rootView.findViewById(R.id.feed_list);
        entries.setAdapter(mAdapter);
        entries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's entry is taken from the adapter, which holds the same entries
                // updateListView last added.
                SearchFeedsEntry feed = mAdapter.getItem(position);
                addFeed(feed);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissed and cancelled here so neither the progress dialog nor the search's result
        // outlives the fragment.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        if (mGetFeedTaskListTask != null) {
            mGetFeedTaskListTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A new task is created on each search, since an AsyncTask can be executed only once.
     */
    protected void searchFeeds() {
        hideKeyboard(mSearchButton);
        mGetFeedTaskListTask = new GetFeedListTask();
        // The argument is ignored; the search text is captured in the task's constructor.
        mGetFeedTaskListTask.execute("");
    }

    /**
     * Replaces the adapter's contents with mFeedList, which the background task sets to the latest
     * search result.
     */
    public void updateListView() {
        mAdapter.clear();
        mAdapter.addAll(mFeedList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns "OK" or "ERROR" from the background step so onPostExecute, on the main thread, can
     * choose between updating the list and also showing an error toast.
     */
    private class GetFeedListTask extends AsyncTask<String, Integer, String> {
        String searchString;

        public GetFeedListTask(){
            // Read in the constructor, which runs on the calling main thread, because the
            // background step must not touch views.
            searchString = mSearchFeedsWordView.getText().toString();
        }


        @Override
        protected String doInBackground(String... params) {
            GoogleFeedHandler feedHandler = new GoogleFeedHandler();
            try{
                // Any exception from the fetch, including a ClassCastException if the result is
                // not an ArrayList, is turned into "ERROR", leaving mFeedList as it was.
                mFeedList = (ArrayList<SearchFeedsEntry>) feedHandler.getFeeds(searchString);
            } catch (Exception e) {
                return "ERROR";
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Showing the manual button only on an empty or null result gives the user a way
            // forward when the search found nothing.
            if (mFeedList == null || mFeedList.isEmpty()) {
                mManualButton.setVisibility(View.VISIBLE);
            } else {
                mManualButton.setVisibility(View.GONE);
            }
            if (mProgress != null) {
                mProgress.dismiss();
            }
            if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.search_feed_error, Toast.LENGTH_LONG).show();
            }
            updateListView();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created for each search and stored in the field so onPostExecute and onDestroy can
            // dismiss it.
            mProgress = new ProgressDialog(getActivity());
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts the background work and stops onPostExecute from
                    // running, so the list stays unchanged when the dialog is dismissed early.
                    mGetFeedTaskListTask.cancel(true);
                }
            });
            mProgress.setMessage(getString(R.string.finding_feeds));
            mProgress.setCancelable(true);
            mProgress.setIndeterminate(true);
            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }

}
