/*
 * Holds an ordered list of Par entries, each tying a text source to an audio clip range.
 */
package org.britelin.epubreader.epub;

import java.util.HashMap;
import java.util.List;

public class Overlay 
{
	public List<Par> seq = null;
	HashMap<String, Par> parMap = new HashMap<String, Par>();
	public class Par
	{
		public String src = null;
		public String audioSrc = null;
		public int clipBegin = 0;
		public int clipEnd = 0;
	}
}
