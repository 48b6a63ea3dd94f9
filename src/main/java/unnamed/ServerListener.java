/*
 * Receives server request results: onResponse with the command name and fields, or onError.
 */
package unnamed;

import java.util.Hashtable;

public interface ServerListener
{
    void onResponse(String command, Hashtable result);
    void onError();
}
