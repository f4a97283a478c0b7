/*
 * A user who can be picked as a forward target, with the id held as text and a flag for being set
 * as forward.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class ForwardUserInfo implements Serializable {

	public String Id;
	public String forwardUserName;
	public boolean IsSetAsForward;

	public ForwardUserInfo() {
		Id = "";
		forwardUserName = "";
		IsSetAsForward = false;
	}

}
