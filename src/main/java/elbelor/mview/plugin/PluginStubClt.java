/*
 * Singleton client that looks up the plugin's remote object in the RMI registry on localhost and
 * keeps the stub and a connected flag for later calls.
 */
package elbelor.mview.plugin;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubClt {
    
    private final static PluginStubClt instance=new PluginStubClt(); // THE Singleton
    protected Logger log = LoggerFactory.getLogger(getClass());
    public static PluginStubClt getInstance() {return instance;}
    
    private IRmiStubPduPlugin pduObj=null;
    private String stubnm = "MVWPLUGIN1";
    private int rmiport = 32311;    
    private boolean bCon=false;
    
    public IRmiStubPduPlugin getPduObj(){return pduObj;}
    public String getStubName(){return stubnm;}
    public int getRmiPort(){return rmiport;}
        
    /**
     * Marks the client disconnected without dropping pduObj, so the next lookup decides whether a
     * stub can be used again.
     */
    public void setBConFalse(){
        log.trace("setBCon : false...");
        bCon = false;
    }
    
    public boolean isConnected(){
        log.trace("checking isConnected : {}",bCon);
        return bCon;
    }
    
    public boolean lookup(String stubnm, int rmiport){
        bCon=false;
        this.stubnm = stubnm;
        this.rmiport = rmiport;
        try {
            String lookupstr = "rmi://localhost:"+rmiport+"/"+stubnm;
            log.trace("PluginStubClt.lookup() lookupstr = "+lookupstr);
            
            pduObj = (IRmiStubPduPlugin) Naming.lookup(lookupstr);
            bCon=true;
        } catch (MalformedURLException | NotBoundException e) {
            log.error("lookup : ", e);
        } catch(Exception e){
            log.error("PluginStubClt Connect Error :",e);
        }
        return bCon;
    }
    
    public void release(){
        
    }
}
