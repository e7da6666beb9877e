/*
 * Wraps a string map of stored report fields and exposes each field by its key, returning an empty
 * string when a key is missing; the setters ignore null or blank values, so no entry can be
 * cleared through them. Equality and hashing both use writer, created, signature, pem, version and
 * the report body. Ordering uses only the created value, and isSameReport narrows the comparison
 * to the body alone. The surgical-consent flag lives outside the map and takes no part in equality
 * or hashing.
 */
package elbelor.rpt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadedReport implements Comparable<LoadedReport>, Serializable{
	private static final long serialVersionUID = 1L;

    protected static Logger log = LoggerFactory.getLogger(LoadedReport.class);

	/**
	 * The constructor replaces this with the caller's map itself, so later changes to that map
	 * show through here, and the setters write into it.
	 */
	HashMap<String, String> mapReport = new HashMap<>();
	private boolean isReportForSurgicalConsent = false;

	public LoadedReport(HashMap<String, String> mapReport){
		this.mapReport = mapReport;
	}

	public String get_id(){
		if (mapReport.containsKey("_id")){
			// A key that is present with a null value returns null rather than the empty default;
			// the other getters behave the same way.
			return mapReport.get("_id");
		}
		return "";
	}

	public String getReportWriter(){
		if (mapReport.containsKey("writer")){
			return mapReport.get("writer");
		}
		return "";
	}

	public String getReport(){
		if (mapReport.containsKey("ReportData")){
			return mapReport.get("ReportData");
		}
		return "";
	}

	public String getSignature(){
		if (mapReport.containsKey("certSignature")){
			return mapReport.get("certSignature");
		}
		return "";
	}

	public void setSignature(String strSignature){
		if (strSignature == null || strSignature.isBlank()){
			return;
		}
		mapReport.put("certSignature", strSignature);
	}

	public String getPem(){
		if (mapReport.containsKey("certPem")){
			return mapReport.get("certPem");
		}
		return "";
	}

	public void setPem(String strPem){
		if (strPem == null || strPem.isBlank()){
			return;
		}
		mapReport.put("certPem", strPem);
	}

	public String getCreated(){
		if (mapReport.containsKey("created")){
			return mapReport.get("created");
		}
		return "";
	}

	public void setCreated(String strCreated){
	    if (strCreated == null || strCreated.isBlank()){
	        return;
        }
	    mapReport.put("created", strCreated);
    }

	public String getStatus(){
		if (mapReport.containsKey("status")){
			return mapReport.get("status");
		}
		return "";
	}

	public void setStatus(String strStatus){
		if (strStatus == null || strStatus.isBlank()){
			return;
		}
		mapReport.put("status", strStatus);
	}

	public String getVersion(){
		if (mapReport.containsKey("version")){
			return mapReport.get("version");
		}
		return "";
	}

	public String find(String strKey){
		// Null and blank keys short-circuit to the empty string before the map is consulted.
		if (strKey == null || strKey.isBlank()){
			return "";
		}
		if (mapReport.containsKey(strKey)){
			return mapReport.get(strKey);
		}
		return "";
	}

	@Override
	public String toString(){
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("writer=%s", getReportWriter()));
		sj.add(String.format("created=%s", getCreated()));
		sj.add(String.format("version=%s", getVersion()));
		sj.add(String.format("isReportForSurgicalConsent=%s", getIsReportForSurgicalConsent()));
		// Reports a certificate only when both the signature and the pem are non-blank.
		boolean bCertificate = (!getSignature().isBlank() && !getPem().isBlank());
		sj.add(String.format("certificate=%s", bCertificate?"yes":"no"));
		return sj.toString();
	}

	@Override
	public int hashCode(){
		int hash = 0;
		// Uses exactly the six values that equals compares, so equal reports get equal hashes.
		hash += Objects.hash(getReportWriter(), getCreated(), getSignature(), getPem(), getVersion(), getReport());
		return hash;
	}

	@Override
	public boolean equals(Object object){
		if (!(object instanceof LoadedReport)){
			return false;
		}
		LoadedReport other = (LoadedReport) object;
		if (!getReportWriter().equals(other.getReportWriter())){
			return false;
		}
		if (!getCreated().equals(other.getCreated())){
			return false;
		}
		if (!getSignature().equals(other.getSignature())){
			return false;
		}
		if (!getPem().equals(other.getPem())){
			return false;
		}
		if (!getVersion().equals(other.getVersion())){
			return false;
		}
		// 내용 기반 동등성을 판단한다
		if (!getReport().equals(other.getReport())){
			return false;
		}
		return true;
	}

	public boolean isSameReport(LoadedReport other){
		if (other == null){
			return false;
		}
		// These two values are only written to the trace log; the comparison below fetches the
		// bodies again.
		String dummy1 = getReport();
		String dummy2 = other.getReport();
        log.trace("getReport()\n{}", dummy1);
        log.trace("other.getReport()\n{}", dummy2);

		if (!getReport().equals(other.getReport())){
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(LoadedReport arg0) {
		// Blank created values sort ahead of non-blank ones and tie with each other.
		if (this.getCreated().isBlank() && arg0.getCreated().isBlank()){
			return 0;
		}
		if (!this.getCreated().isBlank() && arg0.getCreated().isBlank()){
			return 1;
		}
		if (this.getCreated().isBlank() && !arg0.getCreated().isBlank()){
			return -1;
		}
		String date1 = this.getCreated();
		String date2 = arg0.getCreated();
		// Negated so larger strings come first; for example, created "b" sorts before "a", and
		// case is ignored.
		return -1 * date1.compareToIgnoreCase(date2);
	}

	/**
	 * True only when the map has no entries at all, whatever the flag field holds.
	 */
	public boolean isEmpty(){
		return mapReport.isEmpty();
	}

	public boolean getIsReportForSurgicalConsent(){
		return isReportForSurgicalConsent;
	}

	public void setIsReportForSurgicalConsent(boolean isReportForSurgicalConsent){
		this.isReportForSurgicalConsent = isReportForSurgicalConsent;
	}

}
