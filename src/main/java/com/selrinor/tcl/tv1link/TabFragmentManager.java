/*
 * Shows one support-library fragment per TabHost tab inside the container view given by
 * containerId. addTab gives each tab an empty placeholder view and records how to build its
 * fragment. If the FragmentManager already holds a fragment under that tag, addTab detaches it so
 * that only the selected tab's fragment is attached. onTabChanged, which the constructor registers
 * as the host's listener, detaches the current tab's fragment and adds or re-attaches the new one
 * in a single transaction that runs at once.
 */
package com.selrinor.tcl.tv1link;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;

import java.util.HashMap;

public class TabFragmentManager implements OnTabChangeListener 
{
	/**
	 * Holds what is needed to build a tab's fragment on demand; fragment stays null until the tab
	 * is first selected, unless addTab found one under the same tag.
	 */
	static final class TabInfo 
	{

		private final String tag;
		private final Class<?> clazz;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) 
		{
			tag = _tag;
			clazz = _class;
			args = _args;
		}
	}

	private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
	private final FragmentActivity activity;
	private final TabHost tabHost;
	private final int containerId;

	/**
	 * Tab whose fragment is attached now; null until the first tab change.
	 */
	TabInfo currentTab;

	public TabFragmentManager(FragmentActivity activity, TabHost tabHost,
			int containerId) 
	{
		super();
		this.activity = activity;
		this.tabHost = tabHost;
		this.containerId = containerId;
		this.tabHost.setOnTabChangedListener(this);

	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) 
	{
		// TabHost needs content for every spec, so it gets a zero-size view while the real content
		// lives in the fragment container.
		tabSpec.setContent(new EmptyTabContentFactory(activity));
		String tag = tabSpec.getTag();
		TabInfo tabInfo = new TabInfo(tag, clss, args);
		// Reuses a fragment the FragmentManager already has under this tag, so selecting the tab
		// later re-attaches it instead of adding a second copy.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) 
		{
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
		}
		tabs.put(tag, tabInfo);
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) 
	{
		TabInfo newTab = tabs.get(tabId);

		// Reselecting the current tab does nothing. A tabId that was never added gives null, which
		// detaches the current fragment and shows nothing.
		if (currentTab != newTab) 
		{
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

			if (currentTab != null && currentTab.fragment != null) 
			{
				ft.detach(currentTab.fragment);
			}
			if (newTab != null) 
			{
				// Built and added once on first selection, then kept and attached again on later
				// switches.
				if (newTab.fragment == null) 
				{
					newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(),
							newTab.args);
					ft.add(containerId, newTab.fragment, newTab.tag);
				}
				else 
				{
					activity.getSupportFragmentManager().popBackStack();

					ft.attach(newTab.fragment);
				}
			}
			currentTab = newTab;
			ft.commit();
			// Runs the commit now rather than later, so the switch is complete when the listener
			// returns.
			activity.getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Supplies the placeholder content for every tab spec: an empty view with no minimum size.
	 */
	static class EmptyTabContentFactory implements TabContentFactory 
	{
		private final Context context;

		public EmptyTabContentFactory(Context context) 
		{
			super();
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) 
		{
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}
}
