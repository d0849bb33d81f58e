/*
 * Handles "connection" messages by wrapping the payload XML in a data_message envelope, POSTing it
 * to the configured server URL and answering the sender with the outcome. onMessageReceived drives
 * the sequence: it bumps and persists the shared incrementalId, builds the envelope with
 * createXmlDocumentToSend, sends it with sendFileToServer, then hands the reply to parseResponse,
 * which forwards process elements to ScriptExecution or OrbiEdgeMonitor. readConfiguration must
 * run first, because url and localEpc are only set there and both are read while building and
 * sending. The time of each attempt and of each success is written to this component's static
 * data.
 */
package com.pridavex.orbitrack.library.httpconnectionmodule;

import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;
import com.pridavex.orbitrack.library.scriptexecutionmodule.ScriptExecution;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpConnectionModule extends Module {

    /**
     * Static, so it is shared by every instance; readConfiguration replaces it with the stored
     * value, and each connection message pre-increments it before the envelope is built, so the
     * messageId header carries the new value.
     */
    public static Integer incrementalId = 1;

    /**
     * Gateway EPC read from global_config/local_EPC; it goes both into the query string and into
     * the gatewayEPC header element.
     */
    private String localEpc;

    /**
     * Server address from this component's "url" row; it stays null until readConfiguration has
     * run.
     */
    private String url;

    /**
     * Sent on every POST: the body is UTF-8 XML and an XML reply is requested.
     */
    private Header[] header = new Header[] {
            new BasicHeader("Content-Type", "application/xml;charset=utf-8"),
            new BasicHeader("Accept", "application/xml") };

    private static final String VERSION_PARAM_VALUE = "1.0";

    private static final String VERSION_PARAM = "version";
    private static final String UTF8_CHARSET = "UTF-8";
    private static final String GATEWAY_EPC_PARAM = "gatewayEPC";


    /**
     * Only the "connection" topic is subscribed, so anything else reaching onMessageReceived is
     * just logged as a warning.
     */
    public HttpConnectionModule() throws Exception {
        List<String> list = new ArrayList<>();
        list.add("connection");
        setModuleTopicsList(list);
    }


    @Override
    public void onMessageReceived(GenericMessage message) {

        if (message.getMessageTopic().equals("connection")) {

            // Taken once, so last_successful_connection and last_connection store the same start
            // time even when the send retries for up to a minute.
            long now = System.currentTimeMillis();
            try {
                try {
                    // The id is bumped and stored before anything is sent, e.g. 5 becomes 6 in
                    // memory and in the database, so a send that fails still uses up that id.
                    StaticDataModule.insertSingleInStaticDataDB("component_"+getModuleId(), "incremental_id", ++incrementalId);

                    // The payload's toString must be XML text; a parse failure lands in the inner
                    // catch and produces a connection_terminated_with_problem reply.
                    String xmlFileContent = message.getPayload().toString();
                    Document messageToSend = createXmlDocumentToSend(xmlFileContent);

                    String response = sendFileToServer(XMLUtil.xmlToString(messageToSend));
                    // Parsing comes before the success reply: if it throws (malformed reply XML, a
                    // non-numeric otprostop id), the sender gets a problem reply although the
                    // server already received the data, and processes forwarded before the error
                    // stay sent.
                    parseResponse(response);
                    // A separate try, so a failure while recording success is only logged and does
                    // not turn the outcome into a problem reply.
                    try{
                        StaticDataModule.insertSingleInStaticDataDB("component_"+getModuleId(), "last_successful_connection", now);
                    } catch (Exception e) {
                        getLogger().error("", e);
                    }
                    // The success reply carries the raw response body; the answer id ties it to
                    // the request message.
                    GenericMessage m = new GenericMessage("connection_terminated_successfully", getModuleId(), message.getMessageSource(), response);
                    m.setAnswerToMessageWithId(message.getId());
                    sendMessage(m);

                } catch (Exception e) {
                    getLogger().error("", e);
                    // The failure reply carries an empty string as payload.
                    GenericMessage m = new GenericMessage("connection_terminated_with_problem", getModuleId(), message.getMessageSource(), "");
                    m.setAnswerToMessageWithId(message.getId());
                    sendMessage(m);
                }
            } finally {
                // Run from finally, so last_connection is recorded whether the attempt succeeded
                // or failed.
                try {
                    StaticDataModule.insertSingleInStaticDataDB("component_" + getModuleId(), "last_connection", now);
                } catch (Exception e) {
                    getLogger().error("", e);
                }
            }

        } else {
            getLogger().warn("Connection manager has unexpectedly received this message : " + message);
        }
    }


    /**
     * Works in two phases: it first proves the server is reachable by opening and closing a plain
     * TCP socket, retrying once a second until a 60 s deadline, then POSTs the XML with
     * HttpClient. It returns the response body, or "" when the response has no entity. Past the
     * deadline it throws, with the last socket error as cause. A malformed url is caught by the
     * same catch, so it is also retried until the deadline.
     */
    public String sendFileToServer(String xmlData) throws Exception {

        /*
        We need to check the server of the configured url can be reached
         */
        long limit = System.currentTimeMillis() + 60000;
        boolean connectionDone = false;
        while (!connectionDone) {
            Socket s;
            try {
                java.net.URL server = new java.net.URL(url);
                s = new Socket(server.getHost(), server.getPort() < 0 ? server.getDefaultPort() : server.getPort());
            } catch (Exception e) {
                // The deadline is checked only after a failed attempt, so the connect call itself
                // can push the total wait past 60 s.
                if (limit > System.currentTimeMillis()) {
                    Thread.sleep(1000);
                    continue;
                } else {
                    throw new Exception("ConnectionManager is unable to trigger a remote connection", e);
                }
            }
            // The socket is closed right away; it only proves reachability, and the POST opens its
            // own connection.
            connectionDone = true;
            s.close();
        }

        // Create an instance of HttpClient.
        HttpClient client = new DefaultHttpClient();

        String responseBody = "";

        try {
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Config.TIMEOUT is set only as the connection-establishment timeout; no read timeout
            // is set here.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Config.TIMEOUT);

            String uploadUrl = url + "?" + GATEWAY_EPC_PARAM + "=" + localEpc + "&" + VERSION_PARAM + "=" + VERSION_PARAM_VALUE;

            HttpPost httpPost = new HttpPost(uploadUrl);
            httpPost.setHeaders(header);
            HttpEntity responseEntity = null;

            // Preparing the message to send
            StringEntity contentBody = new StringEntity(xmlData, UTF8_CHARSET);
            // The body is encoded as UTF-8 to match the Content-Type header.
            httpPost.setEntity(contentBody);

            // send xml to server
            getLogger().debug("Executing request  {}", httpPost.getRequestLine());
            // The status line is only logged; whatever body comes back, whatever the status, is
            // returned to the caller and parsed.
            HttpResponse response = client.execute(httpPost);
            responseEntity = response.getEntity();
            getLogger().debug("{}", response.getStatusLine());

            // Fetching returned data
            if (responseEntity != null) {
                // Read the contents of an entity and return it as a String.
                responseBody = EntityUtils.toString(responseEntity, UTF8_CHARSET);
                getLogger().debug(responseBody);
                // Releases the entity's stream before the connection manager is shut down in
                // finally.
                responseEntity.consumeContent();
            }

        } finally {
            // When HttpClient instance is no longer needed, shut down the connection manager to ensure immediate deallocation of all system resources
            client.getConnectionManager().shutdown();
        }
        return responseBody;
    }


    /**
     * Builds a new document shaped data_message(Version="1.0") > header(messageId, tsstamp,
     * gatewayEPC, configVersion), followed by the payload's root element moved in as a sibling of
     * header. The "event" attribute is stripped from that moved element; removeAttribute does
     * nothing if it is absent.
     */
    private Document createXmlDocumentToSend(String xmlDataToSend) throws Exception {

        //Load the file to send into doc
        Document docSend = XMLUtil.documentFromString(xmlDataToSend);

        Node node = docSend.getDocumentElement();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
        Document messageToSend = documentBuilder.newDocument();

        /*
        create envelop of the message to send
         */
        Element root = messageToSend.createElement("data_message");
        root.setAttribute("Version", "1.0");
        messageToSend.appendChild(root);

        Element header = messageToSend.createElement("header");
        root.appendChild(header);

        Element messageId = messageToSend.createElement("messageId");
        messageId.appendChild(messageToSend.createTextNode(String.valueOf(incrementalId)));
        header.appendChild(messageId);

        Element ts = messageToSend.createElement("tsstamp");
        ts.appendChild(messageToSend.createTextNode(String.valueOf(System.currentTimeMillis())));
        header.appendChild(ts);

        Element gatewayEPC = messageToSend.createElement(GATEWAY_EPC_PARAM);
        gatewayEPC.appendChild(messageToSend.createTextNode(localEpc));
        header.appendChild(gatewayEPC);

        // configVersion comes from global_config/config_index, or "0" when that row does not
        // exist.
        StaticData d = StaticDataModule.getSingleStaticData("global_config", "config_index");
        String configVersion = d!=null?d.getValue():"0";
        Element configVersionE = messageToSend.createElement("configVersion");
        configVersionE.appendChild(messageToSend.createTextNode(configVersion));
        header.appendChild(configVersionE);


        // adoptNode moves the element out of docSend into messageToSend; appending a node owned by
        // another document would throw WRONG_DOCUMENT_ERR.
        Element importedNode = (Element) messageToSend.adoptNode(node);
        importedNode.removeAttribute("event");
        root.appendChild(importedNode);

        getLogger().debug("Sending a message to server : {}", XMLUtil.xmlToString(messageToSend));

        return messageToSend;
    }

    /**
     * An empty body returns at once. The status element is only logged. Then only the direct
     * element children of the first <processes> element are dispatched by tag name: otpro and
     * otprostop go to ScriptExecution, oepro and oeprostop go to OrbiEdgeMonitor. Any other tag,
     * and any text or comment node, is skipped.
     */
    private void parseResponse(String response) throws Exception {
        if (response.isEmpty()) {
            return;
        }
        Document responseXML = XMLUtil.documentFromString(response);

        //get the status of the response
        NodeList responseStatusNodeList = responseXML.getElementsByTagName("status");
        // getElementsByTagName searches the whole document, so the first <status> at any depth is
        // used.
        if (responseStatusNodeList != null && responseStatusNodeList.getLength() != 0) {
            String status = responseStatusNodeList.item(0).getTextContent();


            getLogger().debug("return status: {}", status);
        }

        //get the processes of the response
        NodeList processesNodeList = responseXML.getElementsByTagName("processes");
        if (processesNodeList != null && processesNodeList.getLength() != 0) {
            NodeList processNodeList = processesNodeList.item(0).getChildNodes(); //list of processes otpro or oepro

            for (int i = 0; i < processNodeList.getLength(); i ++) {

                // The instanceof check skips whitespace text and comment nodes between process
                // elements.
                if (processNodeList.item(i) instanceof Element) {
                    Element process = (Element) processNodeList.item(i);

                    if (process.getNodeName().equals("otpro")){
                        // The whole element is serialised and forwarded as a string.
                        sendMessage(new GenericMessage("orbitrack_process", getModuleId(), ScriptExecution.getModuleStaticId(), XMLUtil.elementToString(process)));

                    } else if (process.getNodeName().equals("oepro")){
                        sendMessage(new GenericMessage("orbiedge_process", getModuleId(), OrbiEdgeMonitor.getModuleStaticId(), XMLUtil.elementToString(process)));

                    } else if (process.getNodeName().equals("otprostop")){
                        // A missing id attribute gives "", and Integer.valueOf throws; that stops
                        // the loop and propagates up to onMessageReceived.
                        Integer processId = Integer.valueOf(process.getAttribute("id"));
                        sendMessage(new GenericMessage("orbitrack_process_stop", getModuleId(), ScriptExecution.getModuleStaticId(), processId));

                    } else if (process.getNodeName().equals("oeprostop")){
                        // For OrbiEdgeMonitor the id is forwarded as the raw attribute string, not
                        // as a number.
                        String processId = process.getAttribute("id");
                        sendMessage(new GenericMessage("orbiedge_process_stop", getModuleId(), OrbiEdgeMonitor.getModuleStaticId(), processId));
                    }
                }

            }

        }

    }

    /**
     * Only the "url" and "incremental_id" rows are read; the sent_* indexes from the default
     * configuration are ignored here. A missing local_EPC row throws, and a non-numeric
     * incremental_id makes parseInt throw.
     */
    @Override
    public void readConfiguration(List<StaticData> staticDataList) throws Exception {
        for (StaticData d : staticDataList) {
            if (d.getKey().equals("url")) {
                url = d.getValue();
            } else if (d.getKey().equals("incremental_id")) {
                incrementalId = Integer.parseInt(d.getValue());
            }
        }

        StaticData d = StaticDataModule.getSingleStaticData("global_config", "local_EPC");
        if (d == null) {
            throw new Exception("local_EPC static data does not exist");
        }
        localEpc = d.getValue();
    }


    /**
     * Default rows are all keyed under "component_connection_manager": incremental_id 0, url from
     * Config.SERVER_UPLOAD_URL, and three sent_* indexes at 0.
     */
    @Override
    public List<StaticData> getDefaultConfiguration() {
        List<StaticData> defaultConfiguration = new ArrayList<>();
        defaultConfiguration.add(new StaticData("component_"+getModuleId(), "incremental_id", "0"));
        defaultConfiguration.add(new StaticData("component_"+getModuleId(), "url", Config.SERVER_UPLOAD_URL));
        defaultConfiguration.add(new StaticData("component_"+getModuleId(), "sent_measurement_index", "0"));
        defaultConfiguration.add(new StaticData("component_"+getModuleId(), "sent_maintenance_index", "0"));
        defaultConfiguration.add(new StaticData("component_"+getModuleId(), "sent_process_index", "0"));
        return defaultConfiguration;
    }

    @Override
    public String getModuleId() {
        return getModuleStaticId();
    }

    /**
     * This id is the source of every outgoing message and, prefixed with "component_", the static
     * data component for this module.
     */
    public static String getModuleStaticId() {
        return "connection_manager";
    }
}
