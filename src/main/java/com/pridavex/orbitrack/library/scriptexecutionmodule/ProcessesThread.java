/*
 * Runs queued scripts on one worker thread, taking each process from a blocking queue and
 * executing its actions in order. Before, and unless cancelled after, a run it publishes a
 * "process_data" message on the MessageBus with a status code. Between actions the worker waits on
 * the acknowledgement monitor, for at most the process's remaining timeout, until another thread
 * calls awake(). Connection actions build an XML "dat" payload in a shared buffer; other threads
 * can add to it through appendData and then send it to the HTTP connection module. Per-process
 * state lives in fields that the finally block resets after each process.
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule;

import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.httpconnectionmodule.HttpConnectionModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.BasicAction;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAConnection;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OADeleteStaticData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAReadDynamicData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OASendMessage;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAWriteStaticData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OTProcess;
import com.pridavex.orbitrack.library.utils.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessesThread extends Thread {
	/**
	 * Status codes carried in each ProcessData message that reports how a process started or
	 * ended.
	 */
	private static final int PROCESS_START = 1;
	private static final int PROCESS_STOPPED = 2;
	private static final int PROCESS_END_OK = 3;
	private static final int PROCESS_TIMEOUT = 5;

	/**
	 * The worker holds this monitor for a whole process and releases it only inside wait(), so
	 * awake() blocks until the worker is waiting or between processes.
	 */
	private final Object acknowledgement = new Object();
	/**
	 * Last result returned by an executed action, or "dont_wait" for actions that need no reply;
	 * cleared to null after each action's wait.
	 */
	private String waitedResponse = null;
	private boolean stillRunning;
	private boolean stopped;
	private Integer curProcessId = null;
	private boolean stopCurProcess = false;
	private boolean forcedStop = false;
	private boolean connection_script = false;
	/**
	 * XML payload for the current OAConnection; appendData adds to it while the worker waits,
	 * between the opening "dat" tag and the timestamp and constants.
	 */
	private StringBuilder dataBuffer = new StringBuilder();
	/**
	 * Non-sent data info collected from OAReadDynamicData actions; replaced with a new list after
	 * each process, so a list returned earlier keeps the old entries.
	 */
	private List<StaticData> sentIndexes = new ArrayList<StaticData>();
	private String local_epc = null;
	private final Object waitedResponseLock = new Object();

	private LinkedBlockingQueue<OTProcess> processes = new LinkedBlockingQueue<OTProcess>();
	/**
	 * Ids of queued processes to skip; each is checked only when its process is dequeued.
	 */
	private ConcurrentLinkedQueue<Integer> processToStop = new ConcurrentLinkedQueue<Integer>();

	public ProcessesThread(String local_epc) throws Exception {
		this.local_epc = local_epc;
	}

	public void addProcess(OTProcess p) throws InterruptedException {
		processes.put(p);
	}

	/**
	 * stillRunning is cleared before the interrupt so that run() treats the InterruptedException
	 * as a shutdown and neither logs it nor reports a stop.
	 */
	public void stopThread() {
		stillRunning = false;
		interrupt();
	}

	@Override
	public void run() {
		stillRunning = true;
		stopped = false;

		/* Start/Stop process loop */
		while (stillRunning) {

			try {

				// Blocks until a process is queued; stopThread's interrupt ends this wait.
				OTProcess curProcess = processes.take();
				curProcessId = Integer.valueOf(curProcess.getId());

				// A cancelled process is dropped without any message, and one occurrence of its id
				// is removed.
				if (!processToStop.contains(curProcessId)) {

					synchronized (acknowledgement) {

						getLogger().debug("DEBUT SCRIPT {}", curProcessId);

						/* Notify the process start */

						DynamicDataList<ProcessData> epcInformation = new DynamicDataList<ProcessData>();

						epcInformation
								.add(new ProcessData(local_epc, -1, -1, System.currentTimeMillis(), curProcessId, PROCESS_START,
										0));

						// The timeout is measured from here, when execution starts, not from when
						// the process was queued.
						MessageBus.sendMessage(new GenericMessage(
								"process_data",
								ScriptExecution.getModuleStaticId(), null,
								epcInformation));

						/* Start timeout */
						curProcess.setStartTime(System.currentTimeMillis());

						/* OTUs are sequential. */
						for (BasicAction action : curProcess.getActions()) {

							// True only while an OAConnection is being handled, so
							// isConnection_script tells callers whether data they add goes into
							// the payload.
							connection_script = false;

							if (action instanceof OAConnection) {

								// Clears any data left from an earlier connection before the new
								// payload is opened.
								dataBuffer.setLength(0);
								dataBuffer.append("<dat event=\"");
								dataBuffer.append(((OAConnection) action).getEvent()).append("\">");

								connection_script = true;

								for (BasicAction conaction : ((OAConnection) action).getActions()) {

									/* OTU with timeout that waits for a response */
									if (conaction instanceof OAReadDynamicData) {
										// Read actions with data still to send are recorded so
										// that getSentIndexes can expose them.
										if (((OAReadDynamicData) conaction).getNonSentDataInfo() != null) {
											sentIndexes.add(((OAReadDynamicData)conaction).getNonSentDataInfo());
										}
									}
									
									// Remaining budget, e.g. timeout 5000 ms with 1200 ms elapsed
									// gives a wait of 3800 ms; at zero or below the action is
									// skipped.
									long waitTime = curProcess.getTimeOut() - (System.currentTimeMillis() - curProcess.getStartTime());
									
									if (waitTime > 0) {
										synchronized (getWaitedResponseLock()) {
											setWaitedResponse(conaction.execute().toString());
										}
										
										// A stop request that arrives while the action runs skips
										// the wait, and the check below ends the loop.
										if (!stopCurProcess) {
											/* Wait response */
											acknowledgement.wait(waitTime);
										}
									}

									// Same as elapsed >= timeout: start 1000, timeout 5000, now
									// 6000 gives 1000 >= 1000, so the process times out.
									if ((System.currentTimeMillis() - curProcess
											.getTimeOut()) >= curProcess
											.getStartTime()) {
										forcedStop = true;
										break;
									}
									
									if (stopCurProcess) {
										forcedStop = true;
										break;
									}

									getLogger().debug("DATABUFFER : {}", dataBuffer.toString());
								}

								// A forced stop leaves the payload unfinished and unsent.
								if (!forcedStop) {

									if (((OAConnection) action).isWithTstp()) {
										dataBuffer.append("<tst>")
												.append(System.currentTimeMillis())
												.append("</tst>");
									}

									for (Constant c : ((OAConnection) action)
											.getConstants()) {
										dataBuffer.append(c.toXmlString());
									}

									dataBuffer.append("</dat>");

									// The reply from the connection send becomes the waited
									// response, so the wait after this branch applies to the HTTP
									// exchange.
									synchronized (getWaitedResponseLock()) {
										setWaitedResponse(MessageBus.sendMessage(
												new GenericMessage("connection",
														ScriptExecution.getModuleStaticId(),
														HttpConnectionModule.getModuleStaticId(),
														dataBuffer.toString())).toString());

									}
								}

							} else if (action instanceof OASendMessage
									|| action instanceof OADeleteStaticData
									|| action instanceof OAWriteStaticData) {

								// These actions are fire-and-forget; the marker makes the wait
								// below be skipped.
								setWaitedResponse("dont_wait");

								action.execute();

							} else {
								synchronized (getWaitedResponseLock()) {
									setWaitedResponse(action.execute().toString());
								}
								
								if (action instanceof OAReadDynamicData
										&& ((OAReadDynamicData) action).getNonSentDataInfo() != null) {
									sentIndexes.add(((OAReadDynamicData)action).getNonSentDataInfo());
								}	
							}
							
							/* OTU with timeout that waits for a response */
							long waitTime = curProcess.getTimeOut()
									- (System.currentTimeMillis() - curProcess.getStartTime());

							getLogger().debug("WAITED RESPONSE : {}", getWaitedResponse());
							
							// Waits only if time remains, no stop was requested and the action
							// expects a reply.
							if (waitTime > 0 && !stopCurProcess && !getWaitedResponse().equals("dont_wait")) {
								acknowledgement.wait(waitTime);
							}

							getLogger().debug("Fin action : {}", getWaitedResponse());

							// Cleared before the next action so that a late response cannot be
							// taken for the next one.
							setWaitedResponse(null);

							// A stop or timeout inside the connection loop also holds here, so the
							// outer loop ends too.
							if ((System.currentTimeMillis() - curProcess.getTimeOut()) >= curProcess
									.getStartTime()) {
								forcedStop = true;
								break;
							}

							if (stopCurProcess) {

								forcedStop = true;
								break;
							}
						}

						if (forcedStop) {

							// A stop request is reported as stopped; any other forced stop has run
							// out of time.
							if (stopCurProcess) {
								epcInformation = new DynamicDataList<ProcessData>();

								epcInformation.add(new ProcessData(local_epc, -1, -1, System.currentTimeMillis(),
												curProcessId, PROCESS_STOPPED, 0));

								MessageBus.sendMessage(new GenericMessage(
												"process_data",
												ScriptExecution.getModuleStaticId(),
												null, epcInformation));

								getLogger().debug("STOP PROCESS : {}", curProcess.getId());
							} else {
								epcInformation = new DynamicDataList<ProcessData>();

								epcInformation.add(new ProcessData(local_epc, -1, -1, System.currentTimeMillis(),
												curProcessId, PROCESS_TIMEOUT, 0));

								MessageBus.sendMessage(new GenericMessage(
												"process_data",
												ScriptExecution.getModuleStaticId(),
												null, epcInformation));

								getLogger().debug("TIMEOUT PROCESS : {}", curProcess.getId());
							}

						} else {

							/* Add dynamic data for the device end */

							epcInformation = new DynamicDataList<ProcessData>();

							epcInformation.add(new ProcessData(local_epc, -1, -1, System.currentTimeMillis(),
											curProcessId, PROCESS_END_OK, 0));

							MessageBus.sendMessage(new GenericMessage(
											"process_data",
											ScriptExecution.getModuleStaticId(),
											null, epcInformation));
							
							getLogger().debug(
									"FIN SCRIPT " + curProcessId);
						}
					}
				} else {
					if (getLogger().isDebugEnabled())
						getLogger().debug("Script "+curProcessId+"has been cancelled");
					processToStop.remove(curProcessId);
				}

			} catch (Exception e) {
				// An interrupt from stopThread is expected and is not logged; any other exception
				// is logged.
				if (e instanceof InterruptedException) {
					if (stillRunning) 
						getLogger().error("", e);
				} else {
					getLogger().error("", e);
				}
				// While still running, the failure is reported as a stopped process for the
				// current id.
				if (stillRunning){
					//user is just informed
					DynamicDataList<ProcessData> epcInformation = new DynamicDataList<ProcessData>();

					epcInformation.add(new ProcessData(local_epc, -1, -1, System.currentTimeMillis(),
									curProcessId, PROCESS_STOPPED, 0));

					MessageBus.sendMessage(new GenericMessage(
									"process_data",
									ScriptExecution.getModuleStaticId(),
									null, epcInformation));
				}
			} finally {
				// Resets all per-process state, including for cancelled processes, so the next
				// process starts clean.
				setWaitedResponse(null);
				stopCurProcess = false;
				forcedStop = false;
				curProcessId = null;
				dataBuffer.setLength(0);
				sentIndexes = new ArrayList<StaticData>();
			}
		}

		stopped = true;
	}

	private Logger getLogger() {
		return LoggerFactory.getLogger(ScriptExecution.getModuleStaticId());
	}

	/**
	 * Wakes the worker from its wait for a response; see the acknowledgement field for when this
	 * call can proceed.
	 */
	public void awake() {
		synchronized (acknowledgement) {
			acknowledgement.notify();
		}
	}

	public void addProcessToStop(Integer processId) {
		processToStop.add(processId);
	}

	public boolean isStillRunning() {
		return stillRunning;
	}

	public void setStillRunning(boolean stillRunning) {
		this.stillRunning = stillRunning;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public Integer getCurProcessId() {
		return curProcessId;
	}

	public String getWaitedResponse() {
		synchronized (getWaitedResponseLock()) {
			return waitedResponse;
		}
	}

	/**
	 * Checked after each action and each connection sub-action; it is only cleared in the finally
	 * block once the current process ends.
	 */
	public void setStopCurProcess(boolean stopCurProcess) {
		this.stopCurProcess = stopCurProcess;
	}

	public void setWaitedResponse(String waitedResponse) {
		this.waitedResponse = waitedResponse;
	}

	public boolean isConnection_script() {
		return connection_script;
	}

	/**
	 * Not synchronized; appends to the buffer the worker is building.
	 */
	public void appendData(String data) {
		dataBuffer.append(data);
	}

	public List<StaticData> getSentIndexes() {
		return sentIndexes;
	}

	/**
	 * Guards the setting of waitedResponse while an action executes, and reads through
	 * getWaitedResponse.
	 */
	public Object getWaitedResponseLock() {
		return waitedResponseLock;
	}
}
