/*
 * Base for RMI remote objects: constructing one exports it through UnicastRemoteObject, hence the
 * RemoteException.
 */
package elbelor.abus3d;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubPdu extends UnicastRemoteObject{
	private static final long serialVersionUID = 1L;
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected PluginStubPdu() throws RemoteException {
		super();
	}
}
