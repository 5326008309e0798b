/*
 * A serializable record for one parsed article: title, text, source link, Base64-encoded image
 * strings and video URLs. The lists are kept as passed in, and the getters return the same
 * references.
 */
package de.n39x.wirsiegen.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class ArticleItem implements Serializable{
	 private static final long serialVersionUID = 1L;
	public String title;
	
	public String text;
	public ArrayList<String> images;
	public ArrayList<String> videos;
	public String link;

	/**
	 * Leaves every field null.
	 */
	public ArticleItem(){

	}

	public ArticleItem(ArrayList<String> images, ArrayList<String> videos, String title, String text, String link){
		this.images = images;
		this.videos = videos;
		this.title = title;
		this.text = text;
		this.link = link;
	}
	
	public String getLink(){
		return link;
	}
	
	public String getText(){
		return text;
	}
	public String getTitle(){
		return title;
	}

	public ArrayList<String> getImages(){
		return this.images;
	}
	public ArrayList<String> getVideos(){
		return this.videos;
	}
}
