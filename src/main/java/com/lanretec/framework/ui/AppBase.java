package com.lanretec.framework.ui;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Base class for all applications.
 * Applications own a set of views that can be displayed sequentially, 
 * and restored while moving back.
 */
public abstract class AppBase extends ProcessBase {

    /**
	 * Flag that needs to be returned by getAppFlags() to prevent
	 * the application from using system's titlebar widget.
	 */
    public static final int FLAG_DONT_USE_TITLE_PANE = 1;

    /**
     * Flag that needs to be returned by getAppFlags() to indicate
     * the fullscreen app that needs to run with titlebars turned off.
     */
    public static final int FLAG_FULL_SCREEN = 2;

	/**
	 * Stack entry: the view id and the params it was opened with, so going back reactivates a view
	 * with its original params.
	 */
	private static class ViewWrapper
	{
		public int viewId;
		public Object params;

		public ViewWrapper(int _viewId, Object _params)
		{
			viewId = _viewId;
			params = _params;
		}
	}

	private String applicationName;

    public void setApplicationName(String _applicationName) {
		applicationName = _applicationName;
    }

    public String getApplicationName() {
		return applicationName;
    }

    private String[] applicationArgs;

    public void setApplicationArguments(String[] _applicationArgs) {
        applicationArgs = _applicationArgs;
    }

    public String[] getApplicationArguments() {
        return applicationArgs;
    }

	private Stack viewsStack;
	/**
	 * Registered views, keyed by the decimal string of the view id.
	 */
	private Hashtable viewsTable;
	private ViewBase currentView;
	
	void registerView(ViewBase view)
	{
		// A second view with the same id replaces the first.
		viewsTable.put(String.valueOf(view.getId()), view);
	}

	/**
	 * Sets the view with the specified identificator
	 * @param viewId Identificator of the view to be set
	 * @param params Creation parameters
	 */
	public void setView(int viewId, Object params)
	{
		setView(viewId, params, true);
	}

	/**
	 * Sets the view with the specified identificator. Additionally
	 * this method allows to specify whether the new view should be pushed
	 * to the "previously visited" stack.
	 * @param viewId Identificator of the view to be set
	 * @param params Creation parameters
	 * @param pushToStack True to place to the "previously visited" stack, false otherwise
	 */
    public void setViewEx(int viewId, Object params, boolean pushToStack)
	{
		setView(viewId, params, pushToStack);
	}

	/**
	 * Resets the view stack and then sets current view using
	 * the specified identificator and application creation parameters.
	 * @param viewId Identificator of the view to be set
	 * @param params Creation parameters
	 */
	public void jumpSetView(int viewId, Object params)
	{
		// Afterwards the new view is the only entry, so isPreviousView() returns false.
		viewsStack.removeAllElements();
		setView(viewId, params);
	}

	/**
	 * Switches to a different page, by discarding the latest
	 * page on the stack and pushing the new one there again.
	 * @param viewId Identificator of the view to be set
	 * @param params Creation parameters
	 */
	public void switchView(int viewId, Object params)
	{
		// Replaces the top entry, so going back skips the view being switched away from.
		if (!viewsStack.empty())
			viewsStack.pop();
		setView(viewId, params, true);
	}

    /**
     * Sets previous view if any is available
     * @return true if view was set properly
     */
    public boolean setPreviousView()
	{
		boolean ret = false;
		
		if (!viewsStack.empty())
		{
			// Discards the entry of the view now shown; the new top is shown without pushing, so
			// the stack shrinks by one. With a single entry it is still removed and false is
			// returned, while the current view stays shown.
			ViewWrapper oldViewWrapper = (ViewWrapper)viewsStack.pop();
			
			if (!viewsStack.empty())
			{
				ViewWrapper newViewWrapper = (ViewWrapper)viewsStack.peek();

				setView(newViewWrapper.viewId, newViewWrapper.params, false);
				ret = true;
			}
		}
		return ret;
    }
		
	/**
	 * Checks whether there are views to be restored via setPreviousView()
	 * @return true if setPreviousView() can be called with a valid result
	 * @see #setPreviousView()
	 */
	public boolean isPreviousView()
	{
		// One entry is the current view itself; going back needs a second one below it.
		return viewsStack.size() > 1;
	}

	public void resetCurrentView()
	{
		if (currentView != null)
		{
			currentView.onDeactivate();
			// Reactivates the same view object with the top entry's params. peek() throws
			// EmptyStackException when the stack is empty.
			ViewWrapper newViewWrapper = (ViewWrapper)viewsStack.peek();

			currentView.onActivate(newViewWrapper.params);
			UIManager ui = getUIManager();
			ui.setControl(currentView.getControl());
		}
	}

	public void resetView()
	{
		if (currentView != null)
		{
			ViewWrapper newViewWrapper = (ViewWrapper)viewsStack.peek();

			setView(newViewWrapper.viewId, newViewWrapper.params, false);
		}
	}

    /**
     * The view is deactivated before its control is detached. The stack is cleared so a later
     * onResume() starts over through onCreate().
     */
    @Override
	public void exitProcess()
	{
		FactoryLogger.getLogger().write("AppBase.exitProcess()");
		if (currentView != null)
			currentView.onDeactivate();
		getUIManager().setControl(null);
		currentView = null;
		viewsStack.removeAllElements();
		getUIManager().cleanupSizedImages();
		getUIManager().cleanupTexts();
		super.exitProcess();
	}

	/**
	 * Set by every constructor call, so it holds the most recently created app.
	 */
	private static AppBase _this;

	public static AppBase getApp()
	{
		return _this;
	}

	public ViewBase getCurrentView()
	{
		return currentView;
	}

    /**
	 * Override this method to return a bitwise mask of FLAG_* constants
	 * that describe special behavior of the application (use of menu, title
	 * panes etc)
	 * @return A bitwise mask of FLAG_* constants
	 */
	public int getAppFlags()
	{
		return 0;
	}

    public MenuItemWrapper[] getTabs()
    {
        return null;
    }

    /**
	 * Is to be called by delegating Display's ControlListener when
	 * a selected TAB changes.
	 * @param id Identifier of the selected tab
	 */
	public void onTab(int id)
	{
	}

	protected AppBase(ProcessAccess access)
	{
		super(access);
		_this = this;
		viewsStack = new Stack();
		viewsTable = new Hashtable();
	}

    public abstract void clearStartedBySystemFlag();
	
	public abstract boolean isStartedBySystemFlagSet();

	/**
	 * An id with no registered view leaves the stack and the UI unchanged, although the current
	 * view has already been deactivated.
	 */
	private void setView(int viewId, Object params, boolean storeToStack)
	{
		FactoryLogger.getLogger().write("Setting view " + viewId);
		if (currentView != null)
			currentView.onDeactivate();
		String key = String.valueOf(viewId);
		ViewBase newView = (ViewBase)viewsTable.get(key);
		if (newView != null)
		{
			if (storeToStack)
			{
				ViewWrapper wrapper = new ViewWrapper(newView.getId(), params);
				viewsStack.push(wrapper);
			}
			currentView = newView;
			currentView.onActivate(params);
			UIManager ui = getUIManager();
			ui.setControl(currentView.getControl());
		}
	}

	@Override
	public void onPause() {
		if (currentView != null)
			currentView.onPause();
	}

	@Override
	public void onResume() {
		// A null view means no view was set yet or the process exited, so the app is created
		// again.
		if (currentView != null)
			currentView.onResume();
		else
			onCreate();
	}

	protected void resetViewStack() {
		viewsStack.removeAllElements();
	}
}
