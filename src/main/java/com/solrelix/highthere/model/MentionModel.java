/*
 * Holds the raw text of one @-mention; getFormatedMention builds its string from that raw text
 * followed by '@'.
 */
package com.solrelix.highthere.model;

public class MentionModel {
	public MentionModel(CharSequence mention) {
		 rawMention = mention;
	}
	String formatedMention;
	CharSequence rawMention;

	public void setRawMention(CharSequence mention) {
		rawMention = mention;
	}

	public CharSequence getRawMention() {
		return rawMention;
	}
	public void setFormatedMention(String mentions) {
		formatedMention = mentions;
	}

	public String getFormatedMention() {
		return getRawMention() + "@";
	}
}
