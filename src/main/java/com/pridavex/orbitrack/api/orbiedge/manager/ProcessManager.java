/*
 * Manages process lifecycles in two directions: client requests (create, start, stop, delete) and
 * edge notifications (started, stopped, done). The shared state is the ProcessTable, which holds
 * Process entries, each with executions keyed by ids from generateProcessExecutionId. A start
 * sends the request and records a STARTING execution, and a later STARTED notification moves it to
 * STARTED. A stop marks it STOPPING, and a STOPPED notification completes it. Outgoing start and
 * stop requests are rewritten so their processId field carries the execution id, not the process
 * id.
 */
package com.pridavex.orbitrack.api.orbiedge.manager;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.Process;
import com.pridavex.orbitrack.api.orbiedge.business.process.IlisProcessed;
import com.pridavex.orbitrack.api.orbiedge.business.process.ProcessExecution;
import com.pridavex.orbitrack.api.orbiedge.business.process.ProcessExecution.ProcessState;
import com.pridavex.orbitrack.api.orbiedge.data.EquipmentTable;
import com.pridavex.orbitrack.api.orbiedge.data.IlisTable;
import com.pridavex.orbitrack.api.orbiedge.data.ProcessTable;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification.ProcessNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest.ProcessRequestCode;
import com.pridavex.orbitrack.api.orbiedge.socket.TCPConnectionHandler;
import com.pridavex.orbitrack.api.thread.Message;

import java.util.Date;
import java.util.Enumeration;

/**
 * Handles process requests sent to the edge and process notifications received from it.
 * 
 * Responses are ProcessNotification instances, or null when no immediate response is sent.
 */
public class ProcessManager {

	/**
	 * Dispatches on the request code. A null code gets MISSING_CODE, and a code with no case here
	 * returns null.
	 */
	public static Message process(Manager manager, ProcessRequest request) {
		EquipmentTable eqps		= manager.getEquipmentTable();
		ProcessTable processes 	= manager.getProcessTable();
		TCPConnectionHandler server = manager.getConnectionHandler(); 
		
		Message response = null;
		ProcessRequestCode code = request.getCode();

		if (code == null) {
			response = new ProcessNotification(request.getEquipmentId());
			((ProcessNotification) response).setCode(ProcessNotifCode.MISSING_CODE);

		} else {

			switch (code) {
			case CREATE_PROC:
				response = create(request, processes);
				break;
			case START_PROC:
				response = start(request, processes, eqps, server);
				break;
			case STOP_PROC:
				response = stop(request, processes, server);
				break;
			case DELETE_PROC:
				response = delete(request, processes, server);
				break;
			default:
				break;
			}
		}
		
		return response;
	}

	/**
	 * Before dispatch, sets the ILIS class on the notification: the class of the named ILIS, or 0
	 * when no ILIS id is given. A named ILIS must already be in the ILIS table, because its class
	 * is read without a null check.
	 */
	public static Message process(Manager manager, ProcessNotification request) {
		ProcessTable processes 	= manager.getProcessTable();
		String ilisId = request.getIlisId();
		
		if (ilisId != null) {
			IlisTable ilises = manager.getIlisTable();
			int classId = ilises.get(ilisId).getClassID();
			request.setIlisClass(classId);
		} else request.setIlisClass(0);
		
		Message response;
		
		// There is no missing-code reply on this path. Codes other than the three handled give a
		// null response.
		switch (request.getCode()) {
		case STARTED:
			response = started(request, processes);
			break;
		case STOPPED:
			response = stopped(request, processes);
			break;
		case PROCESS_DONE:
			response = processDone(request, processes);
			break;
		default:
			response = null;
			break;
		}
		
		return response;
	}

