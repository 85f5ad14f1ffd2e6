/*
 * Models one section of an expandable list: a title, flags for expanding and for hiding the
 * header, and an ordered list of Child rows that adapters read by position.
 */
package ru.selnetec.ui.view.list;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private String title;
	/**
	 * Defaults are expandable, collapsed and header shown.
	 */
	private boolean isExpandable = true;
	private boolean isExpanded = false;
	private boolean hideGroupHeader = false;
	/**
	 * Starts empty. setChilds replaces the list object itself, so later addChild calls go into
	 * whatever list was passed.
	 */
	private  List<Child> childs = new ArrayList<Child>();
	
	public Group(String title) {
		this.title = title;
	}
	
	public String getGroupTitle() {
		return title;
	}

	public boolean isExpandable() {
		return isExpandable;
	}
	
	public void setExpandable(boolean expandable) {
		this.isExpandable = expandable;
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean getHideGroupHeader() {
		return hideGroupHeader;
	}

	public void setHideGroupHeader(boolean hideGroupHeader) {
		this.hideGroupHeader = hideGroupHeader;
	}

	public List<Child> getChilds() {
		return childs;
	}

	public void setChilds(List<Child> childs) {
		this.childs = childs;
	}

	public void addChild(Child child){
		childs.add(child);
	}

	public int getChildCount() {
		return childs.size();
	}
}
