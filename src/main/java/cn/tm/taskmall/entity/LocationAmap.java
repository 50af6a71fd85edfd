/*
 * Models the administrative-division tree as nested classes that share four fields: adcode, name,
 * level and pAdcode, the parent's adcode. The top object is the country. Its children list holds
 * provinces, each province's children list (children3) holds cities, and each city's children list
 * (children4) holds districts. Districts have no children field, so the tree stops at four levels.
 * Walk it top-down: pick a province, then a city inside it, then a district inside that.
 */
package cn.tm.taskmall.entity;

import java.util.List;

public class LocationAmap {
	/**
	 * adcode : 100000 name : 中华人民共和国 level : country pAdcode : 100000 children :
	 * [{"adcode":"110000","name":"北京市","level":"province","pAdcode":"100000","children"
	 * :[{"adcode":"110000","name":"北京市","level":"city","pAdcode":"110000","children":
	 * [{"adcode":"110101","name":"东城区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110102","name":"西城区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110105","name":"朝阳区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110106","name":"丰台区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110107","name":"石景山区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110108","name":"海淀区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110109","name":"门头沟区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110111","name":"房山区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110112","name":"通州区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110113","name":"顺义区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110114","name":"昌平区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110115","name":"大兴区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110116","name":"怀柔区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110117","name":"平谷区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110118","name":"密云区","level":"district","pAdcode":"110000"},
	 * {"adcode":"110119","name":"延庆区","level":"district","pAdcode":"110000"}]}]}
	 * ]
	 */

	public String adcode;
	/**
	 * Display name as it appears in the data, for example 北京市 in the sample.
	 */
	public String name;
	/**
	 * province、city、district
	 */
	public String level;
	/**
	 * Parent's adcode. Codes can repeat across levels: in the sample the province and the city of
	 * Beijing are both 110000. Match on level as well as adcode.
	 */
	public String pAdcode;
	public List<children> children;

	/**
	 * Both children and its nested children3 and children4 are non-static inner classes. Each
	 * holds a hidden reference to its enclosing instance, so creating one needs an outer object,
	 * as in outer.new children().
	 */
	public class children {
		/**
		 * adcode : 110000 name : 北京市 level : province pAdcode : 100000 children :
		 * [{"adcode":"110000","name":"北京市","level":"city","pAdcode":"110000","children":
		 * [{"adcode":"110101","name":"东城区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110102","name":"西城区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110105","name":"朝阳区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110106","name":"丰台区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110107","name":"石景山区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110108","name":"海淀区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110109","name":"门头沟区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110111","name":"房山区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110112","name":"通州区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110113","name":"顺义区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110114","name":"昌平区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110115","name":"大兴区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110116","name":"怀柔区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110117","name":"平谷区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110118","name":"密云区","level":"district","pAdcode":"110000"},
		 * {"adcode":"110119","name":"延庆区","level":"district","pAdcode":"110000"}]}]
		 */

		public String adcode;
		public String name;
		/**
		 * Province at this depth, per the sample data.
		 */
		public String level;
		public String pAdcode;
		/**
		 * City-level nodes under this province; in the sample, province 110000 holds one city,
		 * also coded 110000.
		 */
		public List<children3> children;

		public class children3 {
			/**
			 * adcode : 110000 name : 北京市 level : city pAdcode : 110000 children :
			 * [{"adcode":"110101","name":"东城区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110102","name":"西城区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110105","name":"朝阳区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110106","name":"丰台区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110107","name":"石景山区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110108","name":"海淀区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110109","name":"门头沟区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110111","name":"房山区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110112","name":"通州区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110113","name":"顺义区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110114","name":"昌平区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110115","name":"大兴区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110116","name":"怀柔区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110117","name":"平谷区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110118","name":"密云区","level":"district","pAdcode":"110000"},
			 * {"adcode":"110119","name":"延庆区","level":"district","pAdcode":"110000"}]
			 */

			public String adcode;
			public String name;
			/**
			 * City at this depth, per the sample data.
			 */
			public String level;
			public String pAdcode;
			/**
			 * District nodes of this city; each has a pAdcode equal to this city's adcode, for
			 * example 110101 under 110000.
			 */
			public List<children4> children;

			/**
			 * Leaf level: it has no children list, so nothing below district can be stored.
			 */
			public class children4 {
				/**
				 * adcode : 110101 name : 东城区 level : district pAdcode : 110000
				 */

				public String adcode;
				public String name;
				public String level;
				public String pAdcode;

			}

		}

	}
}
