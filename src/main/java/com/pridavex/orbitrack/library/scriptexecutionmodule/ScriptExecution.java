/*
 * Turns XML scripts received on the bus into runnable processes and relays the replies those
 * processes wait for. createProcessAction first expands named data packets (preTreatingXml), then
 * maps each child of the first otpro element to an action object on an OTProcess, which it queues
 * on the ProcessesThread worker. The worker is created in onStart with whatever localEpc
 * readConfiguration has stored. onMessageReceived shares state with that worker: it compares reply
 * ids with the worker's waited-response id, feeds data to connection scripts or repackages it as
 * process_data, sets the stop flag, and wakes the worker.
 */
package com.pridavex.orbitrack.library.scriptexecutionmodule;

import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.database.entities.StaticDataList;
import com.pridavex.orbitrack.library.exceptions.NoNewDataToSendException;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.BasicAction;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAConnection;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OADeleteDynamicData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OADeleteStaticData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAReadDynamicData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAReadStaticData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAReadStaticKeys;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OARestartModule;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OASendMessage;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAStartModule;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAStopModule;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OAWriteStaticData;
import com.pridavex.orbitrack.library.scriptexecutionmodule.actions.OTProcess;
import com.pridavex.orbitrack.library.utils.Constant;
import com.pridavex.orbitrack.library.utils.ProcessIdManager;
import com.pridavex.orbitrack.library.utils.XMLUtil;
import com.pridavex.orbitrack.library.utils.datafilterreader.DataFilterReader;
import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Main class of the Script Execution module
 *
 */
public class ScriptExecution extends com.pridavex.orbitrack.library.modulecommons.Module {

    /** Local EPC used */
    private String localEpc;

    /** Thread that process the processes of the Script Execution module */
    private ProcessesThread processesThread;

    /**
     * Static so the id can be read without an instance; getModuleId returns the same value.
     */
    public static String getModuleStaticId() {
        return "script_execution";
    }

    @Override
    public String getModuleId() {
        return getModuleStaticId();
    }

    /**
     * Registers the topics this module listens to
     *
     * @throws Exception
     */
    public ScriptExecution() throws Exception {
        //Set the MQTT Topics that interest this module
        List<String> topics = new ArrayList<>();
        // Only these seven topics are registered here; the reply topics handled in
        // onMessageReceived are matched by id against the worker's pending request.
        topics.add("orbitrack_process");
        topics.add("orbitrack_process_stop");
        topics.add("module_run");
        topics.add("module_halt");
        topics.add("module_reboot");
        topics.add("data_logger_acknowledgement");
        topics.add("data_logger_acknowledgement_error");
        setModuleTopicsList(topics);
    }

    @Override
    public void onStart() throws Exception {
        // The worker gets localEpc as it stands now, so readConfiguration must already have set it
        // for the worker to have the EPC.
        processesThread = new ProcessesThread(localEpc);
        processesThread.setName("script_execution_slave");
        processesThread.start();
    }

    @Override
    public void onStop() {
        try {
            // Asks the worker to finish, then waits for it to exit; if this wait is interrupted,
            // the interruption is only logged and onStop returns without waiting further.
            processesThread.stopThread();
            processesThread.join();
        } catch (InterruptedException ex) {
            getLogger().warn("", ex);
        }
    }

