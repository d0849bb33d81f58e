/*
 * Runs a session with the OrbiEdge API as a state machine held in apiState. onStart creates the
 * API threads, may launch the server, and sends CONNECT. Each API notification then moves the
 * session through class creation and loading, equipment creation and start, and default process
 * creation and start, until it reaches STARTED. Requests from other modules are handled only in
 * STARTED; before that they are queued and replayed by setAPIStarted. The equipments map and the
 * processEnCours list track progress, and API results go out as DynamicData lists on
 * measurement_data, maintenance_data and process_data. On a restart, beforeStop and
 * apiMessageTreatmentBeforeStop tear down processes, equipment, classes and the connection, in
 * that order.
 */
package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import com.pridavex.orbitrack.api.orbiedge.Manager;
import com.pridavex.orbitrack.api.orbiedge.business.ClassOrbitrack;
import com.pridavex.orbitrack.api.orbiedge.business.class_orbitrack.XMLParserClass;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisData;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisDataFloat;
import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification.ClassNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification.ConnectNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.EquipmentNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.EquipmentNotification.EquipmentNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisNotification.MessageType;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisRecordsNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification.ProcessNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.RadioEqtNotification;
import com.pridavex.orbitrack.api.orbiedge.request.ClassRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ClassRequest.ClassRequestCode;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest.ConnectRequestCode;
import com.pridavex.orbitrack.api.orbiedge.request.EquipmentRequest;
import com.pridavex.orbitrack.api.orbiedge.request.EquipmentRequest.EquipmentRequestCode;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest.ProcessRequestCode;
import com.pridavex.orbitrack.api.thread.AbstractThread;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.thread.ThreadCode;
import com.pridavex.orbitrack.api.thread.ThreadManager;
import com.pridavex.orbitrack.api.utils.GenericException;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.exceptions.OrbiedgeMonitorStartException;
import com.pridavex.orbitrack.library.managementmodule.ActionEnCours;
import com.pridavex.orbitrack.library.managementmodule.AddManagementActionMessage;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.utils.ProcessIdManager;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Module that turns OrbiEdge API notifications into messages for other modules, and requests from
 * other modules into OrbiEdge API requests.
 */
public class OrbiEdgeMonitor extends com.pridavex.orbitrack.library.modulecommons.Module {
	
	/**
	 * Equipment id of the radio dongle. A default process is created with client id -eqtId, so the
	 * dongle's default process is tracked as -1.
	 */
	public static final int DONGLE_RADIO_ID = 1;
	/**
	 * Equipment id of the Bluetooth link. Its default process is tracked as -2.
	 */
	public static final int BLUETOOTH_ID = 2;
	private static final String DONGLE_NAME = "Dongle 1";
	private static final String BLUETOOTH_NAME = "Bluetooth";
	/**
	 * Default value of bluetooth_default_process. It has no epc attribute, so
	 * checkIsProcessGeneric treats it as a generic process.
	 */
	private static final String BLUETOOTH_DEFAULT_PROCESS_TEMPLATE = "<pro flt=\"bot\" cfg=\"0\">\n"
			+ "\t<lbl>All: ILIS or Continua Connection</lbl>\n"
			+ "\t<des>ILIS+Continua Connection</des>\n"
			+ "\t<ope ena=\"0\" typ=\"rgn\" ref=\"FIE_NICKNAME\"></ope>\n"
			+ "\t<ope ena=\"1\" typ=\"stt\"></ope>\n"
			+ "\t<ope ena=\"0\" typ=\"sle\"></ope>\n"
			+ "\t<ope ena=\"0\" typ=\"reb\"></ope>\n"
			+ "\t<ope ena=\"0\" typ=\"restart\"></ope>\n"
			+ "\t<ope ena=\"0\" typ=\"abort\"></ope>\n"
			+ "</pro>";
	/**
	 * Equipment type sent when creating the Bluetooth equipment, in place of the configured
	 * eqt_typ.
	 */
	private static final int BLUETOOTH_EQT_TYPE = 5;
	
	/**
	 * Current step of the startup or teardown sequence. openConnection sets it to CONNECTING, and
	 * each API notification is dispatched according to it.
	 */
	private ApiState apiState;
	/**
	 * State in force before the first TIMEOUT of a run. It is restored by the next API message
	 * received while in TIMEOUT.
	 */
	private ApiState backup;
	/**
	 * Non-API messages received before STARTED or while stopping. setAPIStarted sends them in
	 * arrival order and then clears the list.
	 */
	private final List<GenericMessage> msgEnAttente = new ArrayList<>();
	/**
	 * Process type passed to createProcess for default processes created when equipment starts.
	 */
	private static final int CONNECTION_PROCESS = 1;
	/**
	 * Process type passed to createProcess for processes requested on the orbiedge_process topic.
	 */
	private static final int OTHER_PROCESS = 0;

	/**
	 * Server process spawned on non-Android systems. stopOrbiedgeWindows destroys it.
	 */
	private Process orbiedgeProcess = null;
	private String environmentVariables;
	private String orbiEdgeServerPath;
	private String orbiedgeServerExeName;
	private boolean orbiedgeServerNoWindow;
	/**
	 * Set after the first radio timeout or COM port error while equipment starts, so only one
	 * RadioScanErrorMessage is sent per run of errors. An equipment STARTED event clears it.
	 */
	private boolean scanErrorSent;
	
	/**
	 * Session id from the CONNECTED notification, echoed in later CONNECT and DISCONNECT requests.
	 * It is 0 before the first connection.
	 */
	private int session_id;
	
	/**
	 * Classes requested from the API. It starts at 1 for master class 0 and grows by one for each
	 * extra class found in static data.
	 */
	private int nbClasses = 1;
	/**
	 * Count of ClassNotification messages received in CREATING_CLASSES, whatever their code.
	 */
	private int nbClassesCrees = 0;
	/**
	 * Count of LOADED, NOT_LOADED or NOT_CREATED notifications received in LOADING_CLASSES.
	 */
	private int nbClassesChargees = 0;
	/**
	 * Ids of the classes created. They are loaded together, and beforeStop deletes them when
	 * restarting.
	 */
	private List<Integer> classesId = new ArrayList<>();
	
	/**
	 * One entry per OrbiEdge process known to this module, linking its API id, the id the
	 * requester gave it, its equipment and its running execution ids.
	 */
	private List<SuiviProcess> processEnCours = new ArrayList<>();
	/**
	 * Per-equipment progress, keyed by equipment id. Many transitions wait until no entry is left
	 * in a given state.
	 */
	private Map<Integer, EquipmentStartState> equipments;
	/**
	 * Parameters of equipment created through start_equipment with an id other than 1 or 2. They
	 * are looked up when that equipment starts, to find its default process.
	 */
	private Map<Integer, EquipmentParams> added_eqts;
	/**
	 * Extra equipment parsed from the multi_eqts configuration entry, or null when that entry is
	 * absent.
	 */
	private EquipmentParams[] eqts;
	/**
	 * API process ids of default processes answered in CREATING_PROC. Being a set, a repeated
	 * notification for the same id is counted once.
	 */
	private Set<Integer> defaultProcessesIds;
	/**
	 * Maps each default process id to the equipment it was created for, so STARTING_PROC can start
	 * it on that equipment.
	 */
	private Map<Integer, Integer> defaultProcessEqtIds;
	/**
	 * Number of default processes requested. CREATING_PROC ends when defaultProcessesIds reaches
	 * this size.
	 */
	private int nbDefaultProcesses;

	// conf
	private boolean addinetActive;
	private boolean btActive;
	private String addinetPort;
	private String addinetPort2 = null;
	private int eqtTyp;
	private Integer addinetRate;
	private String orbiedgeHost;
	private Integer orbiedgePort;
	private boolean manageOrbiedgeServer;
	private long heartbeatMaxDelay;
	private String addinetDefaultProcess;
	private String bluetoothDefaultProcess;
	private long watchdog;
	
	/**
	 * Detects an epc attribute with at least one word character, in any letter case. For example,
	 * epc="3A0F" matches, while epc="" does not.
	 */
	private final Pattern ptn = Pattern.compile("epc=\"\\w+?\"", Pattern.CASE_INSENSITIVE);
	
	public OrbiEdgeMonitor() throws Exception {
		// Configuration and state are filled later by readConfiguration and onStart.
		super();
	}

	@Override
	public void onMessageReceived(GenericMessage message) {
		try {
			if (message instanceof APIMessage) {
				// While stopping, API notifications only drive the teardown chain; the startup
				// state machine is bypassed.
				if (isStopping()) {
					apiMessageTreatmentBeforeStop((APIMessage) message);
				} else {
					try {
						apiMessageTreatment((APIMessage) message);
					} catch (OrbiedgeMonitorStartException e) {
						// A failure to create equipment is reported as orbiedge_start_error rather
						// than treated as a generic error.
						sendMessage(new GenericMessage("orbiedge_start_error", this.getModuleId(), null, e));
					}
				}
			} else {
				// Non-API messages that arrive before the API is STARTED, or while the module
				// stops, are queued in msgEnAttente. setAPIStarted replays them after the next start.
				switch (isStopping() ? ApiState.STOPPED : apiState) {
				case STARTED:
					OTMessageTreatment(message);
					break;
				default:
					msgEnAttente.add(message);
					break;
				}
			}
		} catch (Exception e) {
			// Only requests from other modules get an error reply, addressed to their sender and
			// linked to the failed message's id. API notification errors are only logged.
			getLogger().error("", e);
			// Message d'erreur envoye au module emetteur du message source
			// Remarque : l'exception est jointe au message
			if (!(message instanceof APIMessage)) {
				final GenericMessage ackMessage = new GenericMessage("orbiedgemonitor_acknowledgement_error", this.getModuleId(), message.getMessageSource(), e);
				ackMessage.setAnswerToMessageWithId(message.getId());
				this.sendMessage(ackMessage);
			}
		}
	}
	