	public static Message create(ProcessRequest request, ProcessTable processTable) {
		String processTemplate 	= request.getTemplateDefinition();
		int	   processType		= request.getType();
		ProcessNotification response = new ProcessNotification(request.getEquipmentId());
	
		response.setRequestUUID(request.getUUID());
		response.setClientProcessId(request.getClientProcessId());
		
		boolean isCorrectType = Process.checkType(processType);
		// The template is checked only when the type passes. If either check fails, the reply is
		// NOT_CREATED, and no id is generated and nothing is stored.
		boolean isCorrectTemplate = isCorrectType && Process.checkTemplateDefinition(processTemplate);
		
		if (isCorrectType && isCorrectTemplate) {
			int processId = processTable.generateProcessId();
			boolean generic = request.isGeneric();
			
			Process newProcess = new Process(processId, generic);
			newProcess.setType(processType);
			newProcess.setTemplateDefinition(processTemplate);
			
			processTable.add(newProcess);
			response.setProcessId(processId);
			response.setGeneric(generic);
			response.setCode(ProcessNotifCode.CREATED);
		} else {
			response.setCode(ProcessNotifCode.NOT_CREATED);
		}
		
		return response;
	}
	
	/**
	 * Before the process is removed, each execution in STARTED or STARTING gets its own STOP_PROC
	 * request with the execution id in the processId slot. The send result is ignored, and
	 * executions in other states get nothing. An unknown process id is answered with NOT_CREATED.
	 */
	public static Message delete(ProcessRequest request, ProcessTable processes, TCPConnectionHandler socket) {
		int processId = request.getProcessId();
		Process process = processes.getProcessById(processId);
		ProcessNotification response = new ProcessNotification(request.getEquipmentId());
		
		response.setProcessId(processId);
		
		if (process != null) {
			Enumeration<ProcessExecution> executions = process.getExecutions();

			while (executions.hasMoreElements()) {
				ProcessExecution execution = executions.nextElement(); 
				
				// send a stop process for all started process executions
				switch (execution.getState()) {
				
				case STARTED:
				case STARTING:
					ProcessRequest stopRequest = new ProcessRequest();
					stopRequest.setProcessId(execution.getId());
					stopRequest.setEquipmentId(execution.getEquipmentId());
					stopRequest.setCode(ProcessRequestCode.STOP_PROC);
					socket.send(stopRequest);
					break;

				default:
					break;
				}
			}
			
			// Removal happens whether or not the stop requests reached the edge.
			processes.remove(process);
			response.setCode(ProcessNotifCode.DELETED);
			
		} else response.setCode(ProcessNotifCode.NOT_CREATED);
		
		return response;
	}
	
	public static Message start(ProcessRequest request, ProcessTable processTable, EquipmentTable equipments, TCPConnectionHandler socket) {
		int processId = request.getProcessId();
		int	equipmentId = request.getEquipmentId();
		
		Process process 			= processTable.getProcessById(processId);
		ProcessNotification response = new ProcessNotification(equipmentId);
		
		response.setRequestUUID(request.getUUID());
		response.setProcessId(processId);
		
		// The equipment and the process must both exist; otherwise the reply is NOT_CREATED.
		if (equipments.get(equipmentId) != null && process != null) {
			
			int processExecutionId = processTable.generateProcessExecutionId();
			// The request is rewritten in place before sending: processId now holds the new
			// execution id, and the type comes from the stored process. For example, process 3
			// started as execution 12 is sent with processId 12.
			request.setProcessId(processExecutionId);
			request.setType(process.getType());
			
			String templateDefinition = request.getTemplateDefinition();
			
			/**
			 * If no template was sent, it is taken from the process configuration.
			 */
			if (templateDefinition == null) {
				request.setTemplateDefinition(process.getProcessTemplate());
				templateDefinition = process.getProcessTemplate();
			}
			
			boolean isCorrectTemplate = Process.checkTemplateDefinition(templateDefinition);
			
			boolean sent = false;
			
			if (isCorrectTemplate) sent = socket.send(request);
			else {
				response.setCode(ProcessNotifCode.NOT_STARTED);
				return response;
			}
			
			// The execution is recorded only after a successful send. It starts in STARTING with
			// the ILIS list from the request and reaches STARTED only through started().
			if (sent) {
				ProcessExecution execution = new ProcessExecution();
				execution.setId(processExecutionId);
				execution.setEquipmentId(equipmentId);
				execution.setState(ProcessState.STARTING);
				execution.setIlisToProcess(request.getIlisToProcess());
				
				process.addExecution(execution);
			} else {
				response.setCode(ProcessNotifCode.SESSION_NOT_STARTED);
				return response;
			}
			
		} else {
			response.setCode(ProcessNotifCode.NOT_CREATED);
			return response;
		}
		
		// No immediate reply is returned once the request is sent. The execution waits in STARTING
		// for the edge's STARTED notification.
		return null;
	}

