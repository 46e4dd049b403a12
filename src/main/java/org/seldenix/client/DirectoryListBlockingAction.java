/*
 * Merges the directory listings returned by each queried node into one sorted array, optionally
 * prefixing every name with the requested path and a slash.
 */
package org.seldenix.client;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class DirectoryListBlockingAction extends BlockingActionCallback<String[],String[]> {

	boolean fullPath;
	
	public DirectoryListBlockingAction(FileGroup group, String path, boolean fullPath) {
		super(path, group);
		this.fullPath = fullPath;
	}

	@Override
	public String[] aggregateResults(Set<String[]> received) {
		// A TreeSet sorts the names and drops any reported by several nodes.
		Set<String> retList = new TreeSet<String>();
		for(String sAr[]: received) {
			if (fullPath) {
				for(String s: sAr) {
					retList.add(getPath() + "/" + s);
				}
				
			} else {
				retList.addAll(Arrays.asList(sAr));
			}
		}
		return retList.toArray(new String[retList.size()]);
	}
}
