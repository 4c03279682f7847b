package org.britelin.daisy202;

/**
 * Holds one ref entry from a master SMIL file.
 */
public class MasterSmilRefObject {

	public String title=null;
	public String src  =null;
	public String id   =null;
	
	public MasterSmilRefObject(String t,String sr,String i)
	{
		title=t;
		src=sr;
		id=i;
	}
	
}
