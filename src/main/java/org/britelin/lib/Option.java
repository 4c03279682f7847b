/*
 * Holds the data for one list or grid entry in public fields that the adapters read directly. id
 * is the adapter's type code (AUTHOR, FILE, STORE and so on), which picks how the entry's icon is
 * drawn, and text3 carries a book path for the info dialog.
 */
package org.britelin.lib;

public class Option implements Comparable<Option>{
	public String name = null;
	public String path= null;
	public String data = null;
	public int index = 0;
	public int id = 0;
	public String iconPath= null;
	public boolean tabbed = false;
	public String accessibleText1 = null;
	public String accessibleText2 = null;
	public String accessibleText3 = null;
	public boolean selected;
	public int iconResId = -1;
	public boolean setIcon = false;
	public String text3 = null;

	public Option(){

	}

	public Option(String name, String path, String data){
		this.name = name;
		this.data = data;
		this.path = path;
		selected = false;
	}

	/**
	 * This constructor always marks the entry as a STORE item. iconURL is a cover to fetch, and
	 * resourceID is the icon used when there is no URL.
	 */
	public Option(String name, String path, String data, int resourceID, String iconURL){
		this.name = name;
		this.data = data;
		this.path = path;
		iconResId = resourceID;
		iconPath = iconURL;
		id = GridViewArrayAdapter.STORE;
		setIcon = false;
		selected = false;
	}

	/**
	 * Chains to the three-argument constructor for name, path and data; without an explicit id the
	 * field stays 0, which is AUTHOR.
	 */
	public Option(String name, String path, String data, int id, boolean tabbed){
		this(name,path,data);
		this.id = id;
		this.tabbed = tabbed;
		selected = false;
	}

	public Option(String name, String path, String data, String text3, int id, boolean tabbed, String iconPath){
		this(name,path,data);
		this.id = id;
		this.tabbed = tabbed;
		selected = false;
		this.iconPath = iconPath;
		this.text3 = text3;
	}

	/**
	 * id is stored as the type code, not as a drawable.
	 */
	public Option(String name, String path, int id, int iconResId){
		this(name,path,null);
		this.iconResId = iconResId;
		this.id = id;
	}

	@Override
	public int compareTo(Option other) {
		// Case-insensitive name order. A null name here throws IllegalArgumentException, and a
		// null name in other throws NullPointerException.
		if(this.name != null)
			return this.name.toLowerCase().
			compareTo(other.name.toLowerCase());
		else 
			throw new IllegalArgumentException();
	}

	/**
	 * Compares path and name, ignoring case. A null path or name in this throws
	 * NullPointerException, while a null in other just gives false.
	 */
	public boolean equalsPathName(Option other){
		boolean equal = false;
		if(this.path.equalsIgnoreCase(other.path)
				&& this.name.equalsIgnoreCase(other.name)){
			equal = true;
		}
		return equal;
	}

}
