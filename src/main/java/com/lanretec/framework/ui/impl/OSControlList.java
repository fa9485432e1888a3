/*
 * Android implementation of the list control: it builds a ListView inside a RelativeLayout, with
 * an empty-state view and an optional ad view below the list. An adapter reads entries from the
 * base class by list position. The UI manager calls onShow to place the layout in a parent
 * ViewGroup at the layout item's absolute bounds, and onHide to detach it. Clicks and long clicks
 * record the touched entry in currentContext and install a context menu built from the listener's
 * items; onMenu then sends ids to the listener with that entry, or to the base class when getMenu
 * has cleared it.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.resource.ResourceBundle;

class OSControlList extends ControlList implements OSUIManager.OSShowable
{
    /**
     * These are resource keys looked up in ResourceBundle; a value is used as a hex color only
     * when it is non-empty and differs from the key itself.
     */
    static final String COLOR_LISTITEM_TITLE = "COLOR_LISTITEM_TITLE";
    static final String COLOR_LISTITEM_DETAILS = "COLOR_LISTITEM_DETAILS";
    static final String COLOR_LISTITEM_SEPARATOR = "COLOR_LISTITEM_SEPARATOR";
    
    private RelativeLayout mainView;
    private ListView listView;
	private ListAdapter adapter;
	/**
	 * Entry last clicked or long-clicked; while it is null, menu ids go to the base class instead
	 * of the listener.
	 */
	private ListEntryImpl currentContext;
	private TextView emptyTextView;
	/**
	 * Uptime in milliseconds of the last onShow; key events stamped at or before it are swallowed
	 * by the key listener.
	 */
	long showStartTime = 0;

    public OSControlList( final String title, final ListListener listener, 
    		final ItemRecognizer recognizer, final UIManager uiManager )
    {
    	super( title, listener, recognizer, uiManager );
    	
		createView();
    }
    

	public void setTitle(String title)
    {
    	// Also pushes the title to the UI manager so the visible title follows the control.
    	super.setTitle(title);
    	((OSUIManager)getUIManager()).setTitle(title);
    }


	public void onShow(LayoutContainerItem item, ViewGroup viewGroup)
	{
		if( mainView != null )
		{
			((OSUIManager)getUIManager()).setTitle(getTitle());
			int left = item.getAbsoluteX();
			int top = item.getAbsoluteY();
			int width = item.getWidth();
			int height = item.getHeight();
			// The margins pin the list to the item's rectangle inside a full-size frame: with a
			// parent 480 wide, x 10 and width 300, the right margin is 480 - 300 - 10 = 170.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
			lp.setMargins(left, top, viewGroup.getWidth() - width - left, 
					viewGroup.getHeight() - height - top);
			lp.gravity = Gravity.NO_GRAVITY;
			
			// The first show adds the layout; later shows only update its params, since a view
			// that already has a parent cannot be added again.
			if( mainView.getParent() == null )
			{
				viewGroup.addView(mainView, lp);
			}
			else
				viewGroup.updateViewLayout(mainView, lp);
			
			showStartTime = SystemClock.uptimeMillis();
			listView.requestFocus();
			adapter.notifyDataSetChanged();
			
			// The relayout and redraw are handed to UtilsOS.runSerially rather than run inline.
			UtilsOS.runSerially(new Runnable() { public void run() {
				mainView.requestLayout(); mainView.invalidate(); }});
		}
	}

	public void onHide()
	{
		// Detaching the layout lets the next onShow add it again through addView.
		if( mainView != null && mainView.getParent() != null )
		{
			((ViewGroup)mainView.getParent()).removeView(mainView);
		}
	}

    protected void notifyDataSetChanged()
    {
    	// Returns quietly while the adapter has not been built yet.
    	if( adapter == null )
    		return;
    	
    	// Selection and scroll position are read before the refresh, because entries may change
    	// position afterwards.
    	int pos = listView.getSelectedItemPosition();
    	int visible = listView.getFirstVisiblePosition();
       	
    	// swallow key events that happened before the list was shown
    	listView.setOnKeyListener(new View.OnKeyListener()
    	{
			public boolean onKey(View v, int arg1, KeyEvent ev)
			{
				// Returning true consumes the key, so only events newer than the last show reach
				// the list.
				return ev.getEventTime() <= showStartTime;
			}
		});
    	
    	// The selection is remembered as an entry rather than a position, so it can be found again
    	// after entries are added or removed.
    	ListEntryImpl current = null;
    	if( pos != -1 )
    		current = getListEntryByListPosition(pos);
    	
        adapter.notifyDataSetChanged();
        
        // If the entry is no longer listed (-1), the selection stays as the refresh left it; with
        // no prior selection, the old first visible row is put back at the top.
        if( current != null )
        {
        	int curr = getListPositionByListEntry(current);
        	if( curr != -1 )
        		listView.setSelection(curr);
        }
        else
        	listView.setSelectionFromTop(visible, 0);
    }
    

    protected int getSelection()
    {
    	// Before the ListView exists this returns -1, as it does when nothing is selected.
    	if( listView != null )
    	{
    		int s = listView.getSelectedItemPosition();
    		if( s == -1 )
    			s = -1;
    		return s;
    	}
    	return -1;
    }
    
    protected void setSelection(int pos)
    {
    	if( listView != null )
    		listView.setSelection(pos);
    }
    
    protected int getFirstVisible()
    {
    	// The scroll accessors return -1 or do nothing until the ListView exists.
    	if( listView != null )
    		return listView.getFirstVisiblePosition();
    	return -1;
    }
    
    protected void setFirstVisible(int pos)
    {
    	if( listView != null )
    		listView.setSelectionFromTop(pos, 0);
    }
  
	private void createView()
	{
		// Called once from the constructor; onShow, onHide and the selection methods rely on the
		// mainView, listView and adapter built here.
		adapter = new ListAdapter();
		OSUIManager uiManager = (OSUIManager)getUIManager();
		Activity activity = uiManager.getActivity();
        listView = new ListView(activity);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setFocusableInTouchMode(true);
        listView.setAdapter(adapter);
        // A zero cache color hint stops the list from painting a solid background while it
        // scrolls.
        listView.setCacheColorHint(0);
        listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touches are consumed, and so ignored by the list, while UtilsOS reports the
				// proximity lock on.
				return UtilsOS.isProximityLockOn();
			}
		});
        
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id)
			{
				itemClick(parent, view, pos, id);
			}
		} );

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id)
			{
				return itemLongClick(parent, view, pos, id);
			}
		});
        
        mainView = new RelativeLayout(uiManager.getActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        LayoutInflater inflater = LayoutInflater.from(((OSUIManager)getUIManager()).getActivity());
        // The empty-state view sits in mainView and is registered as the list's empty view, so it
        // shows when the adapter has no entries.
        View v = inflater.inflate(UtilsOS.getAndroidLayoutId("empty_list_view"), null);
        emptyTextView = (TextView)v.findViewById(UtilsOS.getAndroidId("empty_text"));
        emptyTextView.setText(emptyText);
        String colorString = ResourceBundle.getString(COLOR_LISTITEM_DETAILS);
        if( colorString.length() > 0 && !colorString.equals(COLOR_LISTITEM_DETAILS) )
        {
			// The first two characters are dropped, the rest is parsed as hex and made opaque:
			// "0x336699" gives 0xFF336699.
			int col = 0xFF000000 | Integer.parseInt(colorString.substring(2), 16);
			emptyTextView.setTextColor(col);
        }
        
        v.setVisibility(View.VISIBLE);
		mainView.addView(v);
        listView.setEmptyView(v);
        colorString = ResourceBundle.getString(COLOR_LISTITEM_SEPARATOR);
        if( colorString.length() > 0 && !colorString.equals(COLOR_LISTITEM_SEPARATOR) )
        {
			int col = 0xFF000000 | Integer.parseInt(colorString.substring(2), 16);
			// A configured separator color replaces the divider with a one-pixel line.
			listView.setDivider(new ColorDrawable(col));
			listView.setDividerHeight(1);
		}
        
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		
		int[] proxySize = new int[2];
		// When the UI manager reports an ad proxy size, the ad view is pinned to the bottom with
		// id 1 and the list is placed above that id; otherwise the list fills the layout.
		if( uiManager.adProxySize(proxySize) )
		{
			RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
			adLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			View adView = uiManager.adProxyView();
			adView.setId(1);
			mainView.addView(adView, adLp);
			params.addRule(RelativeLayout.ABOVE, 1);
		}
		mainView.addView(listView, params);
	
		mainView.invalidate();
	}

	/**
	 * Only prepares the context menu: it records the entry, fetches its menu items now, and
	 * installs a listener that adds them when the menu is built. Returning false leaves the long
	 * click unconsumed, so the ListView goes on to show the context menu.
	 */
	private boolean itemLongClick(AdapterView<?> parent, View view, int pos, long id)
	{
		    currentContext = (ListEntryImpl)adapter.getItem(pos);
		    final MenuItemWrapper[] menuItems = getListener().getMenu(currentContext);
		
		    listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		    {
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo)
				{
					if( menuItems != null )
					{
						for( MenuItemWrapper w : menuItems )
						{
							// An item is added only if bit 0x1000 is set, bit 0x2000 is clear, and
							// its text is non-empty.
							if( ( w.flags & 0x1000 ) > 0 &&
								( w.flags & 0x2000 ) == 0 &&
								w.text != null && w.text.length() > 0 )
							{
								menu.add(0, w.id, 0, w.text);
							}
						}
					}
					// onMenuOpened fires only when at least one item was added.
					if( menu.size() > 0 )
						onMenuOpened();
				}
		    });
	    return false;
	}

	/**
	 * The base class gets the click first; if it declines, the same context menu setup as a long
	 * click is done, without opening the menu here.
	 */
	private void itemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		    currentContext = (ListEntryImpl)adapter.getItem(pos);
		    if( !handleContextClick(currentContext) )
		    {
		    	itemLongClick(parent, view, pos, id);
		    }
	}
	
	public MenuItemWrapper[] getMenu()
	{
		// Clearing currentContext marks the coming menu as the control's own, so onMenu sends its
		// ids to the base class.
		currentContext = null;
		return super.getMenu();
	}
	
	public void onMenu(int id)
	{
		// An id from a context menu goes to the listener together with the entry the menu was
		// opened for.
		if( currentContext != null ) 
			getListener().onMenu(id, currentContext);
		else
			super.onMenu(id);
	}

	public void setEmptyText(String emptyText)
	{
		super.setEmptyText(emptyText);
		// Before the empty view exists, only the base class keeps the text; createView copies
		// emptyText into the view when it builds it.
		if( emptyTextView != null )
		{
			emptyTextView.setText(emptyText);
			emptyTextView.requestLayout();
		}
	}

	/**
	 * Adapter over the base class's visible entries, in which positions are list positions mapped
	 * to entries by getListEntryByListPosition.
	 */
	private class ListAdapter extends BaseAdapter
	{
		int titleColor;
		int detailsColor;
		
		public ListAdapter()
		{
		    // The defaults come from the theme's primary and secondary text colors, or white and
		    // grey if these are missing, and are then replaced by resource colors when configured.
		    Resources.Theme theme = OSContext.getContext().getTheme();
		    TypedArray arr = theme.obtainStyledAttributes(
		        new int [] {
		            android.R.attr.textColorPrimary,
		            android.R.attr.textColorSecondary
		            });
		    titleColor = arr.getColor(0, 0xFFFFFFFF);
		    detailsColor = arr.getColor(1, 0xFF777777);
		    arr.recycle();

		    String colorString = ResourceBundle.getString(COLOR_LISTITEM_TITLE);
		    if( colorString.length() > 0 && !colorString.equals(COLOR_LISTITEM_TITLE) )
		        titleColor = 0xFF000000 | Integer.parseInt(colorString.substring(2), 16);
		    
	        colorString = ResourceBundle.getString(COLOR_LISTITEM_DETAILS);
	        if( colorString.length() > 0 && !colorString.equals(COLOR_LISTITEM_DETAILS) )
	            detailsColor = 0xFF000000 | Integer.parseInt(colorString.substring(2), 16);
		}
		
		/**
		 * A row is inflated and its child views are cached in a ViewHolder tag only when no
		 * recycled view is passed in; a recycled view reuses its holder. Returns null if the
		 * activity is gone before inflating.
		 */
		public View getView(int pos, View view, ViewGroup parent)
		{
			ViewHolder holder;
			if( view == null )
			{
				if( ((OSUIManager)getUIManager()).getActivity() == null ) return null;
	
				LayoutInflater inflater = LayoutInflater.from(((OSUIManager)getUIManager()).getActivity());

	
				// On the device brand and model matched here an alternative row layout is used,
				// falling back to the normal one when its id is -1.
				if(Build.BRAND.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("GT-S5570I")
						|| Build.BRAND.toUpperCase().startsWith("TCT") && Build.VERSION.SDK_INT >= 10
						)
				{
					int layoutID = UtilsOS.getAndroidLayoutId("list_view_unaligned");
					if( layoutID == -1 ) layoutID = UtilsOS.getAndroidLayoutId("list_view");
					view = inflater.inflate(layoutID, null );
				}
				else
					view = inflater.inflate( UtilsOS.getAndroidLayoutId("list_view"), null );
	
				holder = new ViewHolder();
				holder.imageViewLeft = (ImageView)view.findViewById(UtilsOS.getAndroidId("icon"));
				holder.imageViewRight = (ImageView)view.findViewById(UtilsOS.getAndroidId("icon_right"));
				holder.titleOnlyLayout = view.findViewById(UtilsOS.getAndroidId("title_only_layout"));
				holder.textViewTitle = (TextView)view.findViewById(UtilsOS.getAndroidId("title") );
				holder.textViewTitleRight = (TextView)view.findViewById(UtilsOS.getAndroidId("title_right") );
				holder.textViewTitleMid = (TextView)view.findViewById(UtilsOS.getAndroidId("title_mid") );
				holder.textViewTitleRightMid = (TextView)view.findViewById(UtilsOS.getAndroidId("title_right_mid") );
				holder.titleAndLowerLayout = view.findViewById(UtilsOS.getAndroidId("title_and_lower_layout"));
				holder.textViewLowerLeft = (TextView)view.findViewById(UtilsOS.getAndroidId("text_left") );
				holder.textViewLowerRight = (TextView)view.findViewById(UtilsOS.getAndroidId("text_right") );
				holder.textMid = (TextView)view.findViewById(UtilsOS.getAndroidId("text_mid") );
				view.setTag( holder );
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
	
			// The filled row is stored as the entry's user data; with no entry at this position
			// the row is returned unchanged.
			ListEntryImpl le = getListEntryByListPosition(pos);
			if( le != null )
			{
				view = setItemView( holder, view, le );
				le.setUserData(view);
			}
			return view;
		}
	
		private void resetHolder(ViewHolder holder)
		{
			// Hides every part so that a recycled row shows nothing left over from its previous
			// entry.
			holder.imageViewLeft.setVisibility(View.GONE);
			holder.imageViewRight.setVisibility(View.GONE);
			holder.titleOnlyLayout.setVisibility(View.GONE);
			holder.textViewTitle.setVisibility(View.GONE);
			holder.textViewTitleRight.setVisibility(View.GONE);
			holder.textViewTitleMid.setVisibility(View.GONE);
			holder.textViewTitleRightMid.setVisibility(View.GONE);
			holder.titleAndLowerLayout.setVisibility(View.GONE);
			holder.textViewLowerLeft.setVisibility(View.GONE);
			holder.textViewLowerRight.setVisibility(View.GONE);
			holder.textMid.setVisibility(View.GONE);
		}
	
		private View setItemView(ViewHolder holder, View view, ListEntryImpl listEntry)
		{
			// Uses the title-only layout when both lower texts are null, and the title-plus-lower
			// layout otherwise; each text is shown only when it is non-null.
			resetHolder(holder);
	
			ListEntryViewContainer cont = getListEntryViewContainer(listEntry);
	
			if( cont.imageLeft != null )
			{
				holder.imageViewLeft.setVisibility( View.VISIBLE );
				if( cont.imageLeft.startsWith("contact://"))
				{
					OSContactDrawable drawable = new OSContactDrawable(cont.imageLeft);
					holder.imageViewLeft.setImageDrawable(drawable);
				}
				else
				{
					int imageId = OSImages.getIcon(cont.imageLeft); 
					holder.imageViewLeft.setImageResource(imageId);
				}
			}
	
			if( cont.textLowerLeft == null && cont.textLowerRight == null )
			{
				holder.titleOnlyLayout.setVisibility( View.VISIBLE );
				
				if( cont.textUpper != null )
				{
					holder.textViewTitleMid.setVisibility(View.VISIBLE);
					holder.textViewTitleMid.setText( cont.textUpper );
					// 0xFF000000 selects the default color (titleColor here, detailsColor for
					// right and lower texts); any other value is forced opaque, so 0x00CC0000
					// becomes 0xFFCC0000.
					holder.textViewTitleMid.setTextColor( cont.colorUpper == 0xFF000000 ? titleColor : (0xFF000000 | cont.colorUpper));
				}
				if( cont.textUpperRight != null )
				{
					holder.textViewTitleRightMid.setVisibility(View.VISIBLE);
					holder.textViewTitleRightMid.setText( cont.textUpperRight );
					holder.textViewTitleRightMid.setTextColor( cont.colorUpperRight == 0xFF000000 ? detailsColor : (0xFF000000 | cont.colorUpperRight));
				}
			}
			else
			{
				holder.titleAndLowerLayout.setVisibility(View.VISIBLE);
				
				if( cont.textUpper != null )
				{
					holder.textViewTitle.setVisibility(View.VISIBLE);
					holder.textViewTitle.setText( cont.textUpper );
					holder.textViewTitle.setTextColor( cont.colorUpper == 0xFF000000 ? titleColor : (0xFF000000 | cont.colorUpper) );
				}
				if( cont.textUpperRight != null )
				{
					holder.textViewTitleRight.setVisibility( View.VISIBLE);
					holder.textViewTitleRight.setText( cont.textUpperRight );
					holder.textViewTitleRight.setTextColor( cont.colorUpperRight == 0xFF000000 ? detailsColor : (0xFF000000 | cont.colorUpperRight));
				}
				if( cont.textMid != null )
				{
					holder.textMid.setVisibility(View.VISIBLE);
					holder.textMid.setText( cont.textMid );
					holder.textMid.setTextColor( cont.colorMid == 0xFF000000 ? titleColor : (0xFF000000 | cont.colorMid) );
				}
				if( cont.textLowerLeft != null )
				{
					holder.textViewLowerLeft.setVisibility(View.VISIBLE);
					holder.textViewLowerLeft.setText( cont.textLowerLeft );
					holder.textViewLowerLeft.setTextColor( cont.colorLowerLeft == 0xFF000000 ? detailsColor : (0xFF000000 | cont.colorLowerLeft));
				}
				
				if( cont.textLowerRight != null )
				{
					holder.textViewLowerRight.setVisibility(View.VISIBLE);
					holder.textViewLowerRight.setText( cont.textLowerRight );
					holder.textViewLowerRight.setTextColor( cont.colorLowerRight == 0xFF000000 ? detailsColor : (0xFF000000 | cont.colorLowerRight));
				}
			}
			if( cont.imageRight != null )
			{
				// The right image follows the same rules as the left one.
				holder.imageViewRight.setVisibility(View.VISIBLE);
				if( cont.imageRight.startsWith("contact://"))
				{
					OSContactDrawable drawable = new OSContactDrawable(cont.imageRight);
					holder.imageViewRight.setImageDrawable(drawable);
				}
				else
				{
					int imageId = OSImages.getIcon(cont.imageRight); 
					holder.imageViewRight.setImageResource(imageId);
				}
				
			}
			return view;
		}
		
		public int getCount()
		{
			// Only visible entries are counted, matching the positions that getItem resolves.
			return getVisibleEntriesCount();
		}
	
		public Object getItem(int pos)
		{
			return getListEntryByListPosition(pos);
		}
	
		public boolean hasStableIds()
		{
			// Ids are entry ids, which getItemId reports for each position, with 0 when no entry
			// is found.
			return true;
		}
	
		public long getItemId(int pos)
		{
			ListEntryImpl le = getListEntryByListPosition(pos);
			return le != null ? le.getId() : 0;
		}
	
	}
	
	/**
	 * Child views of one inflated row, looked up once and kept in the row's tag for reuse.
	 */
	private class ViewHolder
	{
		ImageView imageViewLeft;
		ImageView imageViewRight;
		View titleOnlyLayout;
		View titleAndLowerLayout;
		TextView textViewTitle;
		TextView textViewTitleRight;
		TextView textViewTitleMid;
		TextView textViewTitleRightMid;
		TextView textViewLowerLeft;
		TextView textViewLowerRight;
		TextView textMid;
	}

}
