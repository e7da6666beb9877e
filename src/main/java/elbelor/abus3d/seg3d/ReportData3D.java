/*
 * Report data for the 3D view that adds no state of its own: Clear reruns init, and both JSON
 * methods return whatever BaseReportData produces.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonObject;

import elbelor.rpt.BaseReportData;

public class ReportData3D extends BaseReportData {

	public void Clear() {
		init();
	}

	@Override
	public JsonObject toJson() {
		JsonObject jsonObj = super.toJson();
		return jsonObj;
	}

	@Override
	public boolean fromJson(JsonObject obj) {
		boolean result = super.fromJson(obj);
		return result;
	}
}
