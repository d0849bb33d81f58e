/*
 * Runs dynamic-data exports one at a time as a singleton module. Incoming messages are dispatched
 * by topic to handlers, and the active request is held in currentRequest. Requests passed to
 * addRequestToWait wait in a bounded, insertion-ordered queue. After every message the module
 * checks whether it is idle and, if so, feeds the oldest queued request back through
 * onMessageReceived. A handler that returns false ends the current export with an error answer and
 * an ERROR notification to the handlers.
 */
package com.pridavex.orbitrack.library.filegeneratormodule;

import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.exceptions.MessageHandlerSetException;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class FileGeneratorModule extends com.pridavex.orbitrack.library.modulecommons.Module {

	/**
	 * ERROR_EXPORT is sent as the payload of the error answer in onMessageReceived.
	 */
	public static final double FINISH_EXPORT = 1;
	public static final double ERROR_EXPORT = -1;
	static final int FLUSH_COUNT = 2000;
	/**
	 * Static and overwritten by readConfiguration, so the configured capacity applies to the one
	 * shared queue.
	 */
	private static int defaultQueueSize = 20;
	private static FileGeneratorModule _instance;

	static {
		// If construction fails, the error is only logged and getInstance returns null.
		try {
			_instance = new FileGeneratorModule();
			_instance.instoreDefaultHandlers();
		} catch (Exception e) {
			LoggerFactory.getLogger("file_generator").error("unable to create file generator module", e);
		}
	}

	private Map<String, FileGeneratorMessageHandler> handlers;
	private ExportDynamicDataMessage currentRequest;
	private LinkedHashMap<Integer, ExportDynamicDataMessage> requestQueue = new LinkedHashMap<>();

	private FileGeneratorModule() throws Exception {
	}

	private void instoreDefaultHandlers() {
		// One instance serves both cancel topics, so resetStatus notifies it once per topic.
		CancelExportHandler canExportHandler = new CancelExportHandler(this);
		handlers = new HashMap<>();
		handlers.put("export_dynamic_data", new DefaultExportDynamicDataHandler(this));
		handlers.put("dynamic_data", new DefaultWriteDynamicDataHandler(this));
		handlers.put("cancel_export_request", canExportHandler);
		handlers.put("cancel_export_answer", canExportHandler);
	}

	public static FileGeneratorModule getInstance() {
		return _instance;
	}

	@Override
	public void onMessageReceived(GenericMessage message) {
		FileGeneratorMessageHandler handler = getHandler(message.getMessageTopic());
		if (handler == null) {
			getLogger().warn("handler missing for message {}", message.getMessageTopic());
		} else if (!handler.handle(message)) {
			//unexpected error
			getLogger().error("error handling message {}", message);
			sendMessage(new GenericMessage("export_data_answer", this.getModuleId(), this.getCurrentRequest().getMessageSource(), ERROR_EXPORT));
			resetStatus(ExportResult.ERROR);
		}
		// Runs after every message, so the next queued request starts as soon as the current one
		// has been cleared.
		handleWaitingRequest();
	}

	public FileGeneratorMessageHandler getHandler(String messageTopic) {
		return handlers.get(messageTopic);
	}

	public void setHandler(String topic, FileGeneratorMessageHandler handler) throws MessageHandlerSetException {
		// Refused while an export is active, so the handler set stays fixed for the whole request.
		if (isWorking()) {
			throw new MessageHandlerSetException(getModuleId() + ": handler is working.");
		}
		handlers.put(topic, handler);
	}

	public void resetStatus(ExportResult result) {
		// Cleared before the handlers are notified, so isWorking already reports false inside
		// onExportEnd.
		setCurrentRequest(null);
		for (FileGeneratorMessageHandler handler : handlers.values()) {
			handler.onExportEnd(result);
		}
	}

	public ExportDynamicDataMessage getCurrentRequest() {
		return currentRequest;
	}

	public void setCurrentRequest(ExportDynamicDataMessage request) {
		this.currentRequest = request;
	}

	public boolean isWorking() {
		return this.getCurrentRequest() != null;
	}

	public void addRequestToWait(ExportDynamicDataMessage message) {
		// With the default capacity, once 20 requests wait, new ones are dropped with a warning. A
		// request whose id is already queued replaces the earlier one and keeps its position.
		if (requestQueue.size() < defaultQueueSize) {
			this.requestQueue.put(message.getId(), message);
		} else {
			getLogger().warn("too many requests, message \"{}\" get discarded.", message.getMessageTopic());
		}
	}

	public ExportDynamicDataMessage cancelRequestById(int id) {
		return requestQueue.remove(id);
	}

	public ExportDynamicDataMessage cancelRequestByEpc(String epc) {
		Iterator<Map.Entry<Integer, ExportDynamicDataMessage>> iterator = requestQueue.entrySet().iterator();
		while (iterator.hasNext()) {
			ExportDynamicDataMessage next = iterator.next().getValue();
			// Only the oldest match is removed; later requests for the same epc stay queued.
			if (next.getRequestedEpc().equals(epc)) {
				iterator.remove();
				return next;
			}
		}
		return null;
	}

	private void handleWaitingRequest() {
		if (!this.isWorking()) {
			Iterator<Map.Entry<Integer, ExportDynamicDataMessage>> iterator = requestQueue.entrySet().iterator();
			if (iterator.hasNext()) {
				getLogger().debug("handle queued request");
				Map.Entry<Integer, ExportDynamicDataMessage> next = iterator.next();
				// Removed before dispatch so that the recursive onMessageReceived call, which
				// returns here, cannot pick the same request again.
				iterator.remove();
				onMessageReceived(next.getValue());
			}
		}
	}

	@Override
	public List<StaticData> getDefaultConfiguration() {
		List<StaticData> staticData = new ArrayList<>();
		staticData.add(new StaticData("component_" + getModuleId(), "queue_size", String.valueOf(defaultQueueSize)));
		return staticData;
	}

	@Override
	public void readConfiguration(List<StaticData> staticData) throws Exception {
		if (staticData != null) {
			for (StaticData current : staticData) {
				if (current.getKey().equals("queue_size")) {
					// A non-numeric value throws NumberFormatException out of this method; when
					// several queue_size entries exist, the last one wins.
					defaultQueueSize = Integer.parseInt(current.getValue());
				}
			}
		}
	}

	@Override
	protected void onStop() {
		// Only the active export is ended; queued requests remain in the queue.
		if (isWorking()) {
			getLogger().warn("the creation of file may not be finished.");
			this.resetStatus(ExportResult.STOPPED);
		}
	}

	public static String getModuleStaticId() {
		return "file_generator";
	}

	@Override
	public String getModuleId() {
		return getModuleStaticId();
	}
}
