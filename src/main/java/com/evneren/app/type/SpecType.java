/*
 * Holds a goods spec with a list of Spec groups, each with its own children. Inside this class,
 * Children means the inner SpecType.Children with only id, name and fid, not the package-level
 * Children with stock and price.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class SpecType {
	public String good_uuid;
	public String name;
	public String spec_content;

	public ArrayList<Spec> spec;

	public class Spec {
		public String id;
		public String name;
		public String fid;
		
		public ArrayList<Children> children;
	}
	
	public class Children {
		public String id;
		public String name;
		public String fid;
	}
}
