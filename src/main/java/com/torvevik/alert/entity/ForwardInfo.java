/*
 * Who sent, forwarded and received an alert and when it was generated, received and processed,
 * with dates kept as text; AlertInfo creates one per alert. The numeric ids start at 0, unlike the
 * -1 that AlertInfo uses for its own alertStatusID.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class ForwardInfo implements Serializable {

	public String senderName;
	public String forwarderName;
	public String receiverName;
	public String alertGenerationDate;
	public String alertReceivedDate;
	public String alertProcessedDate;
	public int forwardedBy;
	public int alertSenderId;
	public int originalAlertID;
	public int alertStatusID;

	public ForwardInfo() {
		senderName = "";
		forwarderName = "";
		receiverName = "";
		alertGenerationDate = "";
		alertReceivedDate = "";
		alertProcessedDate = "";
		forwardedBy = 0;
		alertSenderId = 0;
		originalAlertID = 0;
		alertStatusID = 0;

	}
}
