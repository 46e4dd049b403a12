/*
 * Asks the sessions of a file group for the details of several paths at once and merges their
 * answers into one SwapFile per path. Each session is tracked in seenMap with a count of the
 * results it has sent. A session is finished once it has sent one result per path or has closed,
 * and the whole action is finished when no session remains tracked.
 */
package org.seldenix.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Like FileTypeBlockingAction, for a list of paths
 * 
 */
public class FileTypeListBlockingAction extends BlockingActionCallback<SwapFile, SwapFile[]> {

    private int items;
    Map<IoSession, Integer> seenMap =  new HashMap<IoSession, Integer>();

    String[] pathList;

    boolean missingResults;

    public FileTypeListBlockingAction(FileGroup group, String[] pathList) {
        super(null, group);
        items = pathList.length;
        // The copy is sorted so that willHandle can use binarySearch; the caller's array keeps its
        // own order.
        this.pathList = Arrays.copyOf(pathList, pathList.length);
        if(pathList.length == 0) {
            // With no paths nothing is tracked, so isFinished() is true at once.
            setRemovable(true);
        }
        Arrays.sort(this.pathList);
    }

    @Override
    synchronized void sessionClosed(IoSession session) {
        seenMap.remove(session);
        missingResults = true;
        super.sessionClosed(session);
    }

    @Override
    public boolean willHandle(UUID fileGroup, String path) {
        return fileGroup.equals(getFileGroup().getGroupIdentifier()) &&
                Arrays.binarySearch(pathList, path) >= 0;
    }

    @Override
    synchronized void sessionAdded(IoSession session) {
        if(pathList.length > 0) {
            seenMap.put(session, 0);
        }
    }

    @Override
    protected synchronized void resultsReceived(IoSession session) {
        Integer i = seenMap.get(session);
        if(i == null) return;
        i++;
        // Example: with three paths, a session is dropped from the map on its third result, which
        // marks it finished.
        if(i >= items) seenMap.remove(session);
        else seenMap.put(session, i);
    }

    @Override
    protected boolean isFinished(IoSession session) {
        return !seenMap.containsKey(session);
    }

    @Override
    protected boolean isFinished() {
        return seenMap.isEmpty();
    }

    public SwapFile[] aggregateResults(Set<SwapFile> received) {
        Map<String, SwapFile> aggr = new HashMap<String, SwapFile>();

        for(SwapFile sf : received) {
            long date = Long.MAX_VALUE;
            if(aggr.containsKey(sf.getFullPath())) {
                date = aggr.get(sf.getFullPath()).getModifyDate().getTime();
            }
            // Among existing files the earliest modify date wins: with dates 200 and 100 for one
            // path, 100 is kept. A stored entry whose date is 0 is replaced by any existing file.
            if(sf.exists() && (sf.getModifyDate().getTime() < date || date == 0)) {
                aggr.put(sf.getFullPath(), sf);
            } else {
                if(!aggr.containsKey(sf.getFullPath())) {
                    SwapFile sf2 = new SwapFile(getFileGroup(), sf.getFullPath(),
                            missingResults ? 3 : SwapFile.NOT_FOUND, 0L, 0L);
                    aggr.put(sf2.getFullPath(), sf2);
                }
            }
        }
        // paths that no session answered for
        for(String p : pathList) {
            SwapFile sf3 = new SwapFile(getFileGroup(), p, missingResults ? 3 : SwapFile.NOT_FOUND, 0L, 0L);
            if(!aggr.containsKey(sf3.getFullPath())) aggr.put(sf3.getFullPath(), sf3);
        }

        return aggr.values().toArray(new SwapFile[aggr.size()]);
    }

}
