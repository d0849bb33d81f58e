package com.pridavex.orbitrack.library.timermodule;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A timer is a temporal event, that will send a message internally after a certain time, including message topic and
 * payload. Two timer types are supported : alarm and per.
 * <ul>
 * <li>Alarm : will send a message only once. The message will be sent immediately if time is missed (ex :
 * peremption_time = 200, then if the message should have been delivered under 200 ms, then it will be delivered. Else,
 * a new execution time will be calculated</li>
 * <li>Per : will send periodically messages according to the delay defined. Messages will be delivered (and not lost)
 * even if peremption time has been reached</li>
 * </ul>
 *
 */
public class Timer {

    private static Logger logger = LoggerFactory.getLogger(TimerModule.getModuleStaticId());

    /**
     * SimpleDateFormat is not thread-safe; each Timer keeps its own, used only for debug output.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private String id;
    private TimerType type;
    private String topic;
    private Long time;
    private Integer rint;
    private String runit;
    private String payload;
    private Integer peremptionTime;

    /**
     * Epoch milliseconds of the next run; 0 means no further run.
     */
    private long nextExecution;

    /**
     * Instantiates a new timer.
     *
     * @param id            the id
     * @param type          the type
     * @param topic         the topic
     * @param timeSeconds   the time, in seconds
     * @param rint          the repetition interval
     * @param runit         repetition interval type
     * @param peremptionTime the peremption time
     * @param payload       the payload
     * @throws Exception if the timer cannot be initialized
     */
    public Timer(String id, TimerType type, String topic, Long timeSeconds, Integer rint, String runit, Integer peremptionTime, String payload) throws Exception {
        this.id = id;
        this.type = type;
        this.topic = topic;
        // Seconds become milliseconds, e.g. 1 gives 1000. For alarms this is an epoch time, for
        // per timers the period.
        this.time = timeSeconds * 1000;
        this.rint = rint;
        this.runit = runit;
        this.payload = payload;
        this.peremptionTime = peremptionTime;

        // A stored value is the epoch time of the last run, written by execute().
        StaticData singleStaticData = StaticDataModule.getSingleStaticData("timer_execution", this.id);
        long now = System.currentTimeMillis();
        switch (type) {
            case ALARM:
                if (singleStaticData == null) {
                    // An alarm not yet run still fires if missed by less than peremptionTime, e.g.
                    // peremption 200 at now 10,000: time 9,850 fires, 9,700 does not.
                    if (time > (now) - peremptionTime) {
                        nextExecution = time;
                    } else if (rint == null) {
                        // Missed with no repeat: 0 makes readConfiguration skip it.
                        nextExecution = 0;
                    } else {
                        nextExecution = calculateNextExecution(null);
                    }
                } else {
                    // Already run once: a one-shot alarm never fires again, a repeating one
                    // resumes after its last run.
                    if (rint == null) {
                        nextExecution = 0;
                    } else {
                        nextExecution = calculateNextExecution(Long.valueOf(singleStaticData.getValue()));
                    }
                }
                break;
            case PER:
                if (singleStaticData != null) {
                    // Resume one period after the stored run, but never earlier than now.
                    nextExecution = calculateNextExecution(Long.valueOf(singleStaticData.getValue()));
                    if (nextExecution < now) {
                        nextExecution = now;
                    }
                } else {
                    nextExecution = now;
                }
                break;
        }
    }

    /**
     * Gets the timer type
     *
     * @return the type
     */
    public TimerType getType() {
        return type;
    }

    /**
     * Calculates the next execution time for the timer.
     *
     * @param lastExecution the last execution time
     * @return the next execution time
     */
    public long calculateNextExecution(Long lastExecution) {
        // Next run is one period after the earlier of now and last run, but no earlier than now
        // minus peremptionTime. Period 1000, peremption 200, now 10,000: last 9,500 gives 10,500;
        // last 5,000 gives 9,800.
        if (type.equals(TimerType.PER))
            return (lastExecution == null ? System.currentTimeMillis() + time : Math.max(Math.min(System.currentTimeMillis(), lastExecution) + time, System.currentTimeMillis() - peremptionTime));
        // An alarm without runit does not repeat, even if rint is set.
        if (runit == null)
            return 0;
        else {
            // Reference point: the later of the last run and now minus peremptionTime, so runs
            // older than that window are skipped.
            long c = lastExecution != null ? Math.max(System.currentTimeMillis() - peremptionTime, lastExecution) : System.currentTimeMillis() - peremptionTime;
            Calendar cal = Calendar.getInstance();
            // Steps always start from the configured time, so results stay at time plus a multiple
            // of rint.
            cal.setTimeInMillis(time);
            int calendarType = getCalendarFieldFromRunit();
            switch (calendarType) {
                case Calendar.SECOND:
                case Calendar.MINUTE:
                case Calendar.HOUR:
                    // Jump past the reference time by a whole number of intervals
                    int unitSeconds = calendarType == Calendar.HOUR ? 3600 : (calendarType == Calendar.MINUTE ? 60 : 1);
                    // Whole intervals past the reference, plus one. Example: rint 5 minutes,
                    // reference 17 minutes after time: 17/5 = 3, +1 = 4, 4×5 = 20 minutes after
                    // time.
                    cal.add(calendarType, ((int) (((c - time) / 1000 / unitSeconds) / rint) + 1) * rint);
                    break;
                case Calendar.DAY_OF_YEAR:
                case Calendar.MONTH:
                case Calendar.YEAR:
                    // Days, months and years vary in length, so step one interval at a time until
                    // strictly past the reference.
                    while (cal.getTimeInMillis() <= c)
                        cal.add(calendarType, rint);
                    break;
                default:
                    return cal.getTimeInMillis();
            }

            return cal.getTimeInMillis();
        }
    }

    /**
     * Only the first character counts, case-sensitively: 'm' is minutes, 'M' months; any other
     * letter means seconds.
     */
    private int getCalendarFieldFromRunit() {
        switch (runit.charAt(0)) {
            case 's':
                return Calendar.SECOND;
            case 'm':
                return Calendar.MINUTE;
            case 'h':
                return Calendar.HOUR;
            case 'd':
                return Calendar.DAY_OF_YEAR;
            case 'M':
                return Calendar.MONTH;
            case 'y':
                return Calendar.YEAR;
            default:
                return Calendar.SECOND;
        }
    }

    /**
     * Gets the payload.
     *
     * @return the payload
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Gets the next execution time.
     *
     * @return the next execution time
     */
    public long getNextExecution() {
        return nextExecution;
    }

    /**
     * Sets the timer next execution time.
     *
     * @param nextExecution the next execution time
     */
    public void setNextExecution(long nextExecution) {
        this.nextExecution = nextExecution;
    }

    /**
     * Gets the timer topic.
     *
     * @return the timer topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * Sets the timer topic.
     *
     * @param topic the new timer topic
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * Gets the timer id.
     *
     * @return the timer id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the timer execution time.
     *
     * @return the timer execution time
     */
    public Long getTime() {
        return time;
    }

    /**
     * Creates a timer from an xml string. The xml string must have the correct format. Here is an example of a correct
     * timer :
     * <br>
     * <code>&lt;timer type="per" time="1" topic="sensors.initchange"&gt;&lt;group
     * name="displaySensor"&gtChange&lt;/group&gt;&lt;property name="position" readPeriodKeyPart="eph"&gtUpdate"&lt;/property&gt;&lt;/timer&gt;</code>
     *
     * @param id the timer id
     * @param xml the xml string
     * @return the initialized timer
     * @throws Exception if the timer cannot be initialized
     */
    public static Timer initFromXmlString(String id, String xml) throws Exception {
        logger.info("Creating timer from xml : " + xml);
        Document xmlDoc = XMLUtil.documentFromString(xml);
        // The document must hold exactly one timer element.
        NodeList timerNode = xmlDoc.getElementsByTagName("timer");
        if (timerNode.getLength() != 1) {
            throw new Exception("timer configuration is not correct : " + xml);
        }
        Element timerElt = (Element) timerNode.item(0);
        // A type string matching no TimerType yields null.
        TimerType type = TimerType.get(timerElt.getAttribute("type"));
        String time = timerElt.getAttribute("time");
        String rint = timerElt.getAttribute("rint");
        String runit = timerElt.getAttribute("runit");
        String peremptionTime = timerElt.getAttribute("peremption_time");
        String topic = timerElt.getAttribute("topic");
        String payload;
        NodeList childNodes = timerElt.getChildNodes();
        // If the first child is an element, the children are serialized in turn as XML payload;
        // otherwise all text content is the payload.
        if (childNodes.getLength() > 0 && childNodes.item(0).getNodeType() == Node.ELEMENT_NODE) {
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < childNodes.getLength(); i++) {
                transformer.transform(new DOMSource(childNodes.item(i)), result);
            }
            payload = writer.getBuffer().toString();
        } else {
            payload = timerElt.getTextContent();
        }

        // DOM getAttribute returns an empty string for an absent attribute; only time is required.
        if (time.equals(""))
            throw new Exception("Timer attribute \"time\" must not be null");
        else {
            Long timeLong = Long.valueOf(time);
            Integer timeRint = rint.equals("") ? null : Integer.valueOf(rint);
            Integer pTime;
            if (!peremptionTime.equals("")) {
                pTime = Integer.valueOf(peremptionTime);
            } else {
                // With 0, an alarm with no last run fires only if its time is still later than
                // now.
                pTime = 0;
                logger.warn("Timer {} has been configured without peremption time, defaulting to 0", id);
            }
            String runitSt = runit.equals("") ? null : runit;
            return new Timer(id, type, topic, timeLong, timeRint, runitSt, pTime, payload);
        }
    }

    /**
     * Creates xml string based on timer data.
     *
     * @return the xml string
     */
    public String toXmlString() {
        StringBuilder builder = new StringBuilder("<timer ");
        // Written back in seconds, the unit initFromXmlString parses.
        builder.append("type=\"").append(type.getXmlString()).append("\" time=\"").append(time / 1000L);
        if (rint != null)
            builder.append("\" rint=\"").append(rint);
        if (runit != null)
            builder.append("\" runit=\"").append(runit);
        if (topic != null)
            builder.append("\" topic=\"").append(topic);
        if (peremptionTime != null)
            builder.append("\" peremption_time=\"").append(peremptionTime);
        builder.append("\">")
                .append(payload)
                .append("</timer>");

        return builder.toString();
    }

    @Override
    public String toString() {
        // Log messages print the XML form.
        return toXmlString();
    }

    /**
     * Executes the timer, sends message and stores the execution time.
     *
     * @throws DatabaseConnectionException if connection to database cannot be established
     * @throws SQLException                database exception
     */
    public void execute() throws DatabaseConnectionException, SQLException {
        GenericMessage message = new GenericMessage(getTopic(), TimerModule.getModuleStaticId(), null, getPayload());
        if (logger.isDebugEnabled())
            logger.debug("Timer execution : {}, next execution = {}", this, dateFormatter.format(new Date(calculateNextExecution(System.currentTimeMillis()))));
        MessageBus.sendMessage(message);
        // Recorded after sending; the constructor reads it back to resume the schedule after a
        // restart.
        StaticDataModule.insertSingleInStaticDataDB("timer_execution", getId(), System.currentTimeMillis());
    }
}
