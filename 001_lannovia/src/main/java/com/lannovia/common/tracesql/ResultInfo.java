/*
 * Holds the outcome of a traced call, either as one result string with a size or as row maps built
 * with nextRecord and put. Once any row exists, getResult returns the rows as JSON and getSize
 * returns the row count instead.
 */
package com.lannovia.common.tracesql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultInfo implements Serializable {
	
	private static final long serialVersionUID = 5977270759675536604L;
	
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private String result;
	private Map<String,Object> record;
	private List<Map<String,Object>> resultList = new ArrayList<>();
	private int size;
	
	public String getResult() throws JsonProcessingException{
		if(resultList.size()>0){
			return OBJECT_MAPPER.writeValueAsString(resultList);
		}
		return this.result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setResultList(List<Map<String,Object>> resultList) {
		this.resultList = resultList;
	}
	public int getSize() {
		if(resultList.size()>0){
			return resultList.size();
		}
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public Map<String, Object> nextRecord(){
		record = new HashMap<String, Object>();
		resultList.add(record);
		return record;
	}
	/**
	 * Writes into the map from the latest nextRecord; before the first nextRecord there is no map,
	 * and a repeated key replaces the earlier value.
	 */
	public void put(String key,Object value){
		record.put(key, value);
	}
	
}
