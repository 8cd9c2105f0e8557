/*
 * Parses LRC lyric text into parallel arrays of times in whole seconds and lines of text, sorted
 * by time. It walks the input bracket by bracket. Metadata tags fill tagValues: 0 title, 1 artist,
 * 2 album, 3 by, 4 offset. Time tags collect until non-empty text follows, and that text is then
 * paired with each of them. When no "]" remains, the pairs become arrays and are sorted. Example:
 * "[00:12.50][01:03]Hi" gives times 12 and 63, both with text "Hi".
 */
package unnamed;

import java.util.Vector;

public class LrcParser {

	private String[] lyricTexts;
	private int[] lyricTimes;
	private String[] tagValues;
				
	/**
	 * Null when parse threw before the arrays were built.
	 */
	public String[] getLyricTexts() {
		
		return lyricTexts;
	}
	
	public int[] getLyricTimes() {
		
		return lyricTimes;
	}
	
	public LrcParser(String text)  {
		
		parse(text);
	}

	/**
	 * Returns true only when the final array-building step finishes; an exception is printed and
	 * leaves the arrays null.
	 */
	private boolean parse ( String input ) {
		if(input == null || input.length() == 0)
 			input = "";

		// clear the old song info
		clear();
		tagValues = new String[5]; 
	
		input = StringUtil.replaceAll(input, "\r\n", "\n");	
		String tempSource = input.trim();
		String tempRightPart = null;
		boolean success = false;
		// Holds time strings waiting for their text line; it is emptied once a non-empty text
		// segment pairs with them.
		Vector tempLyricTimesV = new Vector();
		// A flat list alternating time string and text, so entry 2k is a time and entry 2k+1 is
		// its text.
		Vector tempLyricTextsV = new Vector();
		
		try 
		{
			while (tempSource!=null) {
		   
			    int tempCloseIndex = 0;
			    int tempOpenIndex = 0;
				tempOpenIndex = tempSource.indexOf("[");	//解析标准部分
				tempCloseIndex = tempSource.indexOf("]");
				
				String tempStrTime = null;
				String tempTagName = null;
				String tempTagValue = null;
				if (tempOpenIndex!=-1 && tempOpenIndex < tempCloseIndex) {
					// The text between brackets is split at the first colon. Known tags fill
					// tagValues; anything else is read as minutes:seconds. A bracket with no
					// closing one after it is not a tag, and a tag with no colon is skipped below.
					tempTagName = tempSource.substring(tempOpenIndex+1, tempCloseIndex);
					int colonIndex = tempTagName.indexOf(":");
					tempStrTime = tempTagName.substring(0, Math.max(colonIndex, 0)).toLowerCase();
					tempTagValue = tempTagName.substring(colonIndex+1, tempTagName.length());
					if ("ar".equals(tempStrTime)) {
						tagValues[1] = tempTagValue;
					} else if ("ti".equals(tempStrTime)) {
						tagValues[0] = tempTagValue;
					} else if ("al".equals(tempStrTime)) {
						tagValues[2] = tempTagValue;
					} else if ("by".equals(tempStrTime)) {
						tagValues[3] = tempTagValue;
					} else if ("offset".equals(tempStrTime)) {
						tagValues[4] = tempTagValue;
					} else {
						try 
						{	
		                  int temp_Index=0,temp_exp=0;
		                  // Anything after a dot is dropped, so "03.25" counts as 3 seconds;
		                  // "01:03.25" becomes 1*60+3 = 63.
		                  temp_Index = tempTagValue.indexOf(".");
		                   if(temp_Index>-1)
		                   { temp_exp=tempTagValue.indexOf(".");
		                     tempTagValue=tempTagValue.substring(0,temp_exp);
		                   } 
						   tempLyricTimesV.addElement(String.valueOf( Integer.parseInt(tempStrTime)*60 + 
								Integer.parseInt(tempTagValue)));
						}catch(NumberFormatException e){}
					}
				}
		           
				// Skips past the current "]" even when no tag was parsed, such as when a "]" comes
				// before any "[".
				if (tempCloseIndex > -1) {
					tempSource = tempSource.substring(tempCloseIndex + 1, tempSource.length());
					int tempNewIndex = tempSource.indexOf("[");
					if (tempNewIndex > -1) {	
						tempRightPart = tempSource.substring(0, tempNewIndex);
					} else {
						tempRightPart = tempSource;
					}
					
					if (!tempRightPart.equals("")) {
							for (int s = 0; s < tempLyricTimesV.size(); s++) {
								tempLyricTextsV.addElement(tempLyricTimesV.elementAt(s));
								tempLyricTextsV.addElement(tempRightPart);
							}
							tempLyricTimesV.removeAllElements();
					}
				} else {
			        // Runs once no "]" is left; empty input reaches here first and gives two empty
			        // arrays.
			        lyricTexts = new String[tempLyricTextsV.size() / 2];
					lyricTimes = new int[tempLyricTextsV.size() / 2];
					for (int index = 0; index < lyricTexts.length; index++) {
						lyricTimes[index] = Integer.parseInt((String)tempLyricTextsV.elementAt(index * 2));
						lyricTexts[index] = (String)tempLyricTextsV.elementAt(index * 2 + 1);
						lyricTexts[index] = StringUtil.replaceAll(lyricTexts[index], "\n", "");
					}
					this.sortByTime();
					tempSource = null;
					tempTagName = null;
					tempTagValue = null;
					tempLyricTextsV.removeAllElements();
					tempLyricTimesV.removeAllElements();
					success = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	//Get lyric with time ascending
	private void sortByTime() {
		// A bubble sort that swaps only on strictly smaller times, so lines with equal times keep
		// their input order and each text moves with its time.
		int lyricTotally = lyricTimes.length;
		int temp = 0;
		String temp1 = null;
		for (int i = 1; i < lyricTotally; i++) {
			for (int j = lyricTotally - 1; j >= i; j--) {
				if (lyricTimes[j] < lyricTimes[j-1]) {
					temp = lyricTimes[j];
					lyricTimes[j] = lyricTimes[j-1];
					lyricTimes[j-1] = temp;

					temp1 = lyricTexts[j];
					lyricTexts[j] = lyricTexts[j-1];
					lyricTexts[j-1] = temp1;	
				}
			}
		}
	}

	public void clear() {
		
	    tagValues = null;
		lyricTexts = null;
		lyricTimes = null;	
	}
	
}
