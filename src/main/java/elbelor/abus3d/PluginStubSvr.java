/*
 * Keeps one process-wide RMI server that exports a PluginStubPdu and binds it under a name in a
 * registry it creates on a chosen port. bind first releases any registry it created earlier and
 * unexports any earlier stub. It then exports a fresh stub and creates the registry and binding
 * only when PortOccupancy.isPortOpen reports false. release unbinds the name, unexports the stub
 * and registry, and sets the port to -1, so a repeated release does nothing until bind runs again.
 * RMI failures are printed rather than thrown.
 */
package elbelor.abus3d;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubSvr {

	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static final PluginStubSvr instance = new PluginStubSvr();
	protected Logger						  log				  = LoggerFactory.getLogger(getClass());

	private PluginStubPdu istub	 = null;
	private String 		  stubnm = "MVWPLUGIN5";
	private int rmiport = 32315;
	private Registry registry = null;

	private PluginStubSvr() {	
	}	

	public static PluginStubSvr getInstance() {
		return instance;
	}
	
	public String getStubName() {
		return  stubnm;
	}
	
	public int getRmiPort() {
		return  rmiport;
	}

	public boolean bind(String stubnm, int rmiport) {
		boolean bSuccess = false;
		if (registry != null) release();	// our own earlier binding: unbind it and free its port
		// Name and port are stored before the try, so getStubName and getRmiPort report the
		// requested values even when binding fails or is skipped.
		this.stubnm = stubnm;
		this.rmiport = rmiport;
	    try {
	    	if (istub != null) {
	    		UnicastRemoteObject.unexportObject(istub, true);
	    		istub = null;
	    	}
	    	istub = new PluginStubPdu();
	    	// When isPortOpen returns true, the fresh stub stays exported but no registry is
	    	// created or bound, and bind returns false.
	    	if (PortOccupancy.isPortOpen(rmiport) == false) {
	    		registry = LocateRegistry.createRegistry(rmiport);
	    		String bindstr = "rmi://localhost:"+(rmiport)+"/"+stubnm;
				log.trace("PluginStubSvr.bind() bindstr = "+bindstr);	    
				Naming.rebind(bindstr, istub);
				bSuccess = true;
	    	}
	    	log.trace("stub svr bind succeed");
	    }
	    catch (RemoteException | MalformedURLException e) {
			e.printStackTrace();
	    }
	    return bSuccess;
	}

	public void release() {
		if (istub != null && rmiport > -1) {
	        try {
	        	log.trace("ABUS : PluginStubSvr.release()...["+(rmiport)+"]"+stubnm+" end\n");
	    		// Looks up the registry on the stored port and unbinds the stored name there; a
	    		// missing binding is only logged, and unexporting still runs.
	    		Registry reg = LocateRegistry.getRegistry(rmiport);
				if (reg != null) {
					reg.unbind(stubnm);
				}
	        }
	        catch (RemoteException | NotBoundException e1) {
	        	log.trace("release : {}",e1.getMessage());
	            e1.printStackTrace();
	        }
	    	try {
				UnicastRemoteObject.unexportObject(istub, true);
				istub = null;
				// Setting the port to -1 makes the guard above false, so a second release call is
				// a no-op, and getRmiPort returns -1 until the next bind.
				rmiport = -1;
				if (registry != null) {
					UnicastRemoteObject.unexportObject(registry, true);
					registry = null;
				}
			} catch (NoSuchObjectException e) {
				log.trace("unexport object : "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
