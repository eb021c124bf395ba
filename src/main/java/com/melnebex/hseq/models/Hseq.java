/*
 * Serializable type with no fields beyond its serial version id.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * Entry of HseqList.
 */
public class Hseq implements Serializable
{
	private static final long serialVersionUID = 1L;
}
