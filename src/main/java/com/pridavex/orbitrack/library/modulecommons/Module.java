package com.pridavex.orbitrack.library.modulecommons;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.exceptions.ModuleCanNotStartException;
import com.pridavex.orbitrack.library.utils.LinkedBlockingQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each module consumes its own queue on a dedicated thread named after its id. Other modules reach
 * it only through MessageBus.
 */
public abstract class Module implements Runnable {

	/**
	 * The logger is created during construction, so getModuleId must not depend on subclass
	 * fields.
	 */
	private Logger logger = LoggerFactory.getLogger(getModuleId());

	private Thread thread;

	/**
	 * Messages queue
	 */
	private LinkedBlockingQueue<GenericMessage> messagesQueue;
	/** Messages put back once after their handler threw. */
	private final Set<GenericMessage> retriedMessages = new HashSet<>();

	private boolean stillRunning = false;
	private boolean threadIsStopped = true;
	private boolean mustEmptyMessagesQueue = false;

	private final Object isRunningMonitor = new Object();
	private final Object isStoppedMonitor = new Object();

	private boolean stopping;

	private boolean stopRequested = false;

	/**
	 * Lock des actions
	 */
	private final Object actionsLock = new Object();

	private List<String> moduleTopicsList = new ArrayList<>();

	/**
	 * Initialize the queue
	 * 
	 * @throws Exception
	 */
	public Module() throws Exception {
		messagesQueue = new LinkedBlockingQueue<>();
	}

	@Override
	public void run() {
		boolean waitForStop;
		// Start-up runs under isRunningMonitor, so waitModuleIsStarted sees stillRunning true only
		// once onStart and the status writes are done.
		synchronized (isRunningMonitor) {
			// Start the thread
			try {
				onStart();
				synchronized (isStoppedMonitor) {
					threadIsStopped = false;
				}
				// Mis à jour de la base de données pour le status du module
				try {
					// Status and reboot-count failures are logged and do not block start-up. The
					// stored count is parsed as an integer and increased on every start.
					StaticDataModule.insertSingleInStaticDataDB("modules_status", getModuleId(), "running");
					// Mis à jour du nombre de redémarrage du module
					final StaticData rebootCount = StaticDataModule.getSingleStaticData("modules_reboots", getModuleId());
					if (rebootCount != null) {
						final Integer count = Integer.valueOf(rebootCount.getValue()) + 1;
						StaticDataModule.insertSingleInStaticDataDB("modules_reboots", getModuleId(), count);
					} else {
						StaticDataModule.insertSingleInStaticDataDB("modules_reboots", getModuleId(), 1);
					}
				} catch (final Exception e) {
					getLogger().error("", e);
				}
				sendMessage(new ModuleRunMessage(getModuleId()));
				if (!stopRequested) {
					mustEmptyMessagesQueue = false;
				}
				if (getLogger().isInfoEnabled()) {
					getLogger().info(getModuleId() + " thread is started.");
				}
				stillRunning = true;
				isRunningMonitor.notifyAll();
			} catch (final Exception e) {
				// If onStart throws, the loop is skipped and the module goes straight to onStop
				// and the halted status.
				stillRunning = false;
				getLogger().error("", e);
			}
			stopping = false;
			waitForStop = stillRunning;
		}

		GenericMessage message;
		while (waitForStop) {
			message = null;
			try {
				// Blocks until a message arrives. stopThread interrupts this wait.
				message = messagesQueue.take();
				if (message instanceof PingMessage) {
					final PongMessage pongMessage = new PongMessage(getModuleId(), message.getMessageSource());
					pongMessage.setAnswerToMessageWithId(message.getId());
					MessageBus.sendMessage(pongMessage);
				} else {
					onMessageReceived(message);
				}
				retriedMessages.remove(message);
			} catch (final InterruptedException interruption) {
				getLogger().info("Le module " + getModuleId() + " a été interrompu");
			} catch (final Exception exception) {
				getLogger().error("", exception);
				// If the handler throws, the message is put back at the tail of the queue and
				// retried once after those already queued; a second failure drops it.
				if (message != null && !retriedMessages.remove(message)) {
					retriedMessages.add(message);
					try {
						messagesQueue.put(message);
					} catch (final InterruptedException interruption) {
						getLogger().warn("", interruption);
					}
				}
			}

			synchronized (isRunningMonitor) {
				waitForStop = stillRunning && !stopRequested;
			}
			// Once stop is requested, beforeStop decides whether to keep processing. Its argument
			// is true only on the first pass.
			if ((!waitForStop) || stopping) {
				waitForStop = beforeStop(!stopping);
				stopping = true;
			}
		}

		onStop();

		// The queue is cleared only when stopThread(true) requested it, and pending messages are
		// kept otherwise.
		if (mustEmptyMessagesQueue) {
			messagesQueue.clear();
		}
		try {
			StaticDataModule.insertSingleInStaticDataDB("modules_status", getModuleId(), "halted");
		} catch (final Exception e) {
			getLogger().error("", e);
		}
		sendMessage(new ModuleStopMessage(getModuleId()));

		if (getLogger().isDebugEnabled()) {
			logger.debug("THREAD " + getModuleId() + " STOPPED");
		}
		// threadIsStopped is set last, so waitModuleIsStopped returns only after the halted status
		// and the stop message.
		synchronized (isStoppedMonitor) {
			threadIsStopped = true;
			isStoppedMonitor.notifyAll();
		}
	}

