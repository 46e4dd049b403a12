package org.seldenix.client;

import java.util.Set;

import org.apache.mina.core.session.IoSession;

/**
 * Blocking action that reads the details of one path back as a SwapFile
 * 
 *
 */
class FileTypeBlockingAction extends BlockingActionCallback<SwapFile, SwapFile> {

	boolean missingResults = false;
	
	public FileTypeBlockingAction(FileGroup group, String path) {
		super(path, group);
	}

	@Override
	void sessionClosed(IoSession session) {
		// A lost session means some answers may be missing, so an empty result then carries status
		// 3 instead of NOT_FOUND.
		missingResults  = true;
		super.sessionClosed(session);
	}
	
	@Override
	public SwapFile aggregateResults(Set<SwapFile> received) {
		SwapFile sf = null;
		for(SwapFile s : received) {
			if(!s.exists()) continue;
			// Of the results that exist, the one with the earliest modify date wins.
			if(sf == null || s.getModifyDate().getTime() < sf.getModifyDate().getTime()) {
				sf = s;
			}
		}
		if(sf != null) return sf;
		
		// No existing file was received, return an empty result
		return new SwapFile(getFileGroup(), getPath(), missingResults ? 3 : SwapFile.NOT_FOUND, 0L, 0L);
	}
	
}
