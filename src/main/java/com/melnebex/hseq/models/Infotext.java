/*
 * ActiveAndroid model holding one content string per language value, with the language column
 * declared as indexed.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.roscopeco.ormdroid.Table;

@Table(name = "infotext")
public class Infotext extends Model
{
	@Column(index = true, name = "language")
	public String language;

	@Column(name = "content")
	public String content;

}
