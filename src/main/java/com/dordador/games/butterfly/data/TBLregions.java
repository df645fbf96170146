/*
 * Maps the regions table (_id, name, ad_code) and looks up a province name by its id. insert does
 * nothing.
 */
package com.dordador.games.butterfly.data;

import com.dordador.games.butterfly.start.MainBtf;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类型对应regions表
 *
 */
public class TBLregions extends TBL{

	public TBLregions() 
	{
		super(MainBtf.getInstance().getApplicationContext(),"regions","_id");
	}
	
	@Override
	public void initCols() {
		columns.clear();
		columns.add("_id");
		columns.add("name");
		columns.add("ad_code");
	}

	@Override
	public void insert(Map<String, String> map) {
		
	}
	
	/**
	 * 根据id获取省份名
	 * @param id id值
	 * @return 省份名, 未找到时返回null
	 */
	public String getProvinceName(int id)
	{
		Map<Integer,HashMap<String,String>> result = select("_id",""+id);
		// Entry 0 is the first matching row. A null map from select gives null.
		return result==null?null:result.get(0).get("name");
	}
	

}
