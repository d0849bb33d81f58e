package com.pridavex.orbitrack.library.modulecommons;

import com.pridavex.orbitrack.library.managementmodule.ManagementModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBus {
	private static Logger logger = LoggerFactory.getLogger("MessageBus");

	private static final Object lock = new Object();
	/**
	 * Ids start at 1 and are handed out under the lock. After Integer.MAX_VALUE they wrap to
	 * negative values.
	 */
	private static Integer message_id = 1;

	/**
	 * Envoyer un message à tous les modules écoutant le sujet du message ou au module destinataire dans le cas d'un message
	 * d'une autre nature
	 * 
	 * @param message Message à envoyer
	 * @return Identifiant attribué au message
	 */
	public static Integer sendMessage(final GenericMessage message) {
		logger.debug("{}", message);
		int id = 0;
		try {
			synchronized (lock) {
				id = message_id++;
			}
			message.setId(id);

			final boolean broadcast = message.getMessageDestination() == null;
			// A directed message stops at the first component whose id matches. A broadcast is
			// offered to every component.
			for (final Module module : ManagementModule.getInstance().getComponents().values()) {
				if (sendToModule(message, broadcast, module)) {
					break;
				}
			}
			// The management module is offered every message after the components, including one
			// already delivered elsewhere.
			sendToModule(message, broadcast, ManagementModule.getInstance());
		} catch (final InterruptedException exception) {
			Thread.currentThread().interrupt();
			logger.error("", exception);
		} catch (final Exception exception) {
			// Errors are logged but not rethrown, and the caller still receives the assigned id.
			logger.error("", exception);
		}
		return id;
	}

	/**
	 * Envoyer un message au module dont l'identifiant correspond à la destination du message ou à tous les modules abonnés aux
	 * sujets du message en fonction de la nature du message
	 * 
	 * @param message Message à envoyer
	 * @param broadcast Définit si le message est de type broadcast
	 * @param module Module à qui le message doit être transmis
	 * @return true si le message a été transmis au module destinataire, false sinon
	 * @throws InterruptedException
	 */
	private static boolean sendToModule(final GenericMessage message, final boolean broadcast, final Module module) throws InterruptedException {
		boolean messageDelivered = false;
		// A sender never receives its own broadcast, and a directed message addressed to its own
		// sender is dropped. Queueing may block.
		if (broadcast && !message.getMessageSource().equals(module.getModuleId()) && module.filter(message.getMessageTopic())) {
			module.addMessageToQueue(message);
		} else if (!broadcast && message.getMessageDestination().equals(module.getModuleId()) && !message.getMessageDestination().equals(message.getMessageSource())) {
			module.addMessageToQueue(message);
			messageDelivered = true;
		}
		return messageDelivered;
	}
}