	/**
	 * @return the stopping
	 */
	protected boolean isStopping() {
		return stopping;
	}

	protected void onStart() throws Exception {
	}

	/**
	 * Configuration is read on the caller's thread before start. On failure the thread is never
	 * started and ModuleCanNotStartException is thrown.
	 */
	public void startThread() throws ModuleCanNotStartException {
		try {
			stopRequested = false;
			thread = new Thread(this, getModuleId());
			readConfigurationInDB();
			thread.start();
		} catch (final Exception exception) {
			stopThread(false);
			throw new ModuleCanNotStartException("Le module " + getModuleId() + " n'a pas pu démarrer.", exception);
		}
	}

	/**
	 * Interrupting the thread wakes the blocking take, and the loop then sees stillRunning false.
	 */
	public void stopThread(final boolean emptyMessagesQueue) {
		synchronized (isRunningMonitor) {
			stillRunning = false;
			stopRequested = true;
			mustEmptyMessagesQueue = emptyMessagesQueue;
			thread.interrupt();
		}
	}

	/**
	 * Send message to MessageBus
	 * 
	 * @param message message to send
	 */
	public Integer sendMessage(final GenericMessage message) {
		return MessageBus.sendMessage(message);
	}

	/**
	 * Message filter
	 * 
	 * @param topic the topic to check
	 * @return True if the topic is in the list
	 */
	public boolean filter(final String topic) {
		// Only exact topic strings in the list are accepted.
		return moduleTopicsList.contains(topic);
	}

	/**
	 * Read the module configuration in the database
	 * 
	 * @throws Exception
	 */
	public void readConfigurationInDB() throws Exception {
		// If no configuration is stored, the defaults are saved and used. If the defaults are
		// null, readConfiguration receives null.
		List<com.pridavex.orbitrack.library.database.entities.StaticData> configs = StaticDataModule.getStaticData("component_" + getModuleId(), null);
		if (configs.isEmpty()) {
			configs = getDefaultConfiguration();
			if (configs != null) {
				StaticDataModule.insertInStaticDataDB(configs);
			}
		}
		readConfiguration(configs);
	}

	public abstract String getModuleId();

	public abstract void readConfiguration(List<StaticData> config) throws Exception;

	public abstract void onMessageReceived(GenericMessage entry);

	public abstract List<StaticData> getDefaultConfiguration();

	/**
	 * Used for add a message in the queue
	 * 
	 * @param message Message to add
	 * @throws InterruptedException
	 */
	public void addMessageToQueue(final GenericMessage message) throws InterruptedException {
		messagesQueue.put(message);
	}

	public boolean isStillRunning() {
		synchronized (isRunningMonitor) {
			return stillRunning;
		}
	}

	public void setStillRunning(final boolean stillRunning) {
		synchronized (isRunningMonitor) {
			this.stillRunning = stillRunning;
		}
	}

	public boolean isThreadIsStopped() {
		synchronized (isStoppedMonitor) {
			return threadIsStopped;
		}
	}

	public void setThreadIsStopped(final boolean threadisStopped) {
		synchronized (isStoppedMonitor) {
			threadIsStopped = threadisStopped;
		}
	}

	public boolean isMustEmptyMessagesQueue() {
		return mustEmptyMessagesQueue;
	}

	public void setMustEmptyMessagesQueue(final boolean mustEmptyMessagesQueue) {
		this.mustEmptyMessagesQueue = mustEmptyMessagesQueue;
	}

	public Logger getLogger() {
		return logger;
	}

	public List<String> getModuleTopicsList() {
		return moduleTopicsList;
	}

	public void setModuleTopicsList(final List<String> moduleTopicsList) {
		this.moduleTopicsList = moduleTopicsList;
	}

	/**
	 * Permet d'attendre que le module soit démarré.
	 * 
	 * @param timeout Délai d'attente en millisecondes
	 * @throws Exception Si le délai d'attente a expiré
	 */
	public void waitModuleIsStarted(final long timeout) throws Exception {
		// Throws once the total wait reaches timeout. Interruptions are logged and waiting goes
		// on.
		long start;

		start = System.currentTimeMillis();
		synchronized (isRunningMonitor) {
			while (!stillRunning) {
				try {
					isRunningMonitor.wait(timeout);
					// Si le temps d'attente est atteint
					if ((System.currentTimeMillis() - start) >= timeout) {
						throw new Exception("timeout waiting for module to start");
					}
				} catch (final InterruptedException e) {
					logger.warn("", e);
				}
			}
		}
	}

	public void waitModuleIsStopped(final long timeout) throws Exception {
		// Wait for the thread to stop and throw on timeout
		long start;

		start = System.currentTimeMillis();
		synchronized (isStoppedMonitor) {
			while (!threadIsStopped) {
				try {
					isStoppedMonitor.wait(timeout);
					// Si le temps d'attente est atteint
					if ((System.currentTimeMillis() - start) >= timeout) {
						throw new Exception("timeout waiting for module to stop");
					}
				} catch (final InterruptedException e) {
					logger.warn("", e);
				}
			}
		}
	}

	/**
	 * Permet de récupérer l'objet nécessaire pour synchroniser un module avec des actions
	 * 
	 * @return objet synchronise
	 */
	public Object getActionLock() {
		return actionsLock;
	}

	protected void onStop() {

	}

	/**
	 * Return true to keep processing messages after a stop request. The default stops at once.
	 */
	protected boolean beforeStop(final boolean interrupted) {
		return false;
	}
}
