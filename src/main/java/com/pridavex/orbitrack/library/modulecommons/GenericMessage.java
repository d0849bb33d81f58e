package com.pridavex.orbitrack.library.modulecommons;

import java.util.List;

/**
 * Classe décrivant le contenu d'un message échangé dans le bus de messages
 * 
 */
public class GenericMessage {
	/**
	 * Stays null unless this message answers another one, as PongMessage does.
	 */
	private Integer answerToMessageWithId;
	/**
	 * Null until MessageBus.sendMessage assigns an id. Sending the same object again overwrites
	 * it.
	 */
	private Integer id;
	private String messageTopic;
	private String messageSource;
	private String messageDestination;
	private Long messageTimestamp;
	private Object payload;

	/**
	 * Constructeur du message
	 * 
	 * @param topic Sujet du message
	 * @param source Identifiant de la source du message
	 * @param destination Identifiant du destinataire du message (ou null si c'est un message broadcast)
	 * @param payload Contenu du message
	 */
	public GenericMessage(final String topic, final String source, final String destination, final Object payload) {
		messageTopic = topic;
		messageSource = source;
		messageDestination = destination;
		// Milliseconds since the epoch at construction, not at send time.
		messageTimestamp = System.currentTimeMillis();
		this.payload = payload;
	}

	/**
	 * Récupération du sujet du message
	 * 
	 * @return Sujet du message
	 */
	public String getMessageTopic() {
		return messageTopic;
	}

	public void setMessageTopic(final String messageTopic) {
		this.messageTopic = messageTopic;
	}

	/**
	 * Retourne l'identifiant du module émetteur
	 * 
	 * @return Identifiant de la source du message
	 */
	public String getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(final String messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Retourne l'identifiant du module destinataire du message (ou null s'il sagit d'un message de type broadcast)
	 * 
	 * @return Identifiant du destinataire du message
	 */
	public String getMessageDestination() {
		return messageDestination;
	}

	public void setMessageDestination(final String messageDestination) {
		this.messageDestination = messageDestination;
	}

	public Long getMessageTimestamp() {
		return messageTimestamp;
	}

	public void setMessageTimestamp(final Long messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}

	/**
	 * Permet de récupérer le contenu du message
	 * 
	 * @return Contenu du message
	 */
	public Object getPayload() {
		return payload;
	}

	public void setPayload(final Object payload) {
		this.payload = payload;
	}

	/**
	 * Retourne l'identifiant du message
	 * 
	 * @return Identifiant du message
	 */
	public Integer getId() {
		return id;
	}

	public void setId(final Integer id) {
		this.id = id;
	}

	/**
	 * Permet de récupérer l'identifiant du message auquel celui-ci répond
	 * 
	 * @return Indentifiant du message auquel ce message répond (ou null s'il ne répond à aucun message)
	 */
	public Integer getAnswerToMessageWithId() {
		return answerToMessageWithId;
	}

	public void setAnswerToMessageWithId(final Integer answerToMessageWithId) {
		this.answerToMessageWithId = answerToMessageWithId;
	}

	/**
	 * Retourne une chaîne formatée détaillant le contenu du message
	 */
	@Override
	public String toString() {
		// MessageBus logs this at debug level on every send, which is why payloadToString shortens
		// large lists.
		return "Message from " + messageSource + " to " + (messageDestination == null ? "broadcast" : messageDestination) + " with topic " + messageTopic + " and payload : " + payloadToString();
	}

	/**
	 * Permet de transformer le contenu du message en chaîne de caractère
	 * 
	 * @return une représentation sous forme de chaîne du contenu du message
	 */
	public String payloadToString() {
		final String ret;
		if (payload == null) {
			ret = "vide";
		} else {
			if (payload instanceof List) {
				@SuppressWarnings("unchecked") final List<Object> list = ((List<Object>) payload);
				// Lists longer than 100 elements print only their size, so 250 elements gives
				// "...with size: 250". Any other payload is printed in full.
				if (list.size() > 100) {
					ret = "a huge amount of data with size: " + (((List<Object>) payload).size());
				} else {
					ret = payload.toString();
				}
			} else {
				ret = payload.toString();
			}
		}
		return ret;
	}
}
