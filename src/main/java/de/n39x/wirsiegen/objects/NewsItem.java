/*
 * One entry of a category listing. The image is stored as the string that
 * MainActivity.encodeTobase64 makes from the Drawable, next to the title, text, link and date.
 */
package de.n39x.wirsiegen.objects;

import android.graphics.drawable.Drawable;

import de.n39x.wirsiegen.ui.MainActivity;

public class NewsItem {
	public String title;
	public String image;
	public String text;
	public String date;
	public String link;
	
	public NewsItem(){
		
	}
	public NewsItem(Drawable image, String title, String text, String link, String date){
		
		this.image = MainActivity.encodeTobase64(image);
		this.title = title;
		this.text = text;
		this.link = link;
		this.date = date;
	}
	
	public String getLink(){
		return link;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections do not call it. The date is
	 * ignored. Two null images count as equal, but a single null image makes the items unequal.
	 */
	public boolean equals(NewsItem other){
		boolean equals = true;
		
		if(other.image != null && image != null){
			if(!image.equals(other.image) || !title.equals(other.title) || !text.equals(other.text) || !link.equals(other.link)){
				equals = false;
			}
		}else{
			if(!(image == null && other.image == null && title.equals(other.title) && text.equals(other.text) && link.equals(other.link))){
				equals = false;
			}
		}
		return equals;
	}
}
