/*
 * Listens on TCP port 10000 with a backlog of 200 and a 20-second accept timeout, accepts a
 * client, and hands it to a CommunicationThread on its own thread, which the module's watchdog
 * reads through getCommunicationThread. After that, run() only loops checking its own interrupt
 * flag and the client thread's, and it exits when either is set. A timeout or I/O error also ends
 * run(), and its finally block closes the listener and stops the client thread.
 */
package com.pridavex.dbj.blecontroller.orbiedgedonglemodule;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerThread implements  Runnable{

    private static final Logger logger = LoggerFactory.getLogger(OrbiedgeDongleModule.class);

    private  Thread th = null;
    private  Socket socket = null;
    private  ServerSocket serverSocket = null;
    private static Timer checkCommunicationThread = new Timer();

    private CommunicationThread commThread;

    public ServerThread() throws IOException{
        try{
            serverSocket = new ServerSocket(10000, 200);
            serverSocket.setReuseAddress(true);
            // If no client connects within 20 seconds, accept throws SocketTimeoutException, which
            // ends run(), and the module's watchdog then finds this thread dead.
            serverSocket.setSoTimeout(20 * 1000);
        } catch(IOException e){
            logger.error("Server Thread: Error opening server socket");
            throw e;
        }
    }

    public Thread getCommunicationThread() {
        return th;
    }

    public void run(){
        boolean clientNotConnected = true;
        logger.info("Server Thread: thread started ");
        try {
            while(true) {
                // clientNotConnected is never set back to true, so this instance accepts only one
                // client.
                if(clientNotConnected) {
                    socket = serverSocket.accept();
                    logger.info("Server Thread: TCP Dongle received connection from a client");
                    commThread = new CommunicationThread(socket);
                    th = new Thread(commThread);
                    th.start();

                    clientNotConnected = false;
                }

                if(Thread.currentThread().isInterrupted() || th.isInterrupted()) {
                    break;
                }
            }

        } catch (SocketTimeoutException e) {
            logger.error("Server Thread: Socket Timeout Exception");
        } catch (IOException e) {
            logger.error("Server Thread: IO Exception {}", e.getMessage());
        } finally {
            closeServerSocket();
            if(checkCommunicationThread != null) {
                checkCommunicationThread.purge();
                checkCommunicationThread.cancel();
                checkCommunicationThread = null;
            }
            logger.error("Server Thread: Thread stopped");
        }
    }

    public void send(String message) {
        try {
            if(commThread != null) {
                commThread.write(message);
            }
        } catch (IOException e) {
            // A failed write is treated as a lost client: the listener is closed and the client
            // thread is interrupted and joined.
            closeServerSocket();
            logger.error("Server Thread: Exception while sending message to client: {}", e.getMessage());
        }
    }

    public void closeServerSocket(){
        // Closing the listener makes a blocked accept in run() throw, which ends that loop.
        // run()'s own finally block also calls this method.
        if(serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e1) {
                logger.error("Server socket: IO Exception while closing socket {}", e1.getMessage());
                e1.printStackTrace();
            }
        } else {
            logger.error("Server socket is null");
        }

        // The join makes this call block until the client thread has finished.
        if(th != null) {
            if(!th.isInterrupted()) {
                th.interrupt();
            }
            try {
                th.join();
            } catch (InterruptedException e) {
                logger.error("Server socket: Interrupt Exception while stopping Communication Thread {}", e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