    @Override
    public void onMessageReceived(GenericMessage message) {
        getLogger().debug("SCRIPT EXECUTION : MESSAGE RECEIVED WITH TOPIC : {} AND PAYLOAD : {} ANSWER TO : {}",
                        message.getMessageTopic(), message.getPayload(), message.getAnswerToMessageWithId());
        String topic = message.getMessageTopic();
        // The payload is the script's XML text; any parse or validation failure is logged and
        // nothing is queued.
        if (topic.equals("orbitrack_process")) {
            try {
                createProcessAction(message.getPayload().toString());
            } catch (Exception ex) {
                getLogger().error("Unable to create orbitrack process", ex);
            }
        } else if (topic.equals("orbitrack_process_stop")) {
            // The payload is read as an integer process id, so a non-numeric payload makes
            // Integer.valueOf throw NumberFormatException out of this handler.
            processesThread.addProcessToStop(Integer.valueOf(message.getPayload().toString()));
            // Recording the id covers processes still queued; if the running process has this id,
            // the flag is set before awake so the worker sees it as soon as it resumes.
            if (processesThread.getCurProcessId() != null) {
                if (processesThread.getCurProcessId().equals(Integer.valueOf(message.getPayload().toString()))) {
                    //Current process has to be stopped
                    processesThread.setStopCurProcess(true);
                    processesThread.awake();
                }
            }
        } else if (topic.equals("dynamic_data")) {
            // The dynamic data we asked in the readDynamicData action of "Connection" actions has arrived
            String waitedResponse = processesThread.getWaitedResponse();
            // Only the reply to the request the worker is waiting on is used; for example, a
            // waited response of "42" matches an answer id whose toString is "42", and any other
            // dynamic_data message is ignored.
            if (waitedResponse != null
                    && waitedResponse.equals(message.getAnswerToMessageWithId().toString())) {
                // For a connection script, each record's toString is appended to the connection
                // data; a payload that is not a List appends nothing and does not wake the worker.
                if (processesThread.isConnection_script()) {
                    //This process is a connection script : append his data to connection string
                    if(message.getPayload() instanceof List) {
                        List<DynamicData> data = (List<DynamicData>) message.getPayload();
                        for (DynamicData dynamicData : data) {
                            processesThread.appendData(dynamicData.toString());
                        }
                        processesThread.awake();
                    }
                } else {
                    //This process is not a connection process : data should go to data_logger module for OT process
                    List<DynamicData> readData = new DynamicDataList<>();
                    if(message.getPayload() instanceof List) {
                        try {
                            for (DynamicData ddValue : (List<DynamicData>) message.getPayload()) {
                                // Each record is copied into a new ProcessData tagged with the
                                // running process id, the module's EPC, the record's class, event
                                // 6 and the current time; values and, for ProcessData input, its
                                // static data are copied item by item.
                                ProcessData pData = new ProcessData();
                                pData.setPid(processesThread.getCurProcessId());
                                pData.setEpc(localEpc);
                                pData.setCls(ddValue.getCls());
                                pData.setEvt(6);
                                pData.setTstamp(System.currentTimeMillis());
                                for (DDValue val : ddValue.getValues()) {
                                    pData.getValues().add(val);
                                }
                                if(ddValue instanceof ProcessData) {
                                    for(StaticData staticValue : ((ProcessData) ddValue).getStaticData()) {
                                        pData.getStaticData().add(staticValue);
                                    }
                                }
                                readData.add(pData);
                            }
                        } catch (Exception ex) {
                            // The records built before the failure stay in readData, and the
                            // message below is still sent with them.
                            getLogger().error("", ex);
                        }
                    }
                    //Convert the data in the appropriate message
                    GenericMessage msg = new GenericMessage("process_data", getModuleId(), null, readData);
                    // The id returned by sendMessage becomes the new waited response under the
                    // worker's lock, so the data logger's acknowledgement is matched in the last
                    // branch and wakes the worker.
                    synchronized (processesThread.getWaitedResponseLock()) {
                        processesThread.setWaitedResponse(sendMessage(msg).toString());
                    }
                }
            }
        } else if (topic.equals("static_data")) {
            // The static data we asked in the readStaticData action of "Connection" actions has arrived
            String waitedResponse = processesThread.getWaitedResponse();
            // Unlike the dynamic branch, this compares the waited response with the message's own
            // id rather than its answer id.
            if (waitedResponse != null && waitedResponse.equals(message.getId().toString())) {
                StaticDataList staticData = (StaticDataList) message.getPayload();
                if (processesThread.isConnection_script()) {
                    //This process is a connection script : append his data to connection string
                    String result = staticData.toXMLString();
                    processesThread.appendData(result);
                    processesThread.awake();
                } else {
                    //This process is not a connection process : data should go to data_logger module for OT process
                    try {
                        List<DynamicData> readData = new DynamicDataList<>();
                        // The EPC is read again from global_config on each message, falling back
                        // to Config.DEFAULT_EPC when the key is absent.
                        String local_EPC = Config.DEFAULT_EPC;
                        StaticData sd = StaticDataModule.getSingleStaticData("global_config", "local_EPC");
                        if(sd!=null) {
                            local_EPC = sd.getValue();
                        }
                        ProcessData pData = new ProcessData(local_EPC, -1, null, System.currentTimeMillis(), processesThread.getCurProcessId(), 6, 0);
                        // The single ProcessData carries the whole static list received.
                        pData.setStaticData(staticData);
                        readData.add(pData);

                        //Convert the data in the appropriate message
                        GenericMessage msg = new GenericMessage("process_data", getModuleId(), null, readData);
                        synchronized (processesThread.getWaitedResponseLock()) {
                            processesThread.setWaitedResponse(sendMessage(msg).toString());
                        }
                    } catch (Exception ex) {
                        getLogger().error("", ex);
                    }
                }
            }
        } else {
            // Before any wake-up below, the indexes of data the worker has sent are saved to the
            // static store; an empty list skips the write, and a failure is only logged.
            if (topic.equals("connection_terminated_successfully")) {
                if (processesThread.getSentIndexes().size() != 0) {
                    try {
                        StaticDataModule.insertInStaticDataDB(processesThread.getSentIndexes());
                    } catch (Exception ex) {
                        getLogger().error("Unable to update sent indexes", ex);
                    }
                }
            }

            // Every remaining topic only matters when it answers the worker's pending request; all
            // three conditions must hold, so a message with no answer id is ignored.
            if (processesThread.getWaitedResponse() != null
                    && message.getAnswerToMessageWithId() != null
                    && processesThread.getWaitedResponse().
                            equals(message.getAnswerToMessageWithId().toString())) {
                // This message was an answer to a message sent by the processesThread
                if (message.getMessageTopic().equals("data_logger_acknowledgement_error")
                    || message.getMessageTopic().equals("connection_terminated_with_problem")
                    || message.getMessageTopic().equals("module_halt_error")
                    || message.getMessageTopic().equals("module_run_error")) {
                    // Action was not executed successfully, current process is set to stopped
                    processesThread.setStopCurProcess(true);
                }
                // Wakes the worker for success and error replies alike; on errors the stop flag
                // set above tells it to abandon the current process.
                processesThread.awake();
            }
        }
    }

