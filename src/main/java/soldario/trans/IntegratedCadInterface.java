/*
 * Remote RMI contract letting clients print server messages and request CAD translation.
 */
package soldario.trans;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IntegratedCadInterface extends Remote
{
	public void write(String text) throws RemoteException;
	
	public int translate(String cadType, String arg) throws RemoteException;
}
