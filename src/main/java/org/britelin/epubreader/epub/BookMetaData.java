/*
 * Holds one book's descriptive fields and saves them with Java object serialization. storeTo
 * writes the whole object to a file, and the static readFrom reads it back; both log any failure
 * instead of throwing it. Creator names collect in a vector that is created on first use.
 */
package org.britelin.epubreader.epub;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.britelin.lib.Log;

public class BookMetaData implements Serializable{
	/**
	 * The ID is fixed so files written by storeTo stay readable after compatible field changes;
	 * changing a field's type still makes readFrom fail and return null.
	 */
	private static final long serialVersionUID = 1L;
	public String path = null;
	public String title = null;
	public String coverImage = null;
	public Vector<String> creators = null;
	public Vector<String> subject = null;
	public String desc = null;
	public String publisher = null;
	public String date = null;
	public String type = null;
	public String identifier = null;
	public String source = null;
	public String language = null;
	public String rights = null;
	/**
	 * creators stays null until the first add, and duplicate names are kept.
	 */
	public void addCreator(String creator) {
		if(creators==null){
			creators = new Vector<String>();
		}
		creators.add(creator);
	}
	
	public void addCreatorVector(Vector<String> vecCreators) {
		if(creators==null){
			creators = new Vector<String>();
		}
		creators.addAll(vecCreators);
	}
	
	public void storeTo(String fname){
		FileOutputStream file = null;
		ObjectOutputStream objStream = null;
		try {
			file = new FileOutputStream (fname);
			objStream = new ObjectOutputStream(file);
			objStream.writeObject(this);
			
		} catch (IOException e) {
			Log.w(e);
		}finally{
			// If opening the file failed, the stream is still null, and the empty catch swallows
			// that exception along with any close error.
			try{objStream.close();}catch(Exception e){}
			try{file.close();}catch(Exception e){}
		}
	}
	
	public static BookMetaData readFrom(String fname){
		BookMetaData bmd = null;
		FileInputStream file = null;
		ObjectInputStream objStream = null;
		
		try {
			file = new FileInputStream (fname);
			objStream = new ObjectInputStream(file);
			// Any failure, such as a missing file or a stored object of another class, is logged
			// and leaves bmd null, so callers must check the result.
			bmd = (BookMetaData) objStream.readObject();
		} catch (Exception e) {
			Log.w(e);
		}finally{
			try{objStream.close();}catch(Exception e){}
			try{file.close();}catch(Exception e){}
		}
		return bmd;
	}
	

	@Override
	public String toString(){
		StringBuilder sb= new StringBuilder();
		// A null title prints as the word null, e.g. Title: null, Author:A, Published by: P, Desc:
		// D.
		sb.append("Title: "+title+", ");
		
		if(creators!=null){
			for(String s : creators){
				sb.append("Author:"+s+", ");
			}
		}
		
		sb.append("Published by: "+publisher+", "); 	 
		sb.append("Desc: "+desc); 	 
   
		return sb.toString();
	}

}
