/*
 * Shows the local blacklist in a grid and lets a long press remove one entry. The adapter's cursor
 * is reloaded after every delete, so the grid always reflects the store.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvenor.lbs.provider.WPManager;

/**
 * 黑名单: the local blacklist of the signed-in user. A long press offers removing an entry.
 */
public class ACBlackList extends Activity implements View.OnClickListener {

	private GridView mGrid;
	private AdapterBlackList mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_blacklist);
		findViewById(R.id.btnBack).setOnClickListener(this);
		mGrid = (GridView) findViewById(R.id.gvBlackList);
		mAdapter = new AdapterBlackList(this, null);
		// With no filter set this runs the adapter's own black_all query.
		mAdapter.changeCursor(mAdapter.runQueryOnBackgroundThread(null));
		mGrid.setAdapter(mAdapter);
		registerForContextMenu(mGrid);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.ac_myblacklist_title));
		menu.add(0, 0, 0, getString(R.string.ac_myblacklist_menu_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu info holds the adapter position of the long-pressed cell, which is the
		// cursor row to delete.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		WPManager.deleteBlackList(this, mAdapter.getMsgIdByIndex(pos));
		// The list is re-queried after the delete; without this the removed entry would stay
		// visible.
		mAdapter.changeCursor(mAdapter.runQueryOnBackgroundThread(null));
		return true;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Swapping in a null cursor lets the adapter release the one it holds when the screen goes
		// away.
		mAdapter.changeCursor(null);
	}
}
