package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Device stand-in for the "sms" scheme, ahead of the emulator's jar on the class path (whose
 * handler sends nothing). Each SMS sent is one line "number TAB port TAB text" appended to the
 * outbox file named by the system property "sms.outbox"; the port is empty when the address has
 * none. Without the setting the phone cannot send SMS.
 */
public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String target = to;
			private String text;

			public String getAddress() {
				return target;
			}

			public void setAddress(String addr) {
				target = addr;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String data) {
				text = data;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this phone receives no SMS");
	}

	public void send(Message message) throws IOException {
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			throw new IOException("no SMS outbox set");
		}
		String target = message.getAddress().substring("sms://".length());
		int colon = target.indexOf(':');
		String number = colon < 0 ? target : target.substring(0, colon);
		String port = colon < 0 ? "" : target.substring(colon + 1);
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			out.write(number + "\t" + port + "\t" + ((TextMessage) message).getPayloadText() + "\n");
			out.close();
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