	@Override
	public List<StaticData> getDefaultConfiguration() {
		List<StaticData> defaultConfig = new ArrayList<>();
		String id = "component_" + this.getModuleId();
		defaultConfig.add(new StaticData(id, "addinet_active", String.valueOf(Config.ADDINET_ACTIVE)));
		defaultConfig.add(new StaticData(id, "bt_active", String.valueOf(Config.BT_ACTIVE)));
		defaultConfig.add(new StaticData(id, "addinet_mode", Config.ADDINET_MODE));
		defaultConfig.add(new StaticData(id, "bt_mode", Config.BT_MODE));
		defaultConfig.add(new StaticData(id, "addinet_devs", Config.ADDINET_DEVS));
		defaultConfig.add(new StaticData(id, "bt_devs", Config.BT_DEVS));
		defaultConfig.add(new StaticData(id, "eqt_typ", Integer.toString(Config.EQUIPEMENT_TYPE)));
		defaultConfig.add(new StaticData(id, "addinet_port", Config.ADDINET_PORT));
		defaultConfig.add(new StaticData(id, "addinet_port2", Config.ADDINET_PORT2));
		defaultConfig.add(new StaticData(id, "addinet_rate", Config.ADDINET_RATE.toString()));
		defaultConfig.add(new StaticData(id, "heartbeat_max_delay", Config.HEART_BEAT_MAX_DELAY.toString()));
		defaultConfig.add(new StaticData(id, "orbiedge_host", Config.ORBIEDGE_HOST));
		defaultConfig.add(new StaticData(id, "orbiedge_port", String.valueOf(Config.ORBIEDGE_PORT)));
		defaultConfig.add(new StaticData(id, "manage_orbiedge_server", String.valueOf(EnvironmentConfig.MANAGE_ORBIEDGE_SERVER)));
		defaultConfig.add(new StaticData(id, "orbiedge_no_window", String.valueOf(EnvironmentConfig.OES_NO_WINDOW)));
		defaultConfig.add(new StaticData(id, "orbiedge_windows_path", String.valueOf(EnvironmentConfig.OES_PATH)));
		defaultConfig.add(new StaticData(id, "orbiedge_windows_exe_name", EnvironmentConfig.OES_PROCESS_NAME));
		defaultConfig.add(new StaticData(id, "environment_variables", EnvironmentConfig.ENVIRONMENT_VARIABLES));
		if (Config.defaultProcessTemplateIlis != null) defaultConfig.add(new StaticData(id, "addinet_default_process", Config.defaultProcessTemplateIlis));
		defaultConfig.add(new StaticData(id, "bluetooth_default_process", BLUETOOTH_DEFAULT_PROCESS_TEMPLATE));
		defaultConfig.add(new StaticData(id, "orbiedge_watchdog", String.valueOf(Config.orbiedge_watchdog)));
		if (Config.MULTI_EQUIPMENT != null) defaultConfig.add(new StaticData(id, "multi_eqts", Config.MULTI_EQUIPMENT));
		return defaultConfig;
  }

	@Override
	public void readConfiguration(List<StaticData> configuration) {
		if (configuration != null) {
			for (StaticData conf:configuration) {
				if (conf.getKey().equals("addinet_active")) {
					addinetActive = Boolean.parseBoolean(conf.getValue());
				} else if (conf.getKey().equals("bt_active")) {
					btActive = Boolean.parseBoolean(conf.getValue());
				} else if (conf.getKey().equals("addinet_port")) {
					addinetPort = conf.getValue();
				} else if (conf.getKey().equals("addinet_port2")) {
					addinetPort2 = conf.getValue();
				}  else if (conf.getKey().equals("eqt_typ")) {
					eqtTyp = Integer.parseInt(conf.getValue());
				} else if (conf.getKey().equals("addinet_rate")) {
					try {
						addinetRate = Integer.parseInt(conf.getValue());
					} catch (NumberFormatException e) {
						getLogger().error("", e);
						addinetRate = Config.ADDINET_RATE;
					}
				} else if (conf.getKey().equals("orbiedge_host")) {
					orbiedgeHost = conf.getValue();
				}else if (conf.getKey().equals("orbiedge_port")) {
					try {
						orbiedgePort = Integer.parseInt(conf.getValue());
					} catch (NumberFormatException e) {
						getLogger().error("", e);
						orbiedgePort = Config.ORBIEDGE_PORT;
					}
				} else if(conf.getKey().equals("manage_orbiedge_server")) {
					manageOrbiedgeServer = Boolean.parseBoolean(conf.getValue());
				} else if(conf.getKey().equals("heartbeat_max_delay")) {
					try {
						heartbeatMaxDelay = Long.parseLong(conf.getValue());
					} catch (NumberFormatException e) {
						getLogger().error("", e);
						// The Config default is narrowed with intValue and then widened back to
						// long.
						heartbeatMaxDelay = Config.HEART_BEAT_MAX_DELAY.intValue();
					}
				} else if(conf.getKey().equals("orbiedge_no_window")) {
					orbiedgeServerNoWindow = Boolean.parseBoolean(conf.getValue());
				} else if(conf.getKey().equals("orbiedge_windows_path")) {
					orbiEdgeServerPath = conf.getValue();
				} else if(conf.getKey().equals("orbiedge_windows_exe_name")) {
					orbiedgeServerExeName = conf.getValue();
				} else if(conf.getKey().equals("environment_variables")) {
					environmentVariables = conf.getValue();
				} else if(conf.getKey().equals("addinet_default_process")) {
					addinetDefaultProcess = conf.getValue();
				} else if(conf.getKey().equals("bluetooth_default_process")) {
					bluetoothDefaultProcess = conf.getValue();
				} else if(conf.getKey().equals("orbiedge_watchdog")) {
					watchdog = Long.parseLong(conf.getValue());
				} else if(conf.getKey().equals("multi_eqts")) {
					// EquipmentParams.parse turns the raw multi_eqts text into the extra equipment
					// list.
					eqts = EquipmentParams.parse(conf.getValue());
				}
			}
		}
	}

	@Override
	public void onStart() throws Exception {
		nbClasses = 1;
		nbClassesCrees = 0;
		nbClassesChargees = 0;
		classesId = new ArrayList<>();
		processEnCours = new ArrayList<>();
		equipments = new HashMap<>(2);
		added_eqts = new HashMap<>();
		defaultProcessesIds = new HashSet<>();
		defaultProcessEqtIds = new HashMap<>();
		
		// On initialise l'API OrbiEdge
		final List<AbstractThread> listeThreadEtid = new ArrayList<>(2);
		listeThreadEtid.add(new Manager("OC", ThreadCode.THREAD_ID_OC));
		listeThreadEtid.add(new Gateway("Gateway", ThreadCode.THREAD_ID_APPLI));

		// The Manager and the Gateway are registered together. Requests sent to THREAD_ID_OC go to
		// the Manager, and notifications come back through the Gateway.
		ThreadManager.getInstance().systemInit(listeThreadEtid);

		// On Android, startOrbiedgeServer returns only once the heartbeat answers, so CONNECT is
		// sent after the server is up. On other systems it returns as soon as the process is
		// spawned.
		if (manageOrbiedgeServer) {
			// Demarrage de Orbiedge Server
			startOrbiedgeServer();
		}
		
		openConnection();
	}

	@Override
	public boolean beforeStop(boolean mustRestart) {
		if (mustRestart) {
			// Arrêt et suppression de tous les process suivis
			stopAndDeleteProcessForEquipment(null);
			// Arrêt de la connexion s'il n'y a plus d'equipements, sinon arrêt ou suppression des equipements
			if (allEquipmentsAreDeleted()) {
				stopServerConnection();
			} else {
				for (Entry<Integer, EquipmentStartState> eqt : equipments.entrySet()) {
					final int eqtId = eqt.getKey();
					switch (eqt.getValue()) {
					case STOPPED: 
						deleteEquipment(eqtId); 
 						break;
 					default:
 						stopEquipment(eqtId); 
 					}
				}
			}
			
			// Suppression de toutes les classes
			for (int classeId : classesId) {
				deleteClasse(classeId);
			}
		}
		
		// In CONNECTING no equipment exists yet, and in DISCONNECTED no reply can come, so the API
		// is terminated at once rather than waiting for notifications.
		if (apiState == ApiState.CONNECTING || apiState == ApiState.DISCONNECTED) {
			terminateApi();
		}
				
		return apiState != ApiState.STOPPED && apiState != ApiState.DISCONNECTED;
	}
	
	/**
	 * Continues teardown one notification at a time. STARTED leads to a stop request, STOPPED to a
	 * delete request and to dropping the equipment's tracked processes, and DELETED, once every
	 * equipment is deleted, to closing the connection. The equipment state is stored in static
	 * data before each step.
	 */
	private void apiMessageTreatmentBeforeStop(APIMessage msg) {
		if (msg.getPayload() instanceof EquipmentNotification) {
			EquipmentNotification payload = (EquipmentNotification) msg.getPayload();
			if (payload != null) {
				int eqtId = payload.getEqtId();
				getLogger().debug(payload.getCode() + " EQUIPMENT");
				try {
					StaticDataModule.insertSingleInStaticDataDB(getModuleId(), "eqt_state_"
							+ eqtId, payload.getCode().toString()); // on l'enregistre dans les StaticData
				} catch (Exception e) {
					getLogger().error("Unable to update eqt state in static database",
							e);
				}
				switch (payload.getCode()) {
				case STARTED:
					// On arrête l'equipement
						equipments.put(eqtId, EquipmentStartState.STARTED);
						stopEquipment(eqtId);
					break;
				case STOPPED:
						equipments.put(eqtId, EquipmentStartState.STOPPED);
						deleteEquipment(eqtId);
						removeProcessByEquipment(eqtId);
					break;
				case DELETED:
					equipments.put(eqtId, EquipmentStartState.DELETED);
					if (allEquipmentsAreDeleted()) {
						stopServerConnection();
					}
					break;
				default:
					// rien
				}
			}
		} else if (msg.getPayload() instanceof ConnectNotification) {
			ConnectNotification payload = (ConnectNotification) msg.getPayload();
			// After a disconnection, equipment not yet deleted gets a delete request. Otherwise
			// the threads are terminated.
			if (payload.getCode() == ConnectNotifCode.DISCONNECTED) {
				getLogger().debug("API State => DISCONNECTED");
				apiState = ApiState.DISCONNECTED;
				if (allEquipmentsAreDeleted()) {
					terminateApi();
				} else {
					for (Integer eqtId : equipments.keySet()) {
						deleteEquipment(eqtId);
					}
				}
			}
		}
	}
	
