package com.sellaza.tools;

/**
 * Three strings held together, with two optional extra ones (s4, s5) that stay null unless set.
 */
public class StringTriple {

	public String s1;
	public String s2;
	public String s3;
	public String s4;
	public String s5;

	public StringTriple(String s1, String s2, String s3) {
		this.s1 = s1;
		this.s2 = s2;
		this.s3 = s3;
	}

	public String toString() {
		return s1 + "/" + s2 + "/" + s3;
	}
}
