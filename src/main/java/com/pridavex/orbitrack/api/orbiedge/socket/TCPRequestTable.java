package com.pridavex.orbitrack.api.orbiedge.socket;

import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Gestion de la détection de timeout des requêtes envoyées à OE.
 */
public class TCPRequestTable {

    private static Logger logger = LoggerFactory.getLogger(TCPRequestTable.class);

    private static Logger getLogger() {

        return logger;
    }

    /**
     * A single scheduler serves all request timeouts, in every session of this table; clear
     * leaves it running.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final Map<Integer, RequestFuturePair> pendingRequestMap;

    /**
     * <p>
     * Représente la valeur du compteur de requête.
     */
    private int rqid;

    /**
     * Création de la table avec un compteur de requête initalisé à 0.
     */
    public TCPRequestTable() {

        super();
        // Keeps insertion order, so the first entry is the oldest pending request.
        this.pendingRequestMap = new LinkedHashMap<Integer, RequestFuturePair>();
        rqid = 0;
    }

    /**
     * Stockage de la requête dans la table.
     * 
     * @param connectRequest
     * @return int (id de la requête)
     */
    public int add(MessageRequest connectRequest) {

        // Ids start at 1 and restart from 1 after clear.
        rqid++;
        final TCPMessageRequest pendingRequest = new TCPMessageRequest(rqid, connectRequest);
        final ScheduledFuture<?> future = scheduleRequestTimeout(pendingRequest);
        
        RequestFuturePair requestFuturePair = new RequestFuturePair(pendingRequest, future);
        pendingRequestMap.put(rqid, requestFuturePair);

        return rqid;
    }

    private ScheduledFuture<?> scheduleRequestTimeout(TCPMessageRequest pendingRequest) {
    	
		try {
			// Each request times out 9000 ms after being added unless its response cancels the
			// task first.
			return timer.schedule(new TCPMessageRequest.MyTimerTask(pendingRequest), 9000, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			logger.error("", e);
			if(timer.isShutdown()) {
				logger.warn("timer already shutdown");
			}
			// A rejected schedule gives a null future, and cancle skips it.
			return null;
		}
	}

	/**
     * Récupération de la requête dans la table (via id) et suppression de cette donnée dans la table.
     * 
     * @param id
     * @return connectRequest
     */
    public MessageRequest remove(int id) {
    	
    	RequestFuturePair requestFuturePair = pendingRequestMap.remove(id);
    	if(requestFuturePair == null) {
    		
    		return null;
    	}
    	
    	// cancel(false) lets a timeout task that is already running finish.
    	requestFuturePair.cancle();
        return requestFuturePair.request.getMessageRequest();
    }

    public void cancelTimeoutTask(int id) {
    	
    	RequestFuturePair requestFuturePair = (RequestFuturePair) pendingRequestMap.get(id);
    	if(requestFuturePair != null) {
    		
	    	requestFuturePair.cancle();
	    	getLogger().debug("keepalive {} timeout counter cancelled", id);
    	}
	}

	/**
     * Suppression de toutes les requêtes stockées dans la table.
     */
    public void clear() {
    	
    	for (RequestFuturePair pair : pendingRequestMap.values()) {
            pair.cancle();
        }
    	
    	// Only the futures are cancelled: the scheduler serves the next session.
        pendingRequestMap.clear();
        rqid = 0;
    }

    /**
     * @return boolean
     */
    public boolean connectionIsTimeout() {

    	Iterator<Map.Entry<Integer, RequestFuturePair>> itr    = pendingRequestMap.entrySet().iterator();
		
        // Only the oldest pending request is checked
        while (itr.hasNext()) {
        	
        	Map.Entry<Integer, RequestFuturePair> entry = itr.next();
        	RequestFuturePair requestFuturePair = entry.getValue();
        	
        	TCPMessageRequest messageRequest = requestFuturePair.request;
        	
        	if (messageRequest.getTimeout()) 
        	{
        		getLogger().warn(messageRequest.log());
        		return true;
        	}

            break;
        }
        
        // An empty table reports no timeout.
        return false;
    }

    /**
     * @return java.lang.String
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        for (RequestFuturePair pair : pendingRequestMap.values()) {
            sb.append(pair.request.toString());
        }
        return sb.toString();
    }
    
    /**
     * Pairs the timeout future with its request so that removal can cancel the timer.
     */
    private static class RequestFuturePair {
    	
    	private final TCPMessageRequest request;
        private final ScheduledFuture<?> future;

        RequestFuturePair(final TCPMessageRequest request, final ScheduledFuture<?> future) {
            
        	this.request = request;
            this.future = future;
        }

        void cancle() {
            
        	if(future != null) {
        		
        		future.cancel(false);
        	}
        }
    }
}