    /**
     * The list passed in is ignored; the EPC comes from global_config/local_EPC, and if that entry
     * is absent the exception aborts configuration.
     */
    @Override
    public void readConfiguration(List<StaticData> configurationData) throws Exception {
        StaticData local = StaticDataModule.getSingleStaticData("global_config", "local_EPC");
        if (local == null) {
            throw new Exception("local_EPC static data does not exist");
        } else {
            this.localEpc = local.getValue();
        }
    }

    @Override
    public List<StaticData> getDefaultConfiguration() {
        // The module defines no configuration keys of its own.
        return new ArrayList<>();
    }

    /**
     * Get the xml string and adds the orbitrack process created to the
     * processes list
     *
     * @param xml The xml that has the structure of the actions that will be
     * executed
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     * @throws Exception
     */
    private void createProcessAction(String xml) throws ParserConfigurationException,
            SAXException, IOException, TransformerException, Exception {
        // Named data packets are expanded first, so the dpkt elements read below already hold
        // their stored content.
        Document document = preTreatingXml(xml);
        NodeList orbitrackList = document.getElementsByTagName("otpro");
        Element orbitrackNode = null;
        int i = 0;
        // Takes the first otpro element in the document; any later ones are ignored.
        while (orbitrackNode == null) {
            if (orbitrackList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                orbitrackNode = (Element) orbitrackList.item(i);
            }
            i++;
        }

        if (orbitrackNode != null) {
            String strTimeoutAttr = orbitrackNode.getAttribute("timeout");
            Integer timeout;
            // getAttribute returns an empty string when the attribute is missing, so an absent
            // timeout becomes 60000; timeout="5000" gives 5000.
            if(strTimeoutAttr==null || strTimeoutAttr.length() == 0) {
                timeout = 60000;
            } else {
                timeout = Integer.valueOf(strTimeoutAttr);
            }
            OTProcess orbitrackProcess = new OTProcess(orbitrackNode.getAttribute("id"), timeout);
            // The id attribute must be numeric; otherwise parseInt throws NumberFormatException
            // and no process is created.
            Integer id = Integer.parseInt(orbitrackProcess.getId());

            if (id == null) {
                throw new Exception("L'identifiant pour un script orbitrack est obligatoire");
            }
            //If force attribute is true, then we don't check the id of the process
            if(!Boolean.parseBoolean(orbitrackNode.getAttribute("force"))) {
                ProcessIdManager.checkProcessId(id);
            }
            NodeList processInside = orbitrackNode.getChildNodes();

            // Direct element children become actions in document order; unknown tags are skipped,
            // and any exception thrown while building them aborts the whole script before it is
            // queued.
            for (int i1 = 0; i1 < processInside.getLength(); i1++) {
                if (processInside.item(i1).getNodeType() == Node.ELEMENT_NODE) {
                    Element processElement = (Element) processInside.item(i1);

                    if (processElement.getNodeName().equals("con")) {
                        manageConnectionProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("rdd")) {
                        // An rdd needs at least one flt descendant; only the first is read.
                        NodeList nlFlt = processElement.getElementsByTagName("flt");
                        if (nlFlt == null || nlFlt.getLength() == 0) {
                            throw new Exception("Le script orbitrack n'est pas valide");
                        }
                        String fltStr;
                        StaticData nonSentDataInfo;
                        // NoNewDataToSendException means the filter selects nothing new, so this
                        // rdd gets no action and the loop goes on with the next child.
                        try {
                            FilterResult filterResult = DataFilterReader.readFilter((Element) nlFlt.item(0));
                            fltStr = filterResult.getWhereClause();
                            nonSentDataInfo = filterResult.getNonSentDataInfo();
                        } catch (NoNewDataToSendException ex) {
                            // No new data to send
                            continue;
                        }
                        OAReadDynamicData rdAct = new OAReadDynamicData(fltStr);
                        if (nonSentDataInfo != null) {
                            // The action holds its own copy of the non-sent-data info returned by
                            // the filter.
                            rdAct.setNonSentDataInfo(new StaticData(nonSentDataInfo));
                        }
                        orbitrackProcess.getActions().add(rdAct);
                    } else if (processElement.getNodeName().equals("ddd")) {
                        createDeleteDynamicDataProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("rsd")) {
                        createReadStaticData(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("rsk")) {
                        createReadStaticKeys(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("wsd")) {
                        createWriteStaticDataProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("dsd")) {
                        createDeleteStaticDataProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("msg")) {
                        createMessageProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("rbt")) {
                        createRebootProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("stop")) {
                        createStopProcess(orbitrackProcess, processElement);
                    } else if (processElement.getNodeName().equals("start")) {
                        createStartProcess(orbitrackProcess, processElement);
                    }
                }

            }
            try {
                // A failure to queue the process is only logged; the message handler does not see
                // it.
                processesThread.addProcess(orbitrackProcess);
            } catch (Exception ex) {
                getLogger().error("", ex);
            }
        }
    }

    /**
     * start, stop and rbt each require a non-empty dest attribute naming the target module.
     */
    private void createStartProcess(OTProcess orbitrackProcess, Element element) throws Exception {
        String dest = element.getAttribute("dest");
        if (dest == null || dest.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        OAStartModule action = new OAStartModule(dest);
        orbitrackProcess.getActions().add(action);
    }

    private void createStopProcess(OTProcess orbitrackProcess, Element element) throws Exception {
        String dest = element.getAttribute("dest");
        if (dest == null || dest.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        OAStopModule action = new OAStopModule(dest);
        orbitrackProcess.getActions().add(action);
    }

    private void createRebootProcess(OTProcess orbitrackProcess, Element element) throws Exception {
        String dest = element.getAttribute("dest");
        if (dest == null || dest.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        OARestartModule action = new OARestartModule(dest);
        orbitrackProcess.getActions().add(action);
    }

    /**
     * dest is optional: a missing or empty attribute is passed as null, and the element's text
     * content is the message body.
     */
    private void createMessageProcess(OTProcess orbitrackProcess, Element element) {
        String dest = element.getAttribute("dest");
        String message = element.getTextContent();
        OASendMessage action = new OASendMessage(dest.length() == 0 ? null : dest, message);
        orbitrackProcess.getActions().add(action);
    }

    /**
     * Both grp and key are optional here; an empty attribute is passed as null.
     */
    private void createDeleteStaticDataProcess(OTProcess orbitrackProcess, Element element) {
        String group = element.getAttribute("grp");
        String key = element.getAttribute("key");
        OADeleteStaticData action = new OADeleteStaticData(group.length() == 0 ? null : group,
                key.length() == 0 ? null : key);
        orbitrackProcess.getActions().add(action);
    }

    /**
     * grp and key are both required; the value is all child nodes serialized by XMLUtil, so nested
     * XML is stored as markup text.
     */
    private void createWriteStaticDataProcess(OTProcess orbitrackProcess, Element element) throws Exception, TransformerException {
        String group = element.getAttribute("grp");
        String key = element.getAttribute("key");
        if (group == null || group.length() == 0
                || key == null || key.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        String value = XMLUtil.nodeListToString(element.getChildNodes());
        OAWriteStaticData writeAction = new OAWriteStaticData(group, key, value);
        orbitrackProcess.getActions().add(writeAction);
    }

    /**
     * grp is required; the action reads the keys of that group.
     */
    private void createReadStaticKeys(OTProcess orbitrackProcess, Element element) throws Exception {
        String group = element.getAttribute("grp");
        if (group == null || group.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        OAReadStaticKeys rsKeysAct = new OAReadStaticKeys(group);
        orbitrackProcess.getActions().add(rsKeysAct);
    }

    /**
     * grp is required, while an empty or missing key is passed as null.
     */
    private void createReadStaticData(OTProcess orbitrackProcess, Element element) throws Exception {
        String group = element.getAttribute("grp");
        if (group == null || group.length() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        String key = element.getAttribute("key");

        OAReadStaticData rsAction = new OAReadStaticData(group,
                key.length() == 0 ? null : key);
        orbitrackProcess.getActions().add(rsAction);
    }

    /**
     * Unlike rdd in createProcessAction, a NoNewDataToSendException here is not caught, so it
     * aborts the whole script.
     */
    private void createDeleteDynamicDataProcess(OTProcess orbitrackProcess, Element element) throws NoNewDataToSendException, Exception {
        NodeList nlFlt = element.getElementsByTagName("flt");
        if (nlFlt == null || nlFlt.getLength() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        FilterResult filterResult = DataFilterReader.readFilter((Element) nlFlt.item(0));
        String fltStr = filterResult.getWhereClause();
        OADeleteDynamicData ddAct = new OADeleteDynamicData(fltStr);
        orbitrackProcess.getActions().add(ddAct);
    }

    /**
     * Create the "Connection" process with the list of the actions it contains
     *
     * @param orbitrackProcess
     * @param orbitrackNode
     */
    private void manageConnectionProcess(OTProcess orbitrackProcess, Element orbitrackNode) throws Exception {
        // Each dpkt becomes one OAConnection holding the read actions, test flag and constants
        // found among its direct children; getElementsByTagName also returns nested dpkt elements.
        List<BasicAction> actions = new ArrayList<>();
        NodeList nl = orbitrackNode.getElementsByTagName("dpkt"); //Get all subevents
        List<Constant> constants = new ArrayList<>();

        if (nl == null || nl.getLength() == 0) {
            throw new Exception("Le script orbitrack n'est pas valide");
        }
        boolean test = false;

        for (int i = 0; i < nl.getLength(); i++) {             //Process each subevent
            String event = ((Element) nl.item(i)).getAttribute("event");
            String name = ((Element) nl.item(i)).getAttribute("name");
            NodeList dataList = nl.item(i).getChildNodes();

            for (int j = 0; j < dataList.getLength(); j++) {
                if (dataList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    Element data = (Element) dataList.item(j);
                    // select is reset for every child and is only set in the dyn branch.
                    String select = null;
                    if (data.getNodeName().equals("dyn")) {
                        //Read dynamic data action
                        NodeList nlFlt = data.getElementsByTagName("flt");
                        StaticData nonSentDataInfo = null;
                        // A dyn with no flt creates a read action with a null filter.
                        if (nlFlt != null && nlFlt.getLength() != 0) {
                            try {
                                FilterResult filterResult = DataFilterReader.readFilter((Element) nlFlt.item(0));
                                select = filterResult.getWhereClause();
                                nonSentDataInfo = filterResult.getNonSentDataInfo();
                            } catch (NoNewDataToSendException ex) {
                                //No new data to send, we skip the creation of this action
                                continue;
                            }
                        }
                        OAReadDynamicData rdAction = new OAReadDynamicData(select);
                        if (nonSentDataInfo != null) {
                            rdAction.setNonSentDataInfo(new StaticData(nonSentDataInfo));
                        }
                        actions.add(rdAction);
                    } else if (data.getNodeName().equals("sta")) {
                        //Read static data action
                        String group = data.getAttribute("grp");
                        String key = data.getAttribute("key");
                        if (group == null || group.length() == 0) {
                            throw new Exception("Le script orbitrack n'est pas valide");
                        }
                        // select is still null in this branch, so an empty key reaches the action
                        // as null.
                        OAReadStaticData rsAction = new OAReadStaticData(group, key.length() == 0 ? select : key);
                        actions.add(rsAction);
                    } else if (data.getNodeName().equals("sdk")) {
                        //Read static keys action
                        String group = data.getAttribute("grp");
                        if (group == null || group.length() == 0) {
                            throw new Exception("Le script orbitrack n'est pas valide");
                        }
                        OAReadStaticKeys rsKeysAct = new OAReadStaticKeys(group);
                        actions.add(rsKeysAct);
                    } else if (data.getNodeName().equals("tst")) {
                        // A tst child anywhere in the packet marks the whole connection as a test,
                        // whatever its position.
                        test = true;
                    } else if (data.getNodeName().equals("cst")) {
                        Constant constant = Constant.fromXmlElement(data);
                        constants.add(constant);
                    }
                }
            }
            // preTreatingXml has already removed every name attribute, so name read above is the
            // empty string here.
            OAConnection sendAction = new OAConnection(actions, event, name, test, constants);
            orbitrackProcess.getActions().add(sendAction);
            // Fresh lists and a cleared flag keep one packet's actions, constants and test mode
            // out of the next connection.
            actions = new ArrayList<>();
            constants = new ArrayList<>();
            test = false;
        }
    }

    /**
     * This methods changes the content of the xml document by replacing the
     * name of data packets by their content
     *
     * @param xml
     * @return the modified xml document
     * @throws Exception
     */
    private Document preTreatingXml(String xml) throws Exception {
        Document document = XMLUtil.documentFromString(xml);
        // Every dpkt with a name is expanded in place, and the name is removed whether or not a
        // packet was found.
        NodeList nl = document.getElementsByTagName("dpkt");
        Element subEvent;
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            subEvent = (Element) nl.item(i);
            if (subEvent.hasAttribute("name")) {
                // The name is looked up as a key in the data_packets static group; its value must
                // parse as an XML element.
                StaticData sData = StaticDataModule.getSingleStaticData("data_packets",
                        subEvent.getAttribute("name"));
                if (sData != null) {
                    Element dataPacket = XMLUtil.elementFromString(sData.getValue());
                    NodeList nlPacket = dataPacket.getChildNodes();
                    for (int j = 0; j < nlPacket.getLength(); j++) {
                        // The nodes belong to another document, so each is deep-cloned and adopted
                        // before being appended after the dpkt's existing children.
                        subEvent.appendChild(document.adoptNode(nlPacket.item(j).cloneNode(true)));
                    }
                }
                subEvent.removeAttribute("name");
            }
        }
        return document;
    }
}
