/*
 * Performs one call to the service at URL on its own thread. The operation goes in the o query
 * parameter, the constructor's parameter string is posted as a form-encoded body, and the whole
 * reply is read, parsed by UrlUtil.parseQuery and passed with the operation to
 * listener.onResponse. A "rep" value in the reply makes run repeat the call after that many
 * seconds, so one request can deliver several responses. Failures are reported through
 * listener.onError and end the loop, except an I/O error after a first response, which retries
 * after one second. cancel only sets a flag, which run checks before reporting and between
 * attempts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable {
	public static String URL = "http://app.example/service/g.aspx";
	private HttpConnection connection;
	private byte[] response;
	private byte[] requestBody;
	private OutputStream out;
	private InputStream in;
	private int rc;
	private int i;
	private int len;
	private int b;
	private ByteArrayOutputStream baos;
	private String operation;
	private Thread thread;
	private ServerListener listener;
	private boolean cancelled;
	/**
	 * -1 makes run enter its loop, 0 ends it after the current attempt, and a positive value is
	 * the seconds to wait before the next attempt.
	 */
	private int retryDelay = 0;
	private boolean failed;
	private boolean firstAttempt;
	private Hashtable result;
	private String aux;

	public ServerRequest (ServerListener sl, String op, String params) {
		this.listener = sl;
		this.operation = op;
		new StringBuffer();
		this.cancelled = false;
		this.failed = false;
		this.firstAttempt = true;

		// Encoded with the platform's default charset.
		this.requestBody = params.getBytes();
	}

	/**
	 * Resets the flags so the request can be started again; each call runs on a new thread.
	 */
	public final void start (boolean prio) {
		this.cancelled = false;
		this.failed = false;
		this.firstAttempt = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final String toString () {
		return this.operation + ": " + new String(this.requestBody);
	}

	/**
	 * Does not interrupt a blocking read or a pending wait; run reports nothing further and exits
	 * once the current step returns.
	 */
	public final void cancel () {
		this.retryDelay = 0;
		this.cancelled = true;
		this.thread = null;
	}

	public final void run () {
		this.retryDelay = -1;
		
		while (this.retryDelay != 0 && !this.failed && !this.cancelled) {
			try {
				if (this.retryDelay == -1) {
					this.retryDelay = 0;
				}
				
				this.response = null;
				this.connection = (HttpConnection) Connector.open(URL + "?o=" + operation);
				
				/**
				 * GET o POST
				 */
				
				if (this.requestBody == null) {
					this.connection.setRequestMethod("GET");
				} else {
					this.connection.setRequestMethod("POST");
					this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					this.out = this.connection.openOutputStream();
					this.out.write(this.requestBody);
					this.out.flush();
					this.out.close();
				}
				
				this.response = null;
				this.rc = this.connection.getResponseCode();
				
				// Status 100 is accepted alongside 200; any other status fails the request without
				// a retry.
				if (this.rc != HttpConnection.HTTP_OK && this.rc != 100) {
					if (!this.cancelled) {
						this.retryDelay = 0;
						this.failed = true;
						this.listener.onError();
					}
				} else {
					this.len = (int) this.connection.getLength();
					this.in = this.connection.openInputStream();
					
					if (this.len != -1) {
						this.i = 0;
						this.baos = new ByteArrayOutputStream();
						
						// With a known length, a stream that ends early throws IOException and is
						// handled like any other I/O error.
						while (this.i < this.len) {
							if ((this.b = this.in.read()) == -1) {
								throw new IOException();
							}
							
							this.baos.write(this.b);
							this.i++;
						}
						
						this.response = this.baos.toByteArray();
					} else {
						this.baos = new ByteArrayOutputStream();
						
						while ((this.b = this.in.read()) != -1) {
							this.baos.write(this.b);
						}
						
						this.response = this.baos.toByteArray();
					}
					
					this.in.close();
					
					if (this.rc == 100) {
						// the body follows the blank line after the headers
						this.aux = new String(this.response);
						
						try {
							this.response = this.aux.substring(this.aux.indexOf("\r\n\r\n") + 4, this.aux.length()).getBytes();
						} catch (Exception ex) {
							this.response = null;
						}
					}
				}
			} catch (IOException ex) {
				if (!this.cancelled) {
					// A one-second retry is scheduled once the request has had an answer; a failed
					// first attempt ends the request.
					if (!this.firstAttempt) {
						this.retryDelay = 1;
					} else {
						this.failed = true;
					}
					
					this.listener.onError();
				}
			} catch (SecurityException ex) {
				if (!this.cancelled) {
					this.retryDelay = 0;
					this.failed = true;
					this.listener.onError();
				}
			} catch (Exception ex) {
				if (!this.cancelled) {
					this.retryDelay = 0;
					this.failed = true;
					this.listener.onError();
				}
			} finally {
				// This runs after every attempt. The error paths above have reported their failure,
				// so only an attempt that ended without a response and unreported is reported here.
				if (this.response == null) {
					if (!this.failed && !this.cancelled && this.retryDelay == 0) {
						this.listener.onError();
						this.retryDelay = 0;
						this.failed = true;
					}
				} else {
					if (!this.cancelled) {
						this.result = UrlUtil.parseQuery(new String(this.response));
						this.listener.onResponse(this.operation, this.result);
						// From here on, an I/O error schedules a retry instead of ending the
						// request.
						this.firstAttempt = false;
						
						try {
							// "rep" gives the seconds to wait before repeating the request
							this.retryDelay = Integer.parseInt((String) this.result.get("rep"));
						} catch (Exception ex) {
							// A missing or non-numeric "rep" ends the loop; the response was
							// already delivered, and no onError follows because response is set.
							this.retryDelay = 0;
							this.failed = true;
						} finally {
							try {
								if (this.connection != null) {
									this.connection.close();
								}
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				
				// Every attempt releases its streams and connection, whatever its outcome.
				try {
					if (this.in != null) {
						this.in.close();
					}
					if (this.out != null) {
						this.out.close();
					}
					if (this.connection != null) {
						this.connection.close();
					}
				} catch (IOException ex) {
				}
			}
			
			if (this.retryDelay > 0 && !this.cancelled) {
				try {
					Thread.sleep(this.retryDelay * 1000);
				} catch (InterruptedException ex) {
					// An interrupt during the wait ends the request as failed without calling
					// onError.
					this.retryDelay = 0;
					this.failed = true;
				}
			}
			
			if (this.cancelled) {
				this.retryDelay = 0;
			}
		}
	}
}
