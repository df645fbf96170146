/*
 * Provides two static lookup tables from Chinese names to English ones, filled once when the class
 * loads. mLocationMap holds 34 provincial-level regions and mCatagoryMap holds 12 butterfly family
 * names. A name that is not present returns null from get.
 */
package com.dordador.games.butterfly.game;

import java.util.HashMap;
import java.util.Map;

public class XC2EMap {

	/**
	 * The static block runs after this initializer and assigns a fresh map in its place.
	 */
	public static Map<String, String> mLocationMap = new HashMap<String, String>();
	public static Map<String, String> mCatagoryMap = new HashMap<String, String>();

	static {

		mLocationMap = new HashMap<String, String>();
		mLocationMap.clear();

		// Keys are bare names without a suffix such as 省 or 市, so get("北京") gives "Beijing" but
		// get("北京市") gives null.
		mLocationMap.put("北京", "Beijing");
		mLocationMap.put("天津", "Tianjin");
		mLocationMap.put("河北", "Hebei");
		mLocationMap.put("山西", "Shanxi");
		mLocationMap.put("内蒙古", "Inner Mongolia");
		mLocationMap.put("辽宁", "Liaoning");
		mLocationMap.put("吉林", "Jilin");
		mLocationMap.put("黑龙江", "Heilongjiang");
		mLocationMap.put("上海", "Shanghai");
		mLocationMap.put("江苏", "Jiangsu");
		mLocationMap.put("浙江", "Zhejiang");
		mLocationMap.put("安徽", "Anhui");
		mLocationMap.put("福建", "Fujian");
		mLocationMap.put("江西", "Jiangxi");
		mLocationMap.put("山东", "Shandong");
		mLocationMap.put("河南", "Henan");
		mLocationMap.put("湖北", "Hubei");
		mLocationMap.put("湖南", "Hunan");
		mLocationMap.put("广东", "Guangdong");
		mLocationMap.put("广西", "Guangxi");
		mLocationMap.put("海南", "Hainan");
		mLocationMap.put("重庆", "Chongqing");
		mLocationMap.put("四川", "Sichuan");
		mLocationMap.put("贵州", "Guizhou");
		mLocationMap.put("云南", "Yunnan");
		mLocationMap.put("西藏", "Tibet");
		// 陕西 maps to "Shaanxi" with a doubled a, which keeps it apart from 山西, "Shanxi".
		mLocationMap.put("陕西", "Shaanxi");
		mLocationMap.put("甘肃", "Gansu");
		mLocationMap.put("青海", "Qinghai");
		mLocationMap.put("宁夏", "Ningxia");
		mLocationMap.put("新疆", "Xinjiang");
		mLocationMap.put("台湾", "Taiwan");
		mLocationMap.put("香港", "Hong Kong");
		mLocationMap.put("澳门", "Macau");

		// These keys keep the 科 suffix: get("凤蝶科") gives "Papilionidae", while get("凤蝶") gives
		// null.
		mCatagoryMap.put("凤蝶科", "Papilionidae");
		mCatagoryMap.put("弄蝶科", "Hesperiidae");
		mCatagoryMap.put("斑蝶科", "Danaidae");
		mCatagoryMap.put("环蝶科", "Amathusiidae");
		mCatagoryMap.put("灰蝶科", "Lycaenidae");
		mCatagoryMap.put("珍蝶科", "Acraeidae");
		mCatagoryMap.put("眼蝶科", "Satyridae");
		mCatagoryMap.put("粉蝶科", "Pieridae");
		mCatagoryMap.put("绢蝶科", "Parnassiidae");
		mCatagoryMap.put("喙蝶科", "Libytheidae");
		mCatagoryMap.put("岘蝶科", "Riodinidae");
		mCatagoryMap.put("蛱蝶科", "Nymphalidae");

	}

}
