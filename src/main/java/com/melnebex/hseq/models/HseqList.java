/*
 * Serializable container for a list of Hseq objects and a user id; the no-argument constructor
 * starts with an empty ArrayList and userId 5, and addHseq appends to whichever list is currently
 * set.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HseqList implements Serializable
{	
	private static final long serialVersionUID = 1L;
	private List<Hseq> hseqs;
	private int userId;
	


	public HseqList() {
		hseqs = new ArrayList<Hseq>();
		userId = 5;
	}



	public List<Hseq> getHseqs() {
		return hseqs;
	}



	public void setHseqs(List<Hseq> hseqs) {
		this.hseqs = hseqs;
	}



	public int getUserId() {
		return userId;
	}



	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	
	public void addHseq(Hseq hseq) {
		this.hseqs.add(hseq);
	}
}
