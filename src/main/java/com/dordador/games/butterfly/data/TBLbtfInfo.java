/*
 * Reads the butterfly_with_region table, where one butterfly can take several rows, one per
 * region, all sharing its _id. getByIDBasic merges those rows into one BtfBean whose area lists
 * every region, and the static getArea builds a shorter region text. The newest instance is kept
 * in sf, which getArea reads, so an instance has to be constructed before getArea is called.
 * getByID takes its bean from GameBook's list instead of querying here.
 */
package com.dordador.games.butterfly.data;

import android.database.sqlite.SQLiteDatabase;

import com.dordador.games.butterfly.game.GameBook;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TBLbtfInfo extends TBL {
	/**
	 * Set by every constructor call; the instance created last is the one kept.
	 */
	public static TBLbtfInfo sf=null;
	public TBLbtfInfo() {

		super(MainBtf.getInstance().getApplicationContext(),"butterfly_with_region","_id");
		sf = this;
	}

	public void initCols() {
		columns.clear();
		columns.add("region_name");		
		columns.add("_id");				
		columns.add("class_id");		
		columns.add("butterfly_name");	
		columns.add("latin_name");		
		columns.add("description");					
		columns.add("published");		
		columns.add("created_at");		
		columns.add("updated_at");		
		columns.add("is_done");			
		columns.add("class_name");					
	}

	public void insert(Map<String,String> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try{
			Map<String,String> sets = map;
			final String[] values = new String[columns.size()];
			// Values go into the array in the order initCols sets; absent keys are stored as "no
			// set".
			if(sets.containsKey("region_name"))	values[0]= sets.get("region_name"); else values[0]= "no set";;
			if (sets.containsKey("_id")) 		values[1]= sets.get("_id");			else values[1]= "no set"; 
			if (sets.containsKey("class_id"))	values[2]= sets.get("class_id");	else values[2]= "no set";;
			if (sets.containsKey("butterfly_name")) values[3]= sets.get("butterfly_name"); else values[3]= "no set";;
			if (sets.containsKey("latin_name")) values[4]= sets.get("latin_name");	else values[4]= "no set";;
			if (sets.containsKey("description")) values[5]= sets.get("description");	else values[5]= "no set";
			if (sets.containsKey("published"))   values[6]= sets.get("published"); 	else values[6]= "no set";;
			if (sets.containsKey("created_at"))	values[7]= sets.get("created_at");	else values[7]= "no set";;
			if (sets.containsKey("updated_at"))	values[8]= sets.get("updated_at");	else values[8]= "no set";;
			if (sets.containsKey("is_done")) 		values[9]= sets.get("is_done");		else values[9]= "no set";;
			if (sets.containsKey("class_name")) {	values[10]= sets.get("class_name");	}else values[10]= "no set";;
				
			
			String insert = "insert into "+tableName+" values (?,?,?,?,?,?,?,?,?,?,?)";
			db.execSQL(insert, (Object[])values );
		
		
		}finally{
			db.close();
		}
	}
	public BtfBean getByID(final int id){
		BtfBean ret = new BtfBean();
		GameBook.sf.fillBbs();
		ret = GameBook.sf.bbs.get(id);
		return ret;
	}
	public BtfBean getByIDBasic(final int id){
		long start = System.currentTimeMillis();
		BtfBean ret = new BtfBean();
		Map<Integer,HashMap<String,String>> result = select("_id", id+"");
		long start1 = System.currentTimeMillis();
		LogHelper.D.d("use 1:"+(start1 - start));
		if(result == null)
			ret = null;
		else{
		// Name, latin name and family come from the first row; only area gathers every row.
		HashMap<String,String> bi = result.get(0);
			ret.no = bi.get("_id");
			ret.family = bi.get("class_name");
			ret.latin_name = bi.get("latin_name");
			ret.name = bi.get("butterfly_name");
			ret.area = "";
			for(int i:result.keySet()){
				ret.area+=result.get(i).get("region_name")+",";
			}
			// At least one row exists here, so there is always a comma to remove; regions A and B
			// give "A,B".
			ret.area = ret.area.substring(0, ret.area.length()-1);
		}
		long end = System.currentTimeMillis();
		LogHelper.D.d("use:"+(end - start));
		return ret;
		
	}
	public void getAll(Vector<BtfBean> bb){
	}
	public static String getArea(int id){
		Map<Integer,HashMap<String,String>> result = sf.select("_id", id+"");
		if(result != null){
			String ret = "";
			for(int i:result.keySet()){
				ret+=result.get(i).get("region_name");
				// After the region at key 2 the text gets 等 and the loop stops; keys 0 to 3
				// visited in ascending order with regions A, B, C, D give "A,B,C等".
				if(i>=2){
					ret+="等";
					break;
				}
				ret+=",";
			}
			// With fewer than three regions the loop ends after a comma, for example "A,B,", and
			// that comma is cut; a 等 ending has none.
			if(ret.endsWith(",")) ret  = ret.substring(0, ret.length()-1);
			return ret;
			
		}
		// No row for id gives an empty string.
		return "";
	}

}
