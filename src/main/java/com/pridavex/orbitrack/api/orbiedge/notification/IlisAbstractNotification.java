/*
 * Shared base for ILIS notifications, adding an ILIS id, a class id and a nickname on top of the
 * equipment id held by RadioEqtNotification. The id and class id are final, set once by the
 * constructor, while the nickname can be replaced. log() and toString() are redeclared abstract,
 * so each concrete subclass must write its own text.
 */
package com.pridavex.orbitrack.api.orbiedge.notification;

/**
 * This message is send as notification for ILIS related action (abstract)
 */
public abstract class IlisAbstractNotification extends RadioEqtNotification {
	/** ilis id			*/
	private final String _id;

	/** class id		*/
	private final int _classID;

	/** nickname		*/
	private String _nickname;

	public IlisAbstractNotification(String id, int classID, String nickname, int eqtId) {
		// The equipment id goes to RadioEqtNotification; the other three values are stored in this
		// class.
		super(eqtId);
		_id = id;
		_classID = classID;
		_nickname = nickname;
	}

	/*************************************************************************/
	/*************************************************************************/
	public String getId() {
		return _id;
	}

	/*************************************************************************/
	public int getClassID() {
		return _classID;
	}

	/*************************************************************************/
	public String getNickname() {
		return _nickname;
	}

	/*************************************************************************/
	public void setNickname(String nickname) {
		_nickname = nickname;
	}

	/*************************************************************************/
	public abstract String log();
	/**
	 * Redeclaring toString abstract forces concrete subclasses to override it instead of
	 * inheriting Object's version.
	 */
	public abstract String toString();
}
