/*
 * Shows a dimmed, blurred-behind dialog that lists the menu entries for the collection names
 * passed in the "notifycollections" extra, and opens the one the user picks. onCreate reads the
 * extra and builds _menuList by searching the current user's menu tree for each name, through
 * createMenuFromCollList and findNodeFromColl. It finishes at once if either list is missing or
 * empty. The inner adapter draws each _menuList entry as a row with its icon and caption.
 * onItemClick starts the list or edit screen for the chosen entry, hides the notification and
 * closes the dialog, and the hide button just closes it.
 */
package com.pelvera.android.framework.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.MainListCollection;
import com.pelvera.android.framework.MenuItemData;
import com.pelvera.android.framework.MenuParentItem;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

import xone.utils.StringUtils;

public class XoneNotifyActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ArrayList<String> _collList;
	private ArrayList<MenuItemData> _menuList;
	
	public XoneNotifyActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, or Android throws when the
		// feature is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.notifylayout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// dimAmount only takes effect with FLAG_DIM_BEHIND, which is set next; 0.5 darkens the
		// screen behind the dialog by half.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Null when the launching intent carries no such extra, and then the activity closes
		// without showing anything.
		_collList = getIntent().getStringArrayListExtra("notifycollections");
		if(_collList == null)
		{
			finish();
			return;
		}
		
		if(_collList.size() <=0)
		{
			finish();
			return;
		}
		
		// Recrea la lista de colecciones a partir del menu del usuario
		createMenuFromCollList(_collList);
		
		if(_menuList == null)
		{
			finish();
			return;
		}
		
		// Empty when none of the passed names matched a node in the user's menu, so there would be
		// nothing to list.
		if(_menuList.size() <=0)
		{
			finish();
			return;
		}
		
		Button bt = (Button)findViewById(R.id.notifyhidebt);
		if(bt!=null)
			bt.setOnClickListener(this);
		    
		FrameLayout fr = (FrameLayout)findViewById(R.id.framelist);
		if(fr != null)
		{
			ViewGroup.LayoutParams lp = fr.getLayoutParams();
			// The frame is sized for at most three rows of 72 dp; for example, five entries still
			// give 3 × 72 = 216 dp converted to pixels.
			int n = _menuList.size();
			if(n>3) n=3;
			lp.height = Utils.convertFromDIPtoPixel(this, 72) * n;
			fr.setLayoutParams(lp);
		}
		
		ListView lst = (ListView)findViewById(R.id.notifylist);
		if(lst != null)
		{
			lst.setAdapter(new xoneNotifyAdapter());
			lst.setOnItemClickListener(this);
		}
	}
	
	/**
	 * Names with no matching node are skipped, so _menuList can be shorter than colls, and it
	 * keeps the order of colls.
	 */
	private void createMenuFromCollList(ArrayList<String> colls)
	{
		if(_menuList == null)
			_menuList = new ArrayList<MenuItemData>();
		
		xoneApp app = (xoneApp)getApplication();
		
		for(int i=0; i<colls.size(); i++)
		{
			MenuItemData nd = findNodeFromColl(app.getMenusItem(app.appData().getUser()), colls.get(i));
			if(nd != null)
				_menuList.add(nd);
		}
	}
	
	/**
	 * Depth-first search: for each non-null child, it compares the child's parent menu collName
	 * before searching inside that child. The first match wins, so a match deep under an earlier
	 * sibling beats one directly under a later sibling. It returns null for a null menu or when
	 * nothing matches.
	 */
	private MenuItemData findNodeFromColl(MenuParentItem menu, String collName)
	{
		if(menu == null) return null;
		
		
		if(menu.getMenuList() != null) 
		{
			for(int i=0;i<menu.getMenuList().size(); i++)
			{ //Itera por cada elemento
				MenuParentItem m =menu.getMenuList().get(i);
				if(m!=null)
				{
					if(StringUtils.StringsAreEqual(collName, m.getParentMenu().getCollName()))
						return m.getParentMenu();
					
					MenuItemData nd = findNodeFromColl(m, collName);
					if(nd !=null)
						return nd;
				}
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.notifyhidebt:
			this.finish();
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes _menuList directly, because the adapter's count is exactly its size.
		MenuItemData item = _menuList.get(position);
		if(item!=null)
		{
			int mode = item.getMode(); 
			int mask = item.getMask();
			String sCollName = item.getCollName();
			
			Intent intent;
			// Mode 0 opens the collection list; any other mode opens EditView with "newobject" set
			// to true. Both pass the same collname, mode and mask extras.
			if(mode == 0)
			{
				intent = new Intent(XoneNotifyActivity.this, MainListCollection.class);
				intent.setAction("android.intent.action.MAIN");
				intent.putExtra("collname",sCollName);
				intent.putExtra("mode", mode);
				intent.putExtra("mask", mask);
			}
			else
			{
				intent = new Intent(XoneNotifyActivity.this, EditView.class);
				intent.setAction("android.intent.action.MAIN");
				intent.putExtra("collname",sCollName);
				intent.putExtra("newobject", true);
				intent.putExtra("mode", mode);
				intent.putExtra("mask", mask);
			}
			
			
			// The notification is removed before the new screen starts, and this dialog finishes
			// afterwards so it does not stay beneath it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Utils.hideNotification(this);
			startActivity(intent);
			XoneNotifyActivity.this.finish();
		}
	}

	public class xoneNotifyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _menuList == null ? 0 : _menuList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the collection name, not the MenuItemData, for a position.
			return _menuList.get(position).getCollName();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ly=null;
			try{
				// A recycled row is reused as it is; a new row is inflated only when there is none
				// to reuse.
				if (convertView == null) 
					ly = (LinearLayout)LinearLayout.inflate(XoneNotifyActivity.this, R.layout.notifyitem, null);
				else
					ly = (LinearLayout)convertView;
		
				if(ly!=null){
					xoneApp app = (xoneApp)getApplication();
					if(!TextUtils.isEmpty(_menuList.get(position).getIconPath()))
					{
						ImageView img = (ImageView)ly.findViewById(R.id.ntitemimg);
						if(img!=null){
							// The icon is loaded at 48 × 48 dp converted to pixels, with
							// R.drawable.notify passed along with the path.
							img.setBackgroundDrawable(app.loadExternalFixedDrawableFile(
									XoneNotifyActivity.this, _menuList.get(position).getIconPath(), R.drawable.notify,
									Utils.convertFromDIPtoPixel(XoneNotifyActivity.this, 48),
									Utils.convertFromDIPtoPixel(XoneNotifyActivity.this, 48) ));	
						}
					}
				
					TextView txt = (TextView)ly.findViewById(R.id.ntitemtext);
					if(txt!=null){
						txt.setText(_menuList.get(position).getCaption());
					}
				}
			}catch(Exception e){}
			
			// Null when inflation threw before ly was assigned, since the catch above swallows
			// every exception.
			return ly;
		}
	}
}
