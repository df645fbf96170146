/*
 * Holds one cached butterfly record. It is filled either through the public no-arg constructor and
 * direct field writes, or through the nested Builder, whose setters each return the builder so
 * calls can be chained before build().
 */
package com.dordador.games.butterfly.game;

/**
 * 所有要用到的数据将存在这个缓存对象中。
 */
public class BtfCache {

	public String btf_id;
	public String id;
	public String ename;
	public String name;

	public String id_key;
	
	public String caughtArea;
	public String caughtDate;
	
	public double[] loc;
	
	public boolean isTemple=true;  //默认是true

	public BtfCache() {
	}

	/**
	 * Copies only the five builder fields; ename, name, caughtArea and caughtDate stay null and
	 * must be written directly on the result.
	 */
	private BtfCache(Builder builder) {
		this.id = builder.id;
		this.id_key = builder.id_key;
		this.btf_id= builder.btf_id;
		this.loc = builder.loc;
		this.isTemple=builder.isTemple;
	}

	public static class Builder {
		private String id;
		private String id_key;
		private String btf_id;
		private double[] loc;
		/**
		 * Matches the outer default, so build() without isTemple(...) still yields true.
		 */
		private boolean isTemple=true; //默认是true

		public Builder id(String content) {
			id = content;
			return this;
		}

		public Builder id_key(String content) {
			id_key = content;
			return this;
		}
		
		public Builder btf_id(String content) {
			btf_id = content;
			return this;
		}
		

		public Builder loc(double[] latlon) {
			loc = latlon;
			return this;
		}
		
		public Builder isTemple(boolean flag) {
			isTemple = flag;
			return this;
		}

		public BtfCache build() {
			return new BtfCache(this);
		}

	}

}