	/**
	 * When the link is still open, a DISCONNECT request is sent instead. Its DISCONNECTED
	 * notification reaches apiMessageTreatmentBeforeStop, which then calls terminateApi because
	 * all equipment is already deleted.
	 */
	private void stopServerConnection() {
		// Once disconnected, no DISCONNECT request is sent. The state goes straight to STOPPED
		// and the API threads are terminated.
		if (apiState == ApiState.DISCONNECTED) {
			if (manageOrbiedgeServer) {
				stopOrbiedgeServer();
			}
			apiState = ApiState.STOPPED;
			ThreadManager.getInstance().systemTerminate();
		} else {
			try {
				closeConnection();
			} catch (Exception e) {
				getLogger().error("", e);
			}
		}
	}
	
	/**
	 * A null eqtId selects every tracked process. For each match, every execution is stopped and
	 * the process is deleted. The entries stay in processEnCours; they are removed by later
	 * notifications.
	 */
	private void stopAndDeleteProcessForEquipment(Integer eqtId) {
		final List<Integer> cancelledOTProcessId = new ArrayList<>();
		for(SuiviProcess process : processEnCours) {
			if (eqtId == null || process.getEquipmentId() == eqtId) {
				for (Integer execId : process.getExecutionsId()) {
					stopProcess(process.getOEProcessId(), execId);
				}
				// Default processes carry the negative id -eqtId, so only processes requested by
				// other modules are reported as cancelled.
				if (process.getOTProcessId() >=0 ) {
					cancelledOTProcessId.add(process.getOTProcessId());
				}
				deleteProcess(process.getOEProcessId());
			}
		}
		if (!cancelledOTProcessId.isEmpty()) {
			// Requesters are told which of their process ids were cancelled, in a single message,
			// and only when there is at least one.
			sendMessage(new CancelledProcessBeforeStop(cancelledOTProcessId));
		}
	}
	
	/**
	 * Stops the managed server if configured, marks the API STOPPED and ends the API threads. No
	 * further notification is expected after this.
	 */
	private void terminateApi() {
		if (manageOrbiedgeServer) {
			stopOrbiedgeServer();
		}
		apiState = ApiState.STOPPED;
		ThreadManager.getInstance().systemTerminate();
	}
	
