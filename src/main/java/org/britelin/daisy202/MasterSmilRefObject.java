/*
 * Holds the title, source and id of one ref entry read from a master SMIL file.
 */
package org.britelin.daisy202;

public class MasterSmilRefObject {

	public String title=null;
	public String src  =null;
	public String id   =null;
	
	public MasterSmilRefObject(String title,String src,String id)
	{
		this.title=title;
		this.src=src;
		this.id=id;
	}
	
}
