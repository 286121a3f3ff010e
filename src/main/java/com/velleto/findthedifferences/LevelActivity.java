/*
 * Shows a grid of levels and their lock state, and starts play for a tapped level. parseXML builds
 * levelList from an asset XML file, and readUnlockList then merges lock flags from LockInfoDB,
 * creating missing rows. LevelAdapter renders each entry as a GridItemView with a locked or
 * unlocked background. A tap stores the level number in prefs and starts PlayActivity for a
 * result; on return, locks are re-read and the grid refreshed. The reset button rewrites every row
 * so that only the first level is unlocked.
 */
package com.velleto.findthedifferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velleto.findthedifferences.db.LockInfoDB;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.DifferencesXMLHandler;
import com.velleto.findthedifferences.utility.Prefs;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LevelActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btnReset;
	private LevelAdapter levelAdp;
	/**
	 * Filled once by parseXML; the adapter, readUnlockList and both click handlers index it by
	 * grid position.
	 */
	private ArrayList<DifferencesInfo> levelList;
	private GridView gridViewLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level);
		btnReset = null;
		levelAdp = null;
		gridViewLevel = null;
		// Parsing must come before readUnlockList and the adapter, which all read levelList.
		parseXML(getResources().getString(R.string.imageLocation));
		readUnlockList();
		
		btnReset = findViewById(R.id.btnReset);
		btnReset.setOnClickListener(this);
		gridViewLevel = findViewById(R.id.gridViewLevel);
		gridViewLevel.setOnItemClickListener(this);

		levelAdp = new LevelAdapter(this);
		gridViewLevel.setAdapter(levelAdp);
		AdView adView = this.findViewById(R.id.adview);
		displayBanner(adView);
	}  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored: any return re-reads lock flags, since the database
		// may have changed while PlayActivity ran.
		readUnlockList();
		levelAdp.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Reset marks every level but the first locked (value 1), in the database and in memory,
		// then clears the prefs.
		if(v.equals(btnReset)){
			// An exception at any point is swallowed, so rows written before it stay written and
			// the grid is not refreshed.
			try{
				LockInfoDB lockInfoDB = new LockInfoDB(this);
				lockInfoDB.open();
				
				DifferencesInfo diffItem;

				// Index 0 is written with locked 0 and every other index with 1; the first
				// argument is nLevel - 1, so the row for level 5 gets 4.
				for(int i = 0; i < levelList.size(); i++){
					diffItem = levelList.get(i);
					Cursor cur = lockInfoDB.getLockInfoByLevel(diffItem.nLevel);
					
					// A null cursor and an empty cursor both lead to a new row; only a non-empty
					// cursor updates the existing one.
					if(cur == null){
						lockInfoDB.createLockInfo(diffItem.nLevel - 1 , diffItem.nLevel, i == 0 ? 0 : 1);
						levelList.get(i).setUnlocked(i == 0);
					}else{
						if(cur.getCount() > 0){
							levelList.get(i).setUnlocked(i == 0);
							lockInfoDB.updateLockInfo(diffItem.nLevel - 1 , diffItem.nLevel, i == 0 ? 0 : 1);
							cur.close();
						}
						else{
							lockInfoDB.createLockInfo(diffItem.nLevel - 1 , diffItem.nLevel, i == 0 ? 0 : 1);
							levelList.get(i).setUnlocked(i == 0);
							cur.close();
						}
					}
				}
				lockInfoDB.close();
				Prefs.clearPref(getApplicationContext());
				levelAdp.notifyDataSetChanged();
			}catch(Exception e){

			}
		}
	}

	/**
	 * Adapter over levelList. Views are reused through convertView.
	 */
	class LevelAdapter extends BaseAdapter
	{
		private Context context;
		
		public LevelAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return levelList.size();
		}

		@Override
		public Object getItem(int position) {
			return levelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemView gridItem;
			// Every view this adapter returns is a GridItemView, so a recycled convertView can be
			// cast directly.
			if (convertView == null)  
				gridItem = new GridItemView(context);
			else
				gridItem = (GridItemView) convertView;

			DifferencesInfo item = levelList.get(position);
			// isUnlocked is inverted because setLevelStatus takes a locked flag.
			gridItem.setLevelStatus(item.nLevel, !item.isUnlocked());

			return gridItem;
		}
	}

	class GridItemView extends LinearLayout
	{
		TextView txtLevel;

		public GridItemView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With no parent given to inflate, the layout's own params are not applied, so
			// MATCH_PARENT by WRAP_CONTENT is set explicitly before adding it.
			LinearLayout inflatedLayout = (LinearLayout)inflater.inflate(R.layout.grid_item_view, null);
			inflatedLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(inflatedLayout);
			txtLevel = inflatedLayout.findViewById(R.id.txtLevel);

		}

		public void setLevelStatus(int nLevel, boolean isLocked)
		{
			txtLevel.setText(String.valueOf(nLevel));
			// Only the background marks the lock state; the text is always the level number.
			txtLevel.setBackgroundResource(isLocked ? R.drawable.level_lock : R.drawable.level_unlock);
		}
	}

	/**
	 * Any failure is swallowed, leaving levelList unset.
	 */
	private void parseXML(String xmlFile) {
		try {
			// The asset path comes from a string resource, and levelList becomes whatever list the
			// handler built during the parse.
			InputStream file = getBaseContext().getAssets().open(xmlFile);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			DifferencesXMLHandler differenceParser = new DifferencesXMLHandler();
			xr.setContentHandler(differenceParser);
			xr.parse(new InputSource(file));
			levelList = differenceParser.getDiffList();
			file.close();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return;
	}

	/**
	 * Syncs unlock flags from the database and creates rows for unknown levels: the first
	 * unlocked, the others locked.
	 */
	private void readUnlockList(){
		try{
			LockInfoDB lockInfoDB = new LockInfoDB(this);
			lockInfoDB.open();
			
			Cursor cur;
			DifferencesInfo diffItem;

			for(int i = 0; i < levelList.size(); i++){
				diffItem = levelList.get(i);
				cur = lockInfoDB.getLockInfoByLevel(diffItem.nLevel);
				
				
				
				// Rows for missing levels follow the reset rule: locked 0 at index 0 and 1
				// elsewhere.
				if(cur == null){
					lockInfoDB.createLockInfo(diffItem.nLevel - 1 , diffItem.nLevel, i == 0 ? 0 : 1);
					levelList.get(i).setUnlocked(i == 0);
				}else{
					if(cur.getCount() > 0){
						// Only a stored locked value of 1 counts as locked; 0 or any other value
						// counts as unlocked.
						levelList.get(i).setUnlocked(cur.getInt(cur.getColumnIndex("locked")) != 1);
						cur.close();
					}
					else{
						lockInfoDB.createLockInfo(diffItem.nLevel - 1 , diffItem.nLevel, i == 0 ? 0 : 1);
						levelList.get(i).setUnlocked(i == 0);
						cur.close();
					}
				}
			}
			lockInfoDB.close();
		}catch(Exception e){

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The stored stage is the level's own number, not its grid position; for example, position
		// 0 holding level 1 stores 1.
		Prefs.setStagePref(getApplicationContext(), levelList.get(position).nLevel);
		Intent playActivity = new Intent(this, PlayActivity.class);
		startActivityForResult(playActivity, 0);
	}
	
	/**
	 * Same banner logic as in HomeActivity: the view is made visible only after an ad loads.
	 */
	public void displayBanner(final AdView adview)
	{
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		adview.loadAd(adRequest);
		adview.setAdListener(new AdListener() {
		@Override
        public void onAdLoaded() {
			adview.setVisibility(View.VISIBLE);
            super.onAdLoaded();
		}
		});
	}
}
