package com.obvovia.rss.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Drawer list of saved websites, sorted by name. Clicking one opens its URL in an external browser
 * or in WebViewActivity, depending on preferences.
 */
public class DrawerWebsitesFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final int URL_LOADER = 2;

  private SimpleCursorAdapter mAdapter;

  public DrawerWebsitesFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.drawer_websites_fragment, null);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    // Start without an adapter; it is set once created below.
    setListAdapter(null);

    //Add a header view at the top of the list
    View header = getActivity().getLayoutInflater().inflate(R.layout.drawer_header_right, getListView(), false);
    // The header is not selectable and sits at list position 0, so item positions are offset by
    // one from cursor rows.
    getListView().addHeaderView(header, null, false);

    //Add longclick listener
    setLongclickListener();

    // Create an empty adapter we will use to display the loaded data.
    String[] projection = {"name"};
    int[] to = {R.id.website_title};
    mAdapter =
        new SimpleCursorAdapter(getActivity(), R.layout.drawer_websites_fragment_item, null, projection, to, 0);

    // The adapter is set straight on the ListView, so clicks still reach onListItemClick.
    getListView().setAdapter(mAdapter);

    // Prepare the loader. Either re-connect with an existing one, or start a new one.
    getLoaderManager().initLoader(URL_LOADER, null, this);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {

    super.onListItemClick(l, v, position, id);
    // getItemAtPosition accounts for the header, so it returns the cursor moved to the clicked
    // row.
    Cursor cursor = (Cursor) l.getItemAtPosition(position);
    String url = cursor.getString(cursor.getColumnIndex("url"));
    String name = cursor.getString(cursor.getColumnIndex("name"));
    //If external browser is set, launch in external browser
    if(PreferenceHandler.isExternalBrowserSet(null, getActivity())){
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setData(Uri.parse(url));
      intent.putExtra("url", url);
      try{
        // With no app to handle the URL, the exception is caught and a toast is shown instead.
        startActivity(intent);
      }catch (Exception e){
        Toast.makeText(getActivity(), R.string.error_external_browser, Toast.LENGTH_LONG).show();
      }

    }
    else{
      //Launch in WebViewActivity
      Intent intent = new Intent(getActivity(), WebViewActivity.class);
      intent.putExtra("url", url);
      intent.putExtra("name", name);
      startActivity(intent);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only the websites loader is handled here.
    if (id == URL_LOADER) {
      // Sorted by name.
      return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_WEBSITE, null, null, null, "name");
    } else {
      return null;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader,
      Cursor data) {
    // Swap the new cursor in. (The framework will take care of closing the
    // old cursor once we return.)
    mAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // This is called when the last Cursor provided to onLoadFinished()
    // above is about to be closed. We need to make sure we are no longer using it.
    mAdapter.swapCursor(null);
  }

  static DrawerWebsitesFragment newInstance() {
    return new DrawerWebsitesFragment();
  }

  /**
   * Set long-click listener for websites list
   */
  private void setLongclickListener(){

    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet_website_drawer, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(contentView);
        final TextView deleteWebsite = contentView.findViewById(R.id.delete_website);
        final TextView editWebsite = contentView.findViewById(R.id.edit_website);

        if(ThemeUtils.isDarkTheme()){
          deleteWebsite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode,0, 0, 0);
          editWebsite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit_dark_mode,0, 0, 0);
        }

        deleteWebsite.setOnClickListener(v -> {
          deleteDialog(id);
          dialog.dismiss();
        });
        editWebsite.setOnClickListener(v -> {
          Intent intent = new Intent(getActivity(), EditWebsiteActivity.class);
          intent.putExtra("_id", id);
          startActivity(intent);
          dialog.dismiss();
        });
        dialog.show();
        return true;
      }
    });
  }

  /**
   * Dialog for deleting website
   */
  private void deleteDialog(final long id) {
    AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();
    diaBox.setMessage(getString(R.string.delete_website) +"?");

    diaBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_WEBSITE, String.valueOf(id));
        // Runs on the main thread. When the id matches no row, the delete simply removes nothing.
        getActivity().getContentResolver().delete(uri, null, null);

      }
    });
    diaBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    diaBox.show();
  }
}