	/**
	 * Returns true on an empty map as well as when every entry is DELETED.
	 */
	private boolean allEquipmentsAreDeleted() {
		for (EquipmentStartState state : equipments.values()) {
			if (state != EquipmentStartState.DELETED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Records "starting" in static data and sends CONNECT. apiState is set to CONNECTING before
	 * sending, so the reply is dispatched in the CONNECTING branch.
	 */
	private void openConnection() throws Exception {
		StaticDataModule.insertSingleInStaticDataDB(getModuleStaticId(), "orbiedge_state", "starting");
		ConnectRequest connectReq = new ConnectRequest();
		connectReq.setClientId("THREAD_ID_APPLI");
		connectReq.setAddress(orbiedgeHost);
		connectReq.setSsid(session_id);
		connectReq.setCode(ConnectRequestCode.CONNECT);
		connectReq.setSender(ThreadCode.THREAD_ID_APPLI);
		connectReq.setRecipient(ThreadCode.THREAD_ID_OC);
		connectReq.setPort(orbiedgePort);
		connectReq.setWatchdog(watchdog);
		apiState = ApiState.CONNECTING;
		ThreadManager.getInstance().sendMessage(connectReq);
	}
	
	/**
	 * Records "stopped" in static data and sends DISCONNECT for the current session. The outcome
	 * arrives later as a ConnectNotification.
	 */
	public void closeConnection() throws DatabaseConnectionException, SQLException, GenericException {
		StaticDataModule.insertSingleInStaticDataDB(getModuleStaticId(), "orbiedge_state", "stopped");
		final ConnectRequest connectReq = new ConnectRequest();
		connectReq.setCode(ConnectRequestCode.DISCONNECT);
		connectReq.setSender(ThreadCode.THREAD_ID_APPLI);
		connectReq.setRecipient(ThreadCode.THREAD_ID_OC);
		connectReq.setSsid(session_id);
		ThreadManager.getInstance().sendMessage(connectReq);
	}
	
	/**
	 * Marks the equipment NOT_CREATED before sending, because CREATING_EQT waits until no entry is
	 * in that state. If sending fails, the error is only logged and the entry stays NOT_CREATED.
	 */
	private void createEquipment(String eqtName, Integer eqtId, Integer eqtType, Integer datebps, String comPort) {
		final EquipmentRequest eqtReq = new EquipmentRequest();
		eqtReq.setCode(EquipmentRequestCode.CREATE_EQT);
		eqtReq.setEquipmentType(eqtType);
		eqtReq.setEquipmentId(eqtId);
		eqtReq.setEquipmentName(eqtName);
		eqtReq.setIsmDataRateBps(datebps);
		eqtReq.setSender(ThreadCode.THREAD_ID_APPLI);
		eqtReq.setRecipient(ThreadCode.THREAD_ID_OC);
		eqtReq.setIsmComPort(comPort);
		eqtReq.setIsmComPort2(null);
		equipments.put(eqtId, EquipmentStartState.NOT_CREATED);
		try {
			ThreadManager.getInstance().sendMessage(eqtReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Variant that also sends a second COM port. It is used for the dongle when addinet_port2 is
	 * configured.
	 */
	private void createEquipment(String eqtName, int eqtId, int eqtType, Integer datebps, String comPort, String comPort2) {
		final EquipmentRequest eqtReq = new EquipmentRequest();
		eqtReq.setCode(EquipmentRequestCode.CREATE_EQT);
		eqtReq.setEquipmentType(eqtType);
		eqtReq.setEquipmentId(eqtId);
		eqtReq.setEquipmentName(eqtName);
		eqtReq.setIsmDataRateBps(datebps);
		eqtReq.setSender(ThreadCode.THREAD_ID_APPLI);
		eqtReq.setRecipient(ThreadCode.THREAD_ID_OC);
		eqtReq.setIsmComPort(comPort);
		eqtReq.setIsmComPort2(comPort2);
		equipments.put(eqtId, EquipmentStartState.NOT_CREATED);
		try {
			ThreadManager.getInstance().sendMessage(eqtReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * The outcome comes back as an EquipmentNotification. A send failure is only logged.
	 */
	private void startEquipment(Integer eqtId) {
		final EquipmentRequest eqtReq = new EquipmentRequest();
		eqtReq.setCode(EquipmentRequestCode.START_EQT);
		eqtReq.setEquipmentId(eqtId);
		eqtReq.setSender(ThreadCode.THREAD_ID_APPLI);
		eqtReq.setRecipient(ThreadCode.THREAD_ID_OC);
		try {
			ThreadManager.getInstance().sendMessage(eqtReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Used both in normal operation and during teardown. The STOPPED notification that follows
	 * triggers deletion.
	 */
	private void stopEquipment(Integer eqtId) {
		final EquipmentRequest eqtReq = new EquipmentRequest();
		eqtReq.setCode(EquipmentRequestCode.STOP_EQT);
		eqtReq.setEquipmentId(eqtId);
		eqtReq.setSender(ThreadCode.THREAD_ID_APPLI);
		eqtReq.setRecipient(ThreadCode.THREAD_ID_OC);
		try {
			ThreadManager.getInstance().sendMessage(eqtReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * The DELETED notification that follows marks the equipment DELETED in equipments.
	 */
	private void deleteEquipment(Integer eqtId) {
		final EquipmentRequest eqtReq = new EquipmentRequest();
		eqtReq.setCode(EquipmentRequestCode.DELETE_EQT);
		eqtReq.setEquipmentId(eqtId);
		eqtReq.setSender(ThreadCode.THREAD_ID_APPLI);
		eqtReq.setRecipient(ThreadCode.THREAD_ID_OC);
		try {
			ThreadManager.getInstance().sendMessage(eqtReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * The description is the class XML from static data. The reply is counted in CREATING_CLASSES.
	 */
	private void createClass(Integer classId, String description) {
		final ClassRequest classReq = new ClassRequest();
		classReq.setClassId(classId);
		classReq.setCode(ClassRequestCode.CREATE);
		classReq.setDescription(description);
		classReq.setSender(ThreadCode.THREAD_ID_APPLI);
		classReq.setRecipient(ThreadCode.THREAD_ID_OC);
		
		try {
			ThreadManager.getInstance().sendMessage(classReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Sent for every class at once after all creations have answered. The replies are counted in
	 * LOADING_CLASSES.
	 */
	private void loadClass(Integer classId) {
		final ClassRequest classReq = new ClassRequest();
		classReq.setClassId(classId);
		classReq.setCode(ClassRequestCode.LOAD);
		classReq.setSender(ThreadCode.THREAD_ID_APPLI);
		classReq.setRecipient(ThreadCode.THREAD_ID_OC);
		
		try {
			ThreadManager.getInstance().sendMessage(classReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Sent only from beforeStop when restarting.
	 */
	private void deleteClasse(Integer classId) {
		final ClassRequest classReq = new ClassRequest();
		classReq.setClassId(classId);
		classReq.setCode(ClassRequestCode.DELETE);
		classReq.setSender(ThreadCode.THREAD_ID_APPLI);
		classReq.setRecipient(ThreadCode.THREAD_ID_OC);
		
		try {
			ThreadManager.getInstance().sendMessage(classReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	// Un process est générique s'il ne cible aucun EPC
	private boolean checkIsProcessGeneric(String cmdDescription) {
		Matcher m = null;
		m = ptn.matcher(cmdDescription);
		
		// No epc match means generic. For example, a template with only typ and ref attributes
		// returns true.
		return !m.find();
	}
	
	/**
	 * client_oepro_id is -eqtId for a default process, or the oepro id from the requester. It
	 * comes back in the CREATED notification, where it identifies default processes and is stored
	 * as the process's OT id.
	 */
	private void createProcess(Integer communicationTyp, String cmdDescription, Integer client_oepro_id, int eqtId) {
		boolean isGeneric = checkIsProcessGeneric(cmdDescription);
		
		final ProcessRequest processReq = new ProcessRequest(isGeneric);

		processReq.setCode(ProcessRequestCode.CREATE_PROC);
		processReq.setRecipient(ThreadCode.THREAD_ID_OC);
		processReq.setSender(ThreadCode.THREAD_ID_APPLI);
		processReq.setTemplateDefinition(cmdDescription);
		processReq.setType(communicationTyp);
		processReq.setClientProcessId(client_oepro_id);
		processReq.setEquipmentId(eqtId);
		try {
			ThreadManager.getInstance().sendMessage(processReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * The equipment id tells the API where to run the process. The reply is a ProcessNotification
	 * with code STARTED.
	 */
	private void startProcess(Integer processId, Integer eqtId) {
		final ProcessRequest processReq = new ProcessRequest();
		processReq.setCode(ProcessRequestCode.START_PROC);
		processReq.setRecipient(ThreadCode.THREAD_ID_OC);
		processReq.setSender(ThreadCode.THREAD_ID_APPLI);
		processReq.setProcessId(processId);
		processReq.setEquipmentId(eqtId);

		try {
			ThreadManager.getInstance().sendMessage(processReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Stops one execution of a process. Callers loop over every execution id tracked for that
	 * process.
	 */
	private void stopProcess(Integer processId, Integer processExecutionId) {
		final ProcessRequest processReq = new ProcessRequest();
		processReq.setCode(ProcessRequestCode.STOP_PROC);
		processReq.setRecipient(ThreadCode.THREAD_ID_OC);
		processReq.setSender(ThreadCode.THREAD_ID_APPLI);
		processReq.setProcessId(processId);
		processReq.setProcessExecutionId(processExecutionId);

		try {
			ThreadManager.getInstance().sendMessage(processReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Removes the process from the API. The tracked entry is dropped separately, by
	 * removeProcessExecution or removeProcessByEquipment.
	 */
	private void deleteProcess(Integer processId) {
		final ProcessRequest processReq = new ProcessRequest();
		processReq.setCode(ProcessRequestCode.DELETE_PROC);
		processReq.setRecipient(ThreadCode.THREAD_ID_OC);
		processReq.setSender(ThreadCode.THREAD_ID_APPLI);
		processReq.setProcessId(processId);

		try {
			ThreadManager.getInstance().sendMessage(processReq);
		} catch (GenericException e) {
			getLogger().error("", e);
		}
	}
	
	/**
	 * Posts a reboot action for this module to the management module. It is used on disconnection
	 * and when equipment fails to start.
	 */
	private void rebootSelf() {
		ActionEnCours action = new ActionEnCours(getModuleId(), "reboot");
		this.sendMessage(new AddManagementActionMessage(null, action));
	}
	
	/**
	 * Connection notifications are checked first, whatever the current state. TIMEOUT, OPEN_FAILED
	 * and DISCONNECTED return early after telling other modules about the socket state.
	 */
	private void apiMessageTreatment(APIMessage msg) throws Exception {
		// Le message peut correspondre à un changement d'état de la connexion
		if (msg.getPayload() instanceof ConnectNotification) {
			ConnectNotification payload = (ConnectNotification) msg.getPayload();
			if (payload.getCode() == ConnectNotifCode.TIMEOUT) {
				getLogger().warn("API State => TIMEOUT");
				// Only the first of several timeouts saves the state, so repeated timeouts do not
				// overwrite backup with TIMEOUT.
				if (apiState != ApiState.TIMEOUT) {
					backup = apiState;
				}
				apiState = ApiState.TIMEOUT;
				sendMessage(new SocketConnectionMessage(
						new SocketConnectionMessage.DisconnectionMsgPayload(orbiedgeHost, orbiedgePort, SocketState.TIMEOUT)));
				return;
			} else if (payload.getCode() == ConnectNotifCode.OPEN_FAILED) {
				sendMessage(new SocketConnectionMessage(
						new SocketConnectionMessage.DisconnectionMsgPayload(orbiedgeHost, orbiedgePort, SocketState.CONNECTION_ERROR)));
				return;
			} else if (payload.getCode() == ConnectNotifCode.DISCONNECTED) {
				getLogger().warn("API State => DISCONNECTED");
				apiState = ApiState.DISCONNECTED;
				sendMessage(new SocketConnectionMessage(
						new SocketConnectionMessage.DisconnectionMsgPayload(orbiedgeHost, orbiedgePort, SocketState.DISCONNECTION)));
				rebootSelf();
				return;
			}
		} 
		// Le message peut correspondre à l'échec du démarrage d'un radio
		if (msg.getPayload() instanceof EquipmentNotification) {
			EquipmentNotification payload = (EquipmentNotification) msg.getPayload();
			// Processing continues into the state switch after the reboot request, so the
			// notification is still dispatched.
			if (payload.getCode() == EquipmentNotifCode.NOT_STARTED){
				rebootSelf();
			}
		}
		
		switch (apiState) {
			case STARTED: treatMessageWhenEquipmentStarted(msg);break;
			case CONNECTING:
				if (msg.getPayload() instanceof ConnectNotification) {
					ConnectNotification message = (ConnectNotification) msg.getPayload();
					getLogger().debug(message.getCode().toString());
					if (message.getCode() == ConnectNotifCode.IN_PROGRESS)
						break;
					else if (message.getCode() == ConnectNotifCode.CONNECTED) {
						// From here on, ClassNotification messages are counted against nbClasses.
						apiState = ApiState.CREATING_CLASSES;
						session_id = message.getSsid();
						StaticDataModule.insertSingleInStaticDataDB(getModuleStaticId(), "orbiedge_state",
								"started"); // on précise que le statut d'API est started pour l'afficher dans l'interface

						StaticData classOrbiTrackXML = StaticDataModule.getSingleStaticData("orbiedge_classes", "0");
						// Class 0 is always created first, from static data or from this built-in
						// description.
						if (classOrbiTrackXML == null) {
							// classe par défaut si elle est absente des StaticData
							classOrbiTrackXML = new StaticData("orbiedge_classes", "0",
									"<cla id=\"0\"><lbl>ILIS</lbl><des>ILIS</des><mst><fie id=\"FIE_NICKNAME\" adr=\"10E0\" role=\"nickname\"><lbl>nickname-32</lbl><des>nickname, 32 text octets</des><dat typ=\"str\" len=\"32\"></dat></fie><fie id=\"CONFIG_VERSION\" adr=\"1100\"><lbl>class identifier</lbl><dat typ=\"uint16\" /></fie><fie id=\"EPC_CODE\" adr=\"1102\" role=\"epc\"><lbl>EPC code</lbl><dat typ=\"hex\" len=\"12\" uni=\"12 octets\" /></fie><fie id=\"STA_LAST_PAGE\" adr=\"110E\"><lbl>index of last page of Static Memory Area</lbl><dat typ=\"int16\" uni=\"0 to 510\"><VuDef>254</VuDef></dat></fie><fie id=\"DYN_FIRST_PAGE\" adr=\"1110\"><lbl>index of first page of Dynamic Memory Area</lbl><dat typ=\"int16\" uni=\"index of last Static Page + 1 to 511\"><VuDef>255</VuDef></dat></fie><fie id=\"DYN_LAST_PAGE\" adr=\"1112\"><lbl>index of last page of Dynamic Memory Area</lbl><dat typ=\"int16\" uni=\"index of first Dynamic Page to 511\"><VuDef>511</VuDef></dat></fie><fie id=\"FIE_DEEPSLEEP\" adr=\"1114\"><lbl>Deep Sleep</lbl><des>Deep Sleep Flag</des><dat typ=\"uint8\"></dat></fie><fie id=\"NEW_SOFT_FILE\" adr=\"3000\"><lbl>Download New software (32K)</lbl><des>Download New software (32K)</des><dat typ=\"fil\" len=\"8\"></dat></fie><fie id=\"BOOT_LDR_RESTART\" adr=\"f000\"><lbl>Execute new software</lbl><dat typ=\"uint8\" /></fie><fie id=\"WAKEUP_PERIOD\" adr=\"1116\"><lbl>measurement wakeup period</lbl><dat typ=\"uint16\" uni=\"s\"><VuDef>10</VuDef></dat></fie><fie id=\"FORCE_SAVE_COUNT\" adr=\"1118\"><lbl>forced save and transmission reason</lbl><dat typ=\"uint16\" uni=\"count of measurements\"><VuDef>2</VuDef></dat></fie><fie id=\"ISM_MODE\" adr=\"111A\"><lbl>Radio transmission mode</lbl><dat typ=\"uint8\" uni=\"on/off\"><VuDef>1</VuDef></dat></fie><fie id=\"MAX_RETRIES_TRANSMIT\" adr=\"111B\"><lbl>Count of transmission retrials</lbl><dat typ=\"uint8\"><VuDef>1</VuDef></dat></fie><fie id=\"RFID_MAX_WAIT\" adr=\"1127\"><lbl>RFID signal check period</lbl><dat typ=\"uint8\" uni=\"10 ms\"><VuDef>50</VuDef></dat></fie><fie id=\"RFID_CHECK_DURATION\" adr=\"1129\"><lbl>RFID signal check duration</lbl><dat typ=\"uint8\" uni=\"100 us\"><VuDef>2</VuDef></dat></fie><fie id=\"BATTERY_THRESHOLD\" adr=\"112E\"><lbl>battery threshold</lbl><dat typ=\"uint16\"><VuDef>23593</VuDef></dat></fie><fie id=\"L2_MYADDRESS\" adr=\"1000\"><lbl>layer 2 radio address</lbl><dat typ=\"hex\" len=\"3\" uni=\"3 octets\" /></fie><fie id=\"L2_NETADDRESS\" adr=\"1003\"><lbl>layer 2 network address</lbl><dat typ=\"hex\" len=\"3\" uni=\"3 octets\" /></fie><fie id=\"L2_MAXRETRY\" adr=\"1006\"><lbl>layer 2 max retry</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_WAITACQTIMEOUT\" adr=\"1007\"><lbl>layer 2 wait acq. timeout</lbl><dat typ=\"uint8\"/></fie> <fie id=\"L2_SEQSTORE\" adr=\"1008\"><lbl>layer 2 sequence store</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_SEARCHABLE\" adr=\"1009\"><lbl>layer 2 searchable</lbl><dat typ=\"uint8\"/></fie><fie id=\"L2_AUTOADDRESS\" adr=\"100A\"><lbl>layer 2 automatic address</lbl><dat typ=\"uint8\"/></fie><fie id=\"L7_PARAMETERS\" adr=\"1100\"><lbl>layer 7 parameters</lbl><dat typ=\"hex\" len=\"64\" uni=\"64 octets\" /></fie><fie id=\"L2_PARAMETERS\" adr=\"1000\"><lbl>Layer 2 parameters</lbl><dat typ=\"hex\" len=\"16\" uni=\"16 octets\" /></fie><fie id=\"CLASS_XML_FILE\" adr=\"1D000\" role=\"class_xml\"><lbl>class description</lbl><dat typ=\"fil\" len=\"6\"/></fie><fie id=\"DYN_REC_DEF_START_16\" adr=\"FF000\"><lbl>16 first Dynamic Records starting at 0xFF000</lbl><dat typ=\"hex\" len=\"144\"/></fie><fie id=\"ESM_REBOOTS_COUNTER\" adr=\"800001\"><lbl>ESM, reboots counter</lbl><dat typ=\"uint8\"></dat></fie><fie id=\"ESM_TIME_UNIX\" adr=\"800002\"><lbl>ESM, ilis time</lbl><dat typ=\"tstamp\"></dat></fie><fie id=\"ESM_LASTREC_PAGE\" adr=\"800006\"><lbl>ESM, page of last record</lbl><dat typ=\"hex\" len=\"2\"></dat></fie><fie id=\"ESM_LASTREC_IDX\" adr=\"800008\"><lbl>ESM, index of last record</lbl><dat typ=\"hex\" len=\"2\"></dat></fie><fie id=\"DEEP_SLEEP_FLAG\" adr=\"800024\"><lbl>Deep sleep</lbl><dat typ=\"uint8\"></dat></fie></mst><sens></sens><comp></comp><mdy></mdy><msgs></msgs></cla>");
						}
						
						final List<StaticData> classesXML = StaticDataModule.getStaticData("orbiedge_classes", null);
						// création de la classe maître
						createClass(Integer.valueOf(classOrbiTrackXML.getKey()), classOrbiTrackXML.getValue());
						classesId.add(0);
						if (classesXML != null) {
							// création des classes supplémentaires
							for (StaticData classOrbiTrack : classesXML) {
								// Class 0 is skipped because the master class was already created
								// above.
								if (!classOrbiTrack.getKey().equals("0")) {
									createClass(Integer.valueOf(classOrbiTrack.getKey()), classOrbiTrack.getValue());
									nbClasses++;
									classesId.add(Integer.valueOf(classOrbiTrack.getKey()));
								}
							}
						}
					} else {
						// Any other connection code leaves the state at CONNECTING and records
						// "error" in static data.
						StaticDataModule.insertSingleInStaticDataDB(getModuleStaticId(), "orbiedge_state",
								"error"); // on précise que le statut d'API est error
					}
				}
				break;
			case CREATING_CLASSES:
				if (msg.getPayload() instanceof ClassNotification) {
					ClassNotification payload = (ClassNotification) msg.getPayload();

					if (payload != null) {
						getLogger().debug(payload.getCode().toString() + " CLASS " + payload.getClassId());
						nbClassesCrees++;
						final String classStaticID = "CLASS_" + payload.getCode();
						StaticDataModule.insertSingleInStaticDataDB(getModuleId() + "_sensor", String.valueOf(payload.getClassId()), 
								classStaticID); // on le enregistre dans les StaticData
						// Loads start only after every creation has answered, whatever its code.
						// For example, with classes 0, 5 and 7, the third notification sends three
						// LOAD requests.
						if (nbClassesCrees == nbClasses) {
							apiState = ApiState.LOADING_CLASSES;
							for (int classId : classesId) {
								loadClass(classId);
							}
						}
					}
				}
				break;

			case LOADING_CLASSES:
				if (msg.getPayload() instanceof ClassNotification) {
					ClassNotification payload = (ClassNotification) msg.getPayload();

					if (payload != null) {
						getLogger().debug(payload.getCode().toString() + " CLASS " + payload.getClassId());
						final String classStaticID = "CLASS_" + payload.getCode();
						StaticDataModule.insertSingleInStaticDataDB(getModuleId() + "_sensor", String.valueOf(payload.getClassId()), 
								classStaticID); // on le enregistre dans les StaticData
						if (payload.getCode() == ClassNotifCode.LOADED || payload.getCode() == ClassNotifCode.NOT_LOADED
								|| payload.getCode() == ClassNotifCode.NOT_CREATED) {
							nbClassesChargees++;
						}
						// Once every class has answered, equipment is created: the dongle when
						// ADDINET is active, Bluetooth when BT is active, then each multi_eqts
						// entry, named by generateEqtRandomName.
						if (nbClasses == nbClassesChargees) {
							apiState = ApiState.CREATING_EQT;
							if (addinetActive) {
								if (addinetPort2 == null) {
									createEquipment(DONGLE_NAME, DONGLE_RADIO_ID, eqtTyp, addinetRate, addinetPort);
								} else {
									createEquipment(DONGLE_NAME, DONGLE_RADIO_ID, eqtTyp, addinetRate, addinetPort, addinetPort2);
								}
							}
							if (btActive) {
								// Bluetooth reuses the ADDINET rate and port values.
								createEquipment(BLUETOOTH_NAME, BLUETOOTH_ID, BLUETOOTH_EQT_TYPE, addinetRate, addinetPort);
							}
							if (eqts != null) {
								for (EquipmentParams eqt:eqts) {
									createEquipment(generateEqtRandomName(), eqt.getId(), eqt.getType(), eqt.getRate(), eqt.getPort());
								}
							}
						}
					}
				}
				break;
			case CREATING_EQT:
				if (msg.getPayload() instanceof EquipmentNotification) {
					EquipmentNotification payload = (EquipmentNotification) msg.getPayload();
					if (payload != null) {
						getLogger().debug(payload.getCode() + " EQUIPMENT");
						StaticDataModule.insertSingleInStaticDataDB(getModuleId(), "eqt_state_"
								+ payload.getEqtId(), payload.getCode().toString()); // on l'enregistre dans les StaticData
						// Cas de la fin de création d'un equipement
						if (payload.getCode() == EquipmentNotifCode.NOT_CREATED) {
							// The exception reaches onMessageReceived, which turns it into an
							// orbiedge_start_error message.
							throw new OrbiedgeMonitorStartException(apiState,
									"Erreur lors de la crï¿½ation de l'ï¿½quipement radio.");
						} else {
							equipments.put(payload.getEqtId(), EquipmentStartState.CREATED);						
							// Start requests go out only when no equipment is still waiting for
							// creation. Every created equipment is then started in one pass.
							if (!equipments.containsValue(EquipmentStartState.NOT_CREATED)) {
								for (Integer eqtId : equipments.keySet()) {
									startEquipment(eqtId);
								}
								apiState = ApiState.STARTING_EQT;
							}
						}
					}
				}
				break;
			case STARTING_EQT:
				if (msg.getPayload() instanceof EquipmentNotification) {
					EquipmentNotification payload = (EquipmentNotification) msg.getPayload();		
					if (payload != null)
						processEquipmentEvent(payload.getCode(), payload.getEqtId());
				}
				break;
			// Any ProcessNotification counts, whatever its code.
			case CREATING_PROC:
				if (msg.getPayload() instanceof ProcessNotification) {
					ProcessNotification payload = (ProcessNotification) msg.getPayload();
					defaultProcessesIds.add(payload.getProcessId());
					defaultProcessEqtIds.put(payload.getProcessId(), payload.getEqtId());
					getLogger().debug(payload.getCode() + " PROCESS");
					// The state moves on only once every requested default process has answered.
					// Each id is then started on the equipment it was created for, which is marked
					// DEFAULT_PROCESS_CREATED.
					if (defaultProcessesIds.size() == nbDefaultProcesses) {
						apiState = ApiState.STARTING_PROC;
						for (Entry<Integer, Integer> proc : defaultProcessEqtIds.entrySet()) {
							equipments.put(proc.getValue(), EquipmentStartState.DEFAULT_PROCESS_CREATED);
							startProcess(proc.getKey(), proc.getValue());
						}
					}
				}
				break;
			case STARTING_PROC:
				// Only a STARTED process notification advances startup. It records the default
				// process with OT id -eqtId, for example -1 for the dongle, and with its execution
				// id. The API becomes STARTED when no equipment is left in
				// DEFAULT_PROCESS_CREATED.
				Message payload = msg.getPayload();

				if (payload instanceof RadioEqtNotification) {
        					RadioEqtNotification eqtNotif = (RadioEqtNotification)payload;

                			if (eqtNotif instanceof ProcessNotification) {
						ProcessNotification procNotif = (ProcessNotification)eqtNotif;
						if (procNotif.getCode() == ProcessNotifCode.STARTED) {
							getLogger().debug(procNotif.getCode() + " PROCESS");
                					SuiviProcess sp = new SuiviProcess(procNotif.getProcessId(), -procNotif.getEqtId(), procNotif.isGeneric(), procNotif.getEqtId());
							sp.getExecutionsId().add(Integer.valueOf(procNotif.getProcessExecutionId()));
							this.processEnCours.add(sp);
							equipments.put(eqtNotif.getEqtId(), EquipmentStartState.DEFAULT_PROCESS_STARTED);
							if (!equipments.containsValue(EquipmentStartState.DEFAULT_PROCESS_CREATED)) {
								setAPIStarted();
							}
							break;
                				}
                			}
                
                			// Other notifications from equipment whose default process already
                			// runs are handled as in STARTED, so that equipment's data is
                			// processed while others are still starting.
                			if (equipments.get(eqtNotif.getEqtId()) == EquipmentStartState.DEFAULT_PROCESS_STARTED) {
                				getLogger().debug("equipment is started, treat its message.");
                				this.treatMessageWhenEquipmentStarted(msg);
                			}
        			}			
				break;
			// The first API message after a timeout only restores the saved state. That message
			// itself is not dispatched further.
			case TIMEOUT:
				getLogger().warn("API State => {}", backup);
				sendMessage(new SocketConnectionMessage(
						new SocketConnectionMessage.DisconnectionMsgPayload(orbiedgeHost, orbiedgePort,
								SocketState.TIMEOUT_RECOVERY)));
				apiState = backup;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Converts API results into DynamicData for other modules, and keeps equipments and
	 * processEnCours in line with process and equipment events.
	 */
	private void treatMessageWhenEquipmentStarted(APIMessage msg) throws DatabaseConnectionException, SQLException  {
		// Si le message reçu est un résultat de mesures et de résultats d'opérations
		if (msg.getPayload() instanceof IlisNotification) {
			final IlisNotification payload = (IlisNotification) msg.getPayload();
			DynamicData dynamicData = null;
			// Pour les mesures
			String topic = "measurement_data";
			// TYPE_N yields measurement data, with sensor values equal to -9999 dropped. TYPE_I
			// yields maintenance data, with firmware, status, sensors and fields. Any other type
			// leaves dynamicData null and the topic empty.
			if (payload.getType() == MessageType.TYPE_N) {
				dynamicData = new MeasurementData(payload.getId(), payload.getClassID(), null, payload.getRecord()
						.getTimestamp().getTime(), payload.getRecord().getIndex(), payload.getAlarm(), payload.getBattery(), payload.getMiss(), payload.getEqtId());
				for (int id = 0; id < payload.getRecord().getSensors().size(); id++) {
					final IlisData value = payload.getRecord().getSensors().getSensor(id);
					if (!isValueFiltered(value)) {
						((MeasurementData) dynamicData).getValues().add(new DDValue(value.getDescription(), value.getValue()));
					}
				}
			// Pour les résultats d'opérations
			} else if (payload.getType() == MessageType.TYPE_I) {
				dynamicData = new MaintenanceData(payload.getId(), payload.getClassID(), null, payload.getTimestamp(), payload.getLastEvent(), payload.getEqtId());
				((MaintenanceData) dynamicData).set_firmware(payload.getFirmware());
				((MaintenanceData) dynamicData).set_status(payload.getStatus());
				for (IlisData value : payload.getSensorList()) {
					((MaintenanceData) dynamicData).getValues().add(new DDValue(value.getDescription(), value.getValue()));
				}
				for (IlisData value : payload.getFieldList()) {
					((MaintenanceData) dynamicData).getValues().add(new DDValue(value.getDescription(), value.getValue()));
				}	
				topic = "maintenance_data";
			} else {
				topic = "";
			}
			if (dynamicData != null) {
				// -99 means no RSSI and maps to null. Any other byte keeps its signed value; for
				// example, byte -72 becomes -72.
				dynamicData.setRssi(payload.getRssi() != (byte) -99 ? Integer.parseInt(Byte.toString(payload.getRssi())) : null);
			}			
			
			final List<DynamicData> data = new DynamicDataList<>();
			data.add(dynamicData);
			sendMessage(new GenericMessage(topic, this.getModuleId(), null, data));
		} else if (msg.getPayload() instanceof ProcessNotification) {
			ProcessNotification payload = (ProcessNotification) msg.getPayload();
			final List<DynamicData> data = new DynamicDataList<>();
			int eqtId = payload.getEqtId();

			switch (payload.getCode()) {
			case CREATED:
				// Si le processus créé est le processus par défaut
				if (payload.getClientProcessId() == -eqtId) {
					equipments.put(eqtId, EquipmentStartState.DEFAULT_PROCESS_CREATED);
				}
				// Every created process is started at once and tracked with its requester id.
				startProcess(payload.getProcessId(), eqtId);
				processEnCours.add(new SuiviProcess(payload.getProcessId(), payload.getClientProcessId(),
								    payload.isGeneric(), eqtId));
				break;

			case STARTED:
				// Si le processus démarré est le processus par défaut
				if (equipments.get(eqtId) == EquipmentStartState.DEFAULT_PROCESS_CREATED) {
					equipments.put(eqtId, EquipmentStartState.DEFAULT_PROCESS_STARTED);
				}
				// On met à jour le suivi du processus et on renvoie un ProcessData
				addProcessEnCours(payload.getProcessId(), payload.getProcessExecutionId());
				// When the notification has no timestamp, the current time is used instead.
				data.add(new ProcessData(payload.getIlisId(), payload.getIlisClass(), Integer.valueOf(-1),
						payload.getTimestamp() != null ? payload.getTimestamp().getTime() : System.currentTimeMillis(),
						getOTIdFromOEId(payload.getProcessId()), Integer.valueOf(1), payload.getEqtId()));
				sendMessage(new GenericMessage("process_data", this.getModuleId(), null, data));
				break;

			case STOPPED:
				// Deletion is requested before the entry is removed, and the report is sent with
				// status code 2.
				deleteProcess(payload.getProcessId());
				data.add(new ProcessData(payload.getIlisId(), payload.getIlisClass(), Integer.valueOf(-1),
						payload.getTimestamp() != null ? payload.getTimestamp().getTime() : System.currentTimeMillis(),
						getOTIdFromOEId(payload.getProcessId()), Integer.valueOf(2), payload.getEqtId()));
				sendMessage(new GenericMessage("process_data", this.getModuleId(), null, data));
				// On supprime l'execution du suivi de process
				removeProcessExecution(payload.getProcessId(), payload.getProcessExecutionId(), true);
				break;

			case PROCESS_DONE:
				data.add(new ProcessData(payload.getIlisId(), payload.getIlisClass(), Integer.valueOf(-1),
						payload.getTimestamp().getTime(), getOTIdFromOEId(payload.getProcessId()), Integer.valueOf(4), payload.getEqtId()));
				sendMessage(new GenericMessage("process_data", this.getModuleId(), null, data));
				// On supprime l'execution du suivi de process
				removeProcessExecution(payload.getProcessId(), payload.getProcessExecutionId(), false);
				break;
			case NOT_CREATED:
				getLogger().error("Oepro id = " + payload.getClientProcessId() + "has not been created");
				break;
			default:
				break;
			}
		} else if (msg.getPayload() instanceof IlisRecordsNotification) {
			getLogger().debug("Results of process received");
			IlisRecordsNotification payload = (IlisRecordsNotification) msg.getPayload();
			List<DynamicData> data = new ArrayList<>();

			// Each record becomes its own MeasurementData, and all of them go out in one
			// measurement_data message.
			for (IlisRecord ilisRecord : payload.getRecords()) {
				MeasurementData measurementData = new MeasurementData(payload.getId(), payload.getClassID(), Integer.valueOf(-1), ilisRecord.getTimestamp().getTime(),
						ilisRecord.getIndex());
				for (int id = 0; id < ilisRecord.getSensors().size(); id++) {
					final IlisData value = ilisRecord.getSensors().getSensor(id);
					if (!isValueFiltered(value)) {
						measurementData.getValues().add(new DDValue(value.getDescription(), value.getValue()));
					}
				}
				data.add(measurementData);
			}
			// On envoie les mesures reçues
			sendMessage(new GenericMessage("measurement_data", this.getModuleId(), null, data));
		} else if (msg.getPayload() instanceof EquipmentNotification){
			EquipmentNotification payload = (EquipmentNotification) msg.getPayload();
			EquipmentNotifCode eqtCode = payload.getCode();
			StaticDataModule.insertSingleInStaticDataDB(getModuleId(), "eqt_state_"
					+ payload.getEqtId(), eqtCode.toString()); // on l'enregistre dans les StaticData
			int eqtId = payload.getEqtId();
			switch (eqtCode) {
			
			case STARTED:
				// On envoie la réponse de démarrage de l'equipement
				equipments.put(eqtId, EquipmentStartState.STARTED);
				this.sendMessage(new StartEqtAnswer(eqtId));
				// On cherche le processus par défaut pour ensuite le créer		
				String process;
				// The default process depends on the equipment: the ADDINET setting for the
				// dongle, the Bluetooth setting for Bluetooth, and otherwise the params stored by
				// start_equipment.
				if (eqtId == DONGLE_RADIO_ID) {
					process = addinetDefaultProcess;
				} else if (eqtId == BLUETOOTH_ID) {
					process = bluetoothDefaultProcess;
				} else {
					process = added_eqts.get(eqtId).getProcess();
				}
				// On crée le process par defaut si existant
				if (process != null) {
					createProcess(CONNECTION_PROCESS, process, -eqtId, eqtId);
			}
				break;
			
			case STOPPED:
				// On supprime l'eqt de l'API et on attend la notif de suppression
				deleteEquipment(eqtId);
				// The equipment is marked STOPPED and its tracked processes are dropped. Its
				// DELETED notification arrives later.
				equipments.put(eqtId, EquipmentStartState.STOPPED);
				removeProcessByEquipment(eqtId);
				this.sendMessage(new StopEqtAnswer(eqtId));
				break;
			
			case DELETED: equipments.put(eqtId, EquipmentStartState.DELETED);
				break;	

			case CREATED:
				equipments.put(eqtId, EquipmentStartState.CREATED);
				// Equipment created through start_equipment while STARTED is started here as soon
				// as it is created.
				startEquipment(eqtId);
				break;					
			case ERROR_COM_PORT:
				// The error message carries the state before the change. Equipment that was only
				// CREATED keeps its state; any other becomes DELETED and loses its tracked
				// processes.
				EquipmentStartState eqtState = equipments.get(eqtId);
				// On envoie la notification du problème à la transmission.
				EqtErrorMessage eqtMsg = new EqtErrorMessage("error_com_port", new EqtErrorMessage.EqtStatus(eqtState, eqtId));
				// Un équipement seulement créé est conservé, sinon il est considéré comme supprimé
				if (eqtState != EquipmentStartState.CREATED) {
					equipments.put(eqtId, EquipmentStartState.DELETED);
					removeProcessByEquipment(eqtId);	
				} 
				this.sendMessage(eqtMsg);
				break;
			case ERROR_RADIO_TIMEOUT:
				eqtState = equipments.get(eqtId);
				// On envoie la notification du problème à la transmission.
				eqtMsg = new EqtErrorMessage("error_radio_timeout", new EqtErrorMessage.EqtStatus(eqtState, eqtId));
				// Un équipement seulement créé est conservé, sinon il est considéré comme supprimé
				if (eqtState != EquipmentStartState.CREATED) {
					equipments.put(eqtId, EquipmentStartState.DELETED);
					removeProcessByEquipment(eqtId);	
				} 
				this.sendMessage(eqtMsg);
				break;
			default:
				break;	
			}
		}
	}
	
	/**
	 * Only float values equal to -9999 are filtered. Values of other types are never filtered.
	 */
	private boolean isValueFiltered(IlisData value) {
		return value instanceof IlisDataFloat && ((Float) value.getValue()).floatValue() == -9999f;
	}

	private void setAPIStarted() {
		apiState = ApiState.STARTED;
		// On envoie tous les messages en attente
		for (GenericMessage msg : msgEnAttente) {
			sendMessage(msg);
		}
		// Clearing after sending keeps any queued message from being sent twice.
		msgEnAttente.clear();
	}

	/**
	 * Used only in STARTING_EQT. A radio or COM error restarts the equipment. STARTED records the
	 * equipment and announces it, and once no equipment is still CREATED it chooses between
	 * creating the default processes and becoming STARTED.
	 */
	private void processEquipmentEvent(EquipmentNotifCode code, int eqtId) throws Exception {
		// En cas d'erreur radio, l'erreur de scan n'est envoyée qu'une fois et l'équipement est relancé
		if (code == EquipmentNotifCode.ERROR_RADIO_TIMEOUT || code == EquipmentNotifCode.ERROR_COM_PORT) {
			if (!scanErrorSent) {
				scanErrorSent = true;
				sendMessage(new RadioScanErrorMessage());
			}
			startEquipment(eqtId);
		} 
		// On vérifie si le message reçu indique que l'équipement vient d'être démarré.
		else if (code == EquipmentNotifCode.STARTED) {
			scanErrorSent = false;
			getLogger().debug("{} EQUIPMENT", EquipmentNotifCode.STARTED);
			StaticDataModule.insertSingleInStaticDataDB(getModuleId(), "eqt_state_"
					+ eqtId, EquipmentNotifCode.STARTED); // on l'enregistre dans les StaticData
			equipments.put(eqtId, EquipmentStartState.STARTED);
			sendMessage(new GenericMessage("equipment_started", this.getModuleId(), null, eqtId));
			if (!equipments.containsValue(EquipmentStartState.CREATED)) {
				/*
				 * Plus aucun équipement n'attend son démarrage. On crée ensuite les processus par défaut.
				 * 1) On vérifie s'il y a des processus par defaut
				 * 2) On les crée
				 * 3) Soit on n'a pas de processus par défaut et l'état de l'API passe à STARTED, soit les processus sont créés
				 * et l'état devient CREATING_PROC
				 */
				Map<Integer, String> processByEqtId = new HashMap<>();
				// The map is keyed by equipment id, so a multi_eqts entry reusing id 1 or 2
				// replaces that default. For example, with the ADDINET default set, Bluetooth off
				// and one entry for id 3 with a process, two processes are created and
				// nbDefaultProcesses is 2.
				if (addinetActive && addinetDefaultProcess != null) {
					processByEqtId.put(DONGLE_RADIO_ID, addinetDefaultProcess);
				}
				if (btActive && bluetoothDefaultProcess != null) {
					processByEqtId.put(BLUETOOTH_ID, bluetoothDefaultProcess);
				}
				if (eqts != null) {
					for (EquipmentParams eqt: eqts) {
						String process = eqt.getProcess();
						if (process != null) {
							processByEqtId.put(eqt.getId(), process);
						}
					}
				}
				boolean isThereAtLeastOneDefaultProcess = false;
				for (Integer eqt:processByEqtId.keySet()) {
					createProcess(CONNECTION_PROCESS, processByEqtId.get(eqt), -eqt, eqt);
					isThereAtLeastOneDefaultProcess = true;
				}
				if (isThereAtLeastOneDefaultProcess) {
					nbDefaultProcesses = processByEqtId.size();
					apiState = ApiState.CREATING_PROC;
				} else {
					setAPIStarted();
				}
			}
		} else {
			getLogger().warn("{} EQUIPMENT {}", code,eqtId);
		}
	}

	/**
	 * Handles requests from other modules once STARTED: process creation, process stop, equipment
	 * stop and equipment start. Any other topic is ignored.
	 */
	private void OTMessageTreatment(GenericMessage msg) throws Exception {

		if (msg.getMessageTopic().equals("orbiedge_process")) {
			// Plain GenericMessage requests target the dongle; only an OeProcessMessage names
			// another equipment.
			int equipmentId = msg instanceof OeProcessMessage ? ((OeProcessMessage)msg).getEquipment_id() : DONGLE_RADIO_ID;
			// Création du processus
			Document doc = XMLUtil.documentFromString(msg.getPayload().toString());
			NodeList list = doc.getElementsByTagName("oepro");

			// The payload XML must hold exactly one oepro element, whose id becomes the
			// requester's process id. Otherwise an exception makes onMessageReceived send an error
			// reply.
			if (list.getLength() == 1) {
				int oeProId = Integer.parseInt(((Element) list.item(0)).getAttribute("id"));

				// On vérifie l'identifiant sauf si la création est forcée
				if (!Boolean.valueOf(((Element) list.item(0)).getAttribute("force"))) {
					ProcessIdManager.checkProcessId(oeProId);
				}
				// The first pro element is serialised as the template. Its epc attributes decide
				// whether the process is generic.
				String templateDescription = XMLUtil.elementToString((Element) (doc.getElementsByTagName("pro").item(0)));
				createProcess(OTHER_PROCESS, templateDescription, oeProId, equipmentId);
			} else {
				throw new Exception("orbiedge_process message should contain exactly one oepro node : \n" + msg);
			}
		} else if (msg.getMessageTopic().equals("orbiedge_process_stop")) {
			// Arrêt d'un executable de template

			// On retrouve l'id du processus OrbiEdge dans la liste pour appeler stopProcess
			int processToRemoveId = Integer.parseInt(msg.getPayload().toString());
			for (SuiviProcess sp : processEnCours) {
				if (sp.getOTProcessId() == processToRemoveId) {
					for (Integer processExecutionId : sp.getExecutionsId()) {
						stopProcess(sp.getOEProcessId(), processExecutionId);
					}
				}
			}
		} else if ("stop_equipment".equals(msg.getMessageTopic())) {
			int eqtId = ((StopEqtMessage)msg).getEqtId();
			// Processes on the equipment are stopped before the equipment itself.
			stopAndDeleteProcessForEquipment(eqtId);
			stopEquipment(eqtId);
		} else if ("start_equipment".equals(msg.getMessageTopic())) {
			StartEqtMessage startMessage = (StartEqtMessage)msg;
			int eqtId = startMessage.getEqtId();
			// Si cet eqt a déjà été créé, on l'active simplement
			if (equipments.get(eqtId) == EquipmentStartState.CREATED) {
				startEquipment(eqtId);
			} else {
				// Sinon on le crée puis il sera démarré automatiquement
				if (eqtId == DONGLE_RADIO_ID) {
					if (addinetPort2 == null) {
						createEquipment(DONGLE_NAME, DONGLE_RADIO_ID, eqtTyp, addinetRate, addinetPort);
					} else {
						createEquipment(DONGLE_NAME, DONGLE_RADIO_ID, eqtTyp, addinetRate, addinetPort, addinetPort2);
					}
				} else if (eqtId == BLUETOOTH_ID) {
					createEquipment(BLUETOOTH_NAME, BLUETOOTH_ID, BLUETOOTH_EQT_TYPE, addinetRate, addinetPort);
				} else {
					EquipmentParams params = startMessage.getEqtParam();
					// The params are stored so the default process can be found once this
					// equipment reports STARTED.
					added_eqts.put(params.getId(), params);
					createEquipment(generateEqtRandomName(), eqtId, params.getType(), params.getRate(), params.getPort());
				}
			}
		}		
	}

	/**
	 * Uses the current time in milliseconds, so two calls within the same millisecond give the
	 * same name.
	 */
	private String generateEqtRandomName() {
	    return String.valueOf(System.currentTimeMillis());
	}
	
	private void removeProcessByEquipment(int eqtId) {
		// Uses an explicit iterator so entries can be removed during the loop.
		final Iterator<SuiviProcess> it = processEnCours.iterator();
		while (it.hasNext()) {
			final SuiviProcess sp = it.next();
			if (sp.getEquipmentId() == eqtId) {
				it.remove();
			}
		}
	}
	
	/**
	 * Only the first entry with this API process id gets the execution. An unknown id is ignored.
	 */
	private void addProcessEnCours(int oepro_id, int oeproex_id) {
		for (SuiviProcess sp : processEnCours) {
			if (sp.getOEProcessId().intValue() == oepro_id) {
				sp.getExecutionsId().add(Integer.valueOf(oeproex_id));
				break;
			}
		}
	}
	
	/**
	 * Removes one execution from the first eligible entry with this process id. If that empties
	 * the entry, it leaves processEnCours and the loop ends at once.
	 */
	private void removeProcessExecution(int oepro_id, int oeproex_id, boolean supprimerTout) {
		for (SuiviProcess sp : processEnCours) {
			if (!sp.isGeneric() || supprimerTout == true) {
				if (sp.getOEProcessId().intValue() == oepro_id) {
					for (Integer executionId : sp.getExecutionsId()) {
						if (executionId == oeproex_id) {
							// executionId is an Integer, so remove(Object) removes by value, not
							// by index.
							sp.getExecutionsId().remove(executionId);
							break;
						}
					}
					if (sp.getExecutionsId().size() == 0) {
						processEnCours.remove(sp);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the requester's id of the tracked process, which is -eqtId for a default process, or
	 * -1 when no entry matches.
	 */
	private Integer getOTIdFromOEId(Integer oepro_id) {
		for (SuiviProcess sp : processEnCours) {
			if (sp.getOEProcessId().equals(oepro_id)) {
				return sp.getOTProcessId();
			}
		}
		return -1;
	}

	/**
	 * Reverse lookup by requester id. It returns -1 when no entry matches.
	 */
	private Integer getOEIdFromOTId(Integer otpro_id) {
		for (SuiviProcess sp : processEnCours) {
			if (sp.getOTProcessId().equals(otpro_id)) {
				return sp.getOEProcessId();
			}
		}
		return -1;
	}
	
	/**
	 * Any failure is rethrown wrapped, so onStart fails before openConnection runs.
	 */
	private void startOrbiedgeServer() throws Exception {
		try {
			if (EnvironmentConfig.ON_ANDROID) {
				startOrbiedgeAndroid();
			} else {
				startOrbiedgeWindows();
			}
		} catch (Exception e) {
			throw new Exception("Problï¿½me lors du dï¿½marrage d'Orbiedge Server", e);
		}
	}
	 
	/**
	 * Writes '1' to the device file, waits 5 s, then polls the heartbeat every 100 ms while i goes
	 * from 0 to 50. That is up to 51 polls, or about 5.1 s more, before a final check decides
	 * whether to throw.
	 */
	private void startOrbiedgeAndroid() throws Exception {
		// On demande le démarrage d'OrbiEdge via /dev/orbiedge
		writeToOrbiEdgeProcessManager('1');

		try {
			// Pause après la demande de démarrage
			Thread.sleep(5 * 1000);
		} catch (InterruptedException e) {
			getLogger().warn("",e);
		}

		// Attente de la réponse d'Orbiedge
    	int i = 0;
    	while(!checkOrbiedgeServerIsOk() && i <= 50){
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				getLogger().warn("",e);
			}

    		i++;
	    }
		
		if(!checkOrbiedgeServerIsOk())
		{
			throw new Exception("Orbiedge Server is not responding");
		}
	}

	private void startOrbiedgeWindows() throws Exception {
		// The path and executable name are joined directly, so orbiedge_windows_path must end with
		// a separator.
		String oesPath = orbiEdgeServerPath + orbiedgeServerExeName;
		ProcessBuilder pb;
		if (orbiedgeServerNoWindow) {
			pb = new ProcessBuilder(oesPath, "-nowindow");
		} else {
			pb = new ProcessBuilder(oesPath);
		}		
		final Map<String, String> childEnvironment = pb.environment();
		// environment_variables holds NAME=VALUE pairs separated by semicolons. Only the text
		// between the first and second '=' is kept; for example, X=a=b sets X to a. An entry
		// without '=' throws ArrayIndexOutOfBoundsException.
		final String[] vars = environmentVariables.split(";");
		for (String v : vars) {
			String[] tmp = v.split("=");
			childEnvironment.put(tmp[0], tmp[1]);
		}
		orbiedgeProcess = pb.start();
	}

	/**
	 * On Android, an IO error is only logged, so teardown continues.
	 */
	private void stopOrbiedgeServer() {
		if (EnvironmentConfig.ON_ANDROID) {
			try {
				stopOrbiedgeAndroid();
			} catch (IOException e) {
				getLogger().error("",e);
			}
		} else {
			stopOrbiedgeWindows();
		}
	}
	
	private void stopOrbiedgeAndroid() throws IOException {
		writeToOrbiEdgeProcessManager('0');
	}
	
	/**
	 * Writes a single character: '1' requests a start and '0' a stop. The writer is closed after
	 * the write.
	 */
	private void writeToOrbiEdgeProcessManager(char value) throws FileNotFoundException, IOException {
		final File managerFile = new File("/dev/orbiedge");
		final FileWriter writer = new FileWriter(managerFile);
		writer.write(value);
		writer.close();
	}

	private void stopOrbiedgeWindows() {
		// The reference is cleared after destroying the process.
		orbiedgeProcess.destroy();
		orbiedgeProcess = null;
	}
	
	/**
	 * Compares the age of the heartbeat file with heartbeat_max_delay. For example, with a 3000 ms
	 * limit, a file touched 1200 ms ago passes. lastModified returns 0 for a missing file, so the
	 * delay is huge and the check fails.
	 */
	private boolean checkOrbiedgeServerIsOk() {

		boolean heartbeatIsOK = false;
        try {
			final long heartbeatFileLastModification = new File(EnvironmentConfig.ORBIEDGE_HEARTBEAT_FILE).lastModified();
			getLogger().debug("heartbeatFile = {} | last heartbeat = {} | max delay = {} | now = {}", EnvironmentConfig.ORBIEDGE_HEARTBEAT_FILE,
					heartbeatFileLastModification, heartbeatMaxDelay, System.currentTimeMillis());
			final long delay = System.currentTimeMillis() - heartbeatFileLastModification;
			heartbeatIsOK = delay <= heartbeatMaxDelay;

		} catch (Exception e) {
			getLogger().error("Unable to check orbiedge heartbeat file : " + EnvironmentConfig.ORBIEDGE_HEARTBEAT_FILE, e);
		}
		
		return heartbeatIsOK;
	}
	
	/**
	 * Parses the class XML stored under orbiedge_classes with this id. It returns null when there
	 * is no entry or when parsing throws.
	 */
	public static ClassOrbitrack getClass(String classID){
		//chercher s'il y a un StaticData qui contient un XML d'une classe avec ce classID
		ClassOrbitrack c = null;
		try {
			StaticData classInfos = StaticDataModule.getSingleStaticData("orbiedge_classes", classID);			
			if (classInfos != null) {
				c = XMLParserClass.parseClass(classInfos.getValue());
			}

		} catch (Exception e) {
		}
		return c;
	}
	
	/**
	 * Startup runs CONNECTING, CREATING_CLASSES, LOADING_CLASSES, CREATING_EQT, STARTING_EQT, then
	 * CREATING_PROC and STARTING_PROC when default processes exist, ending in STARTED. TIMEOUT,
	 * DISCONNECTED and STOPPED are set by connection events and teardown.
	 */
	public enum ApiState {
		CONNECTING, CREATING_CLASSES, LOADING_CLASSES, CREATING_EQT, STARTING_EQT, CREATING_PROC, STARTING_PROC,
		STARTED, STOPPING_PROC, DELETING_PROC, STOPPING_EQT, DELETING_EQT, STOPPED, TIMEOUT, DISCONNECTED
	}

	/**
	 * Per-equipment progress. It moves from NOT_CREATED through CREATED and STARTED to the default
	 * process states, and to STOPPED and DELETED on teardown or error.
	 */
	public enum EquipmentStartState {
		NOT_CREATED, CREATED, STARTED, DEFAULT_PROCESS_CREATED, DEFAULT_PROCESS_STARTED, STOPPED, DELETED;
	}

	/**
	 * Socket condition reported to other modules in SocketConnectionMessage, together with the
	 * host and port.
	 */
	public enum SocketState {
		CONNECTION_ERROR, TIMEOUT, DISCONNECTION,  TIMEOUT_RECOVERY
	}

	/**
	 * Also the id this module uses for its static data, so orbiedge_state and the eqt_state_
	 * entries are stored under orbiedge_monitor.
	 */
	public static String getModuleStaticId() {
		return "orbiedge_monitor";
	}

	@Override
	public String getModuleId() {
		return OrbiEdgeMonitor.getModuleStaticId();
	}

}
