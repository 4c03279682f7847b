/*
 * Scans markup by hand, one tag at a time, taking a tag's name as its first space-separated word.
 * parseForHref finds the first anchor that holds an http address. parseForTitleTag calls
 * parseForHeadTag, which calls parseForHtmlTag, and each match cuts text to what follows the tag.
 * So text, status and foundIndex carry over between calls, and a repeated call resumes from the
 * shortened text.
 */
package org.britelin.epubreader.epub;

import org.britelin.lib.Log;

public class HTMLParser {
	public String text = null;
	public static final int PARSE_FOUND_NONE = 0;
	public static final int PARSE_FOUND_HTML = 1;
	public static final int PARSE_FOUND_HEAD = 2;
	public static final int PARSE_FOUND_TITLE = 3;
	public int status = PARSE_FOUND_NONE;
	/**
	 * This is the offset just past the last matched tag, measured in text as it stood before that
	 * match cut it, so it does not index into the current text.
	 */
	public int foundIndex = 0;
	public boolean beginEntry = false;
	public String href = null;
	public String xmlId = null;
	public String hrefText = null;
	
	public HTMLParser(String html) {
		text = html;
	}
	
	public void parseForHref(){
		try{
			int last = 0, begin = text.indexOf("<",0);
			if(begin==-1) return;
			int end = text.indexOf(">",begin);
			while(end != -1) {
				last = end;
				String tag = text.substring(begin+1, end).trim();
				// Closing tags give names like /a and never match. A tag broken by a newline
				// instead of a space keeps the newline in its first word, so it fails the name
				// test.
				String tokens[] = tag.split(" ");
				String token0 = tokens[0];
				if(token0.equalsIgnoreCase("a")) {
					int j = tag.indexOf("http");
					if(j>-1){
						String t1 = tag.substring(j);
						// The address runs from http to the first quote, apostrophe or space, so
						// the attribute's closing quote ends it.
						String tokens2[] = t1.split("['\" ]");
						href = tokens2[0].trim();
						j = text.indexOf("<", last);
						// This takes the text between this tag and the next <. If no < follows,
						// substring throws and the catch logs it; href stays set while hrefText
						// stays null.
						hrefText = text.substring(last+1, j).trim();
						return;
					}
				}
				begin = text.indexOf("<",last);
				if(begin == -1)return;
				end = text.indexOf(">",begin);
			}
		}catch(Exception e){
			Log.w(e);
		}
	}
	
	
	public void parseForHtmlTag() {
		try{
		int last = 0, begin = text.indexOf("<",0);
		if(begin==-1) return;
		int end = text.indexOf(">",begin);
		while(end != -1) {
			last = end;
			String tag = text.substring(begin+1, end).trim();
			String tokens[] = tag.split(" ");
			String token0 = tokens[0];
			if(token0.equalsIgnoreCase("html")) {
				status = PARSE_FOUND_HTML;
				foundIndex = end+1;
				// When no html tag exists, text is left whole, and the head search scans all of
				// it.
				text = text.substring(foundIndex);
				return;
			}
			begin = text.indexOf("<",last);
			if(begin == -1)return;
			end = text.indexOf(">",begin);
		}
		}catch(Exception e){
			Log.w(e);
		}
	}
	
	public void parseForHeadTag() {
		parseForHtmlTag();
		try{
		int last = 0, begin = text.indexOf("<",0);
		if(begin==-1) return;
		int end = text.indexOf(">",begin);
		while(end != -1) {
			last = end;
			String tag = text.substring(begin+1, end).trim();
			String tokens[] = tag.split(" ");
			String token0 = tokens[0];
			if(token0.equalsIgnoreCase("head")) {
				status = PARSE_FOUND_HEAD;
				foundIndex = end+1;
				text = text.substring(foundIndex);
				int j = tag.indexOf("head");
				if(j>-1){
					String t1 = tag.substring(j);
					String tokens2[] = t1.split("['\" ]");
					// For a plain head tag, this stores the word head itself.
					href = tokens2[0].trim();
					// text now starts just past the tag, so hrefText runs from its start.
					j = text.indexOf("<");
					hrefText = text.substring(0, j).trim();
					return;
				}
				
			}
			begin = text.indexOf("<",last);
			if(begin == -1)return;
			end = text.indexOf(">",begin);
		}
		}catch(Exception e){
			Log.w(e);
		}
	}
	
	public void parseForTitleTag() {
		parseForHeadTag();
		try{
		int last = 0, begin = text.indexOf("<",0);
		if(begin==-1) return;
		int end = text.indexOf(">",begin);
		while(end != -1) {
			last = end;
			String tag = text.substring(begin+1, end).trim();
			String tokens[] = tag.split(" ");
			String token0 = tokens[0];
			if(token0.equalsIgnoreCase("title")) {
				status = PARSE_FOUND_TITLE;
				foundIndex = end+1;
				// status and text change before the title text is read, so a missing < afterwards
				// still leaves them advanced.
				text = text.substring(foundIndex);
				int j = tag.indexOf("title");
				if(j>-1){
					String t1 = tag.substring(j);
					String tokens2[] = t1.split("['\" ]");
					href = tokens2[0].trim();
					j = text.indexOf("<");
					hrefText = text.substring(0, j).trim();
					return;
				}
			}
			begin = text.indexOf("<",last);
			if(begin == -1)return;
			end = text.indexOf(">",begin);
		}
		}catch(Exception e){
			Log.w(e);
		}
	}

}
