/*
 * Serializable holder pairing a list of Checkpoint objects with an int index, both set in the
 * constructor; nothing checks that the index lies inside the list, and the list reference is
 * stored as given.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

public class Checkpoints implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	private List<Checkpoint> checkpoints;
	private int index;
	


	public Checkpoints(List<Checkpoint> checkpoints, int index) {
		this.checkpoints = checkpoints;
		this.index = index;
	}


	public List<Checkpoint> getCheckpoints() {
		return checkpoints;
	}


	public void setCheckpoints(List<Checkpoint> checkpoints) {
		this.checkpoints = checkpoints;
	}


	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}
	
	
}