	public static Message stop(ProcessRequest request, ProcessTable processTable, TCPConnectionHandler socket) {
		int processId 			= request.getProcessId();
		int processExecutionId  = request.getProcessExecutionId();
		ProcessNotification response = new ProcessNotification(request.getEquipmentId());
		
		Process process;
		
		response.setRequestUUID(request.getUUID());
		response.setProcessId(processId);
		
		// A non-zero processId selects the process directly, giving NOT_CREATED if it is unknown.
		// With processId 0, the owner is found from the execution id; for example, processId 0
		// with execution 17 uses getByProcessExecutionId(17), giving NOT_STARTED if no process
		// owns it.
		if (processId != 0) {
			process = processTable.getProcessById(processId);
			if (process == null) {
				response.setCode(ProcessNotifCode.NOT_CREATED);
				return response;
			}
		} else {
			process = processTable.getByProcessExecutionId(processExecutionId);
			if (process == null) {
				response.setCode(ProcessNotifCode.NOT_STARTED);
				return response;
			}
		}
		
		// An execution id that does not belong to this process is answered with NOT_STARTED.
		ProcessExecution execution = process.getExecution(processExecutionId);
		if (execution == null) {
			response.setCode(ProcessNotifCode.NOT_STARTED);
			return response;
		}
		
		// STARTED or STARTING moves to STOPPING and forwards the request, with the execution id
		// and the execution's equipment, and then returns null. An already STOPPED execution is
		// answered at once. Any other state, such as STOPPING, returns null without sending.
		switch (execution.getState()) {
			case STARTED:
			case STARTING:
				execution.setState(ProcessExecution.ProcessState.STOPPING);
				request.setProcessId(processExecutionId);
				request.setEquipmentId(execution.getEquipmentId());
				socket.send(request);
				break;
			case STOPPED:
				response.setCode(ProcessNotifCode.STOPPED);
				return response;
			default:
				break;
		}
		
		return null;
	}
	
	/**
	 * Marks the execution STARTED with the local time and fills in process id, execution id and
	 * generic flag. If no process owns the execution id, the notification is returned unchanged.
	 */
	public static Message started(ProcessNotification response, ProcessTable processes) {
		int processExecutionId = response.getProcessExecutionId();
		Process process = processes.getByProcessExecutionId(processExecutionId);
		
		if (process != null) {
			// An owning process is assumed to hold this execution, because getExecution is not
			// null-checked.
			ProcessExecution execution = process.getExecution(processExecutionId);
			execution.setState(ProcessExecution.ProcessState.STARTED);
			execution.setStartTimestamp(new Date());
			
			response.setProcessId(process.getId());
			response.setProcessExecutionId(processExecutionId);
			response.setGeneric(process.isGeneric());
		}
		
		return response;
	}
	
	/**
	 * Mirrors started() but sets STOPPED and a stop time, does not set the generic flag, and
	 * returns null when no process owns the execution.
	 */
	public static Message stopped(ProcessNotification response, ProcessTable processes) {
		int processExecutionId = response.getProcessExecutionId();
		Process process = processes.getByProcessExecutionId(processExecutionId);
		
		if (process != null) {
			ProcessExecution execution = process.getExecution(processExecutionId);
			execution.setState(ProcessExecution.ProcessState.STOPPED);
			execution.setStopTimestamp(new Date());
			
			response.setProcessId(process.getId());
			response.setProcessExecutionId(processExecutionId);
		} else response = null;
		
		return response;
	}
	
	public static Message processDone(ProcessNotification response, ProcessTable processTable) {
		int processExecutionId = response.getProcessExecutionId();
		Process process = processTable.getByProcessExecutionId(processExecutionId);
		
		if (process != null) {
			// Appends the ILIS id with the notification's own timestamp to the execution's
			// processed list. Unlike started and stopped, the state is not changed.
			ProcessExecution execution = process.getExecution(processExecutionId);
			String 				ilisId = response.getIlisId();
			IlisProcessed ilisProcessed	 = new IlisProcessed(ilisId, response.getTimestamp());
			
			execution.addIlisProcessed(ilisProcessed);
		} else return null;
		
		response.setProcessId(process.getId());
		
		return response;
	}
}
