/*
 * Plain holder for a chart object's type, name and points, printed as Gson JSON.
 */
package com.garvatix.chart.objects;

import com.google.gson.Gson;

public class ActiveChartObjectInfoDTO {
	
	public int type;
	public String name;
	public ActivePointInfoDTO[] points;
	
	public ActiveChartObjectInfoDTO(){		
	}
	
	@Override
	public String toString(){
		return new Gson().toJson(this);
	}
}
