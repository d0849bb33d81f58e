package com.pridavex.orbitrack.api.orbiedge.socket;

import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Une requête avec les éléments nécessaires au timeout de la requête.
 */
public class TCPMessageRequest {

    private static Logger logger        = LoggerFactory.getLogger(TCPMessageRequest.class);

    private static Logger getLogger() {

        return logger;
    }
    
    private MessageRequest messageRequest;

    /**
     * identifiant de la requete
     */
    private int rqid;

    /**
     * Set by MyTimerTask on the scheduler thread and read by the reading thread, hence volatile.
     */
    private volatile boolean timeout;

    protected TCPMessageRequest() {
        super();
    }
    
    /**
     * Création de la requête avec les éléments pour le timeout.
     */
    public TCPMessageRequest(int rqid, MessageRequest connectRequest) {
        super();
        this.rqid = rqid;
        messageRequest = connectRequest;
        timeout = false;
    }

    @Override
    public int hashCode() { 
        final int prime = 31;
        int result = 1; 
        result = prime * result + rqid;
        return result; 
    } 
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Equal only to the same class with the same rqid, whatever the wrapped request.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TCPMessageRequest other = (TCPMessageRequest) obj;
        if (rqid != (other.rqid)) {
            return false;
        }
        return true;
    }

    /**
     * @return the messageRequest
     */
    public MessageRequest getMessageRequest() {
        return messageRequest;
    }

    /**
     * @param messageRequest
     *            the messageRequest to set
     */
    public void setMessageRequest(MessageRequest messageRequest) {
        this.messageRequest = messageRequest;
    }

    /**
     * @return the rqid
     */
    public int getRqid() {
        return rqid;
    }

    /**
     * @param rqid
     *            the rqid to set
     */
    public void setRqid(int rqid) {
        this.rqid = rqid;
    }

    /**
     * Retourne l'état du timout.
     * 
     * @return boolean
     */
    public boolean getTimeout() {
        return timeout;
    }

    /**
     * Affecte l'état du timout.
     */
    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    /**
     * @return java.lang.String
     */
    public String log() {

        // Requires a non-null messageRequest.
        return "-SOCKET- **DETECTION TIMEOUT**  rqid: " + rqid + ", request: \n\t\t" + messageRequest.log();
    }

    /**
     * @return java.lang.String
     */
    public String log1() {
        return "-SOCKET- operation: CANCEL_TIMER, type: PENDING_REQUEST, rqid: " + rqid;
    }

    /**
     * @return java.lang.String
     */
    @Override
    public String toString() {

        return "Pending Request; Request ID:" + rqid + ";" + messageRequest.toString() + "; timeout:" + timeout;
    }

    /**
     * @category classe de gestion du timeout
     */
    public static class MyTimerTask implements Runnable {

        private TCPMessageRequest pendingRequest;
        /**
         * Used only in the log text. The actual delay is set where the task is scheduled.
         */
        private int delay = 9000;
        private boolean debug = false;
        
        public MyTimerTask(TCPMessageRequest connectRequest) {
            pendingRequest = connectRequest;
            if (debug) {
            	getLogger().debug(log());
            }
        }

    	/**
    	 * Passe l'état de la requête en timeout, une fois le délai écoulé
    	 * sans réponse du serveur.
    	 */
        @Override
    	public void run() {
    		
    		// Only marks the request, and connectionIsTimeout reads the flag later.
    		pendingRequest.setTimeout(true);
    		if (debug) {
                getLogger().debug(log1());
            }
    	}
        
        public String log() {
            return "-SOCKET- operation: LAUNCH_TIMER, type: PENDING_REQUEST, delay: " + delay + "ms, repeat: no, rqid: " + pendingRequest.getRqid();
        }
        public String log1() {
            return "-SOCKET- operation: RUN_TIMER_TASK, type: PENDING_REQUEST, rqid: " + pendingRequest.getRqid();
        }
    }
}
