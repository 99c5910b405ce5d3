/*
 * Matches file names against a regular expression, either as a FilenameFilter or by recursively
 * collecting matching files under a starting point. Directories named "lib" are never searched,
 * and toString reports the pattern with the first root searched.
 */
package com.melroren.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegexFileFilter implements FilenameFilter {
	private Pattern filter;
	/**
	 * Set only by the first dive call, so later dives keep reporting the original starting point.
	 */
	private String root = "";
	
	public RegexFileFilter(String filter){
		this.filter = Pattern.compile(filter);
	}

	
	/* Provides the mechanism for the FilenameFilter */
	@Override
	public boolean accept(File dir, String fileName) {
		// matches() requires the whole name to match, and the directory argument is ignored.
		return filter.matcher(fileName).matches();
	}
	
	public List<File> dive(File root){
		/* Initialize the root */
		if((this.root==null)||(this.root.trim().length()<1))
			this.root = root.getAbsolutePath();
		final List<File> list = new ArrayList<File>();
		// A directory named "lib" goes to the else branch, so it is never entered but is added
		// itself if its own name matches.
		if((root.isDirectory())&&(!root.getName().equals("lib"))){
			// listFiles gives null for a folder that cannot be read, which is then skipped.
			final File[] files = root.listFiles();
			for(final File file : (files==null) ? new File[0] : files){
				if(file.isDirectory())
					list.addAll(dive(file));
				else if(filter.matcher(file.getName()).matches())
					list.add(file);
			}
		}
		else{
			if(filter.matcher(root.getName()).matches())
				list.add(root);
		}
		return list;
	}
	
	public String toString(){
		final StringBuilder builder = new StringBuilder(128);
		builder.append("pattern[").append(filter.toString()).append("];");
		// Shows an empty root until dive has run.
		builder.append("searched[").append(this.root).append("].");
		return builder.toString();
	}

}
