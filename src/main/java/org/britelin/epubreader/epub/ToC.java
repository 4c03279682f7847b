/*
 * Holds a book's table of contents as a tree: top-level entries sit in navPoints, and each
 * ToCPoint holds its own child list. newChild at either level appends an empty point and returns
 * it for the caller to fill. toJSON walks the tree depth-first into nested JSON objects, keeping
 * child order.
 */
package org.britelin.epubreader.epub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToC {
	public String epubType = null;
	public String title = null;
	public static class ToCPoint implements Serializable
	{
		private static final long serialVersionUID = 6648691230358734207L;
		public String title = "";
		public String href = null;
		public String classString = null;
		public String id = null;
		/**
		 * Created only when the first child is added, so a leaf keeps null here.
		 */
		private Vector<ToCPoint> childToCPoints = null;
		public ToCPoint newChild()
		{
			ToCPoint np = new ToCPoint();
			if(childToCPoints == null)
			{
				childToCPoints = new Vector<ToCPoint>();
			}
			childToCPoints.add(np);
			return np;
		}
		public JSONObject toJSON() throws JSONException
		{
			JSONArray tocPoints = null;
			JSONObject tocPoint = new JSONObject();
			tocPoint.put("title", title);
			tocPoint.put("href", href);
			tocPoint.put("id", id);
			tocPoint.put("class", classString);
			if(childToCPoints != null && childToCPoints.size() > 0)
			{
				tocPoints = new JSONArray();
				for(int i = 0; i < childToCPoints.size(); i++)
				{
					ToCPoint np = childToCPoints.elementAt(i);
					tocPoints.put(np.toJSON());
				}
			}
			// A leaf passes null, and org.json's put removes the key for a null value, so leaves
			// carry no "children" entry; the same goes for null title, href, id or class.
			tocPoint.put("children", tocPoints);
			return tocPoint;
		}
		public String toString()
		{
			String out = "ToCPoint: ";
			if(id != null)
			{
				out += "id=" + id + ", ";
			}
			if(href != null)
			{
				out += "href=" + href + ", ";
			}
			if(title != null)
			{
				out += "title=" + title;
			}
			if(classString != null)
			{
				out += "class=" + classString;
			}
			if(childToCPoints != null && childToCPoints.size() > 0)
			{
				for(int i = 0; i < childToCPoints.size(); i++)
				{
					ToCPoint np = childToCPoints.elementAt(i);
					// Each child is drawn on a new "|--" branch line; deeper levels print through
					// the child's own toString.
					out += "\n" + "|" + "\n" + "|--" + np.toString();
				}
			}
			return out;
		}
	}
	public List<ToCPoint> navPoints = new ArrayList<ToCPoint>();
	
	public ToCPoint newChild()
	{
		ToCPoint np = new ToCPoint();
		navPoints.add(np);
		return np;
	}
	public JSONObject toJSON() throws JSONException
	{
		JSONArray tocPoints = new JSONArray();
		for(ToCPoint tp: navPoints)
		{
			tocPoints.put(tp.toJSON());
		}
		JSONObject toc = new JSONObject();
		toc.put("title", title);
		toc.put("epubType", epubType);
		toc.put("navPoints", tocPoints);
		return toc;
	}
}
