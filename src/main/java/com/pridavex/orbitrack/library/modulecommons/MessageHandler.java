package com.pridavex.orbitrack.library.modulecommons;

/**
 * Cette interface définit un gestionnaire de messages
 * 
 */
public interface MessageHandler {
	/**
	 * Méthode à implémenter pour déclencher l'action souhaitée à la réception du message
	 * 
	 * @param message Le message reçu
	 * @return true si le message a été pris en compte, false sinon
	 */
	boolean handle(GenericMessage message);
}
