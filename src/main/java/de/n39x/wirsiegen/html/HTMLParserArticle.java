/*
 * Downloads one article page with Jsoup and turns its first div.post into an ArticleItem. The
 * heading, the filtered paragraph text and the iframe URLs are always collected. Images are
 * downloaded through HTMLParserCategory.fetch and Base64-encoded with MainActivity.encodeTobase64,
 * but only when Config.settings.downloadImages is set. An exception while connecting or parsing
 * makes the method return null.
 */
package de.n39x.wirsiegen.html;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.n39x.wirsiegen.objects.ArticleItem;
import de.n39x.wirsiegen.ui.MainActivity;
import de.n39x.wirsiegen.utils.Config;

import java.io.InputStream;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLParserArticle {


	static Context context;


	@SuppressWarnings("unused")
	public static ArticleItem getNewsArticleItem(String url) {
		ArticleItem news = null;
		try {
			Document doc = Jsoup.connect(url).timeout(6000).get();
			Elements posts = doc.select("div.post");
			Element post = posts.first();

			// If the page has no div.post or no h1.singlePageTitle, first() yields null and the
			// exception is caught below, so the method returns null.
			String head = post.select("h1.singlePageTitle").first().text();

			// The text starts with a newline, and each kept paragraph adds one after itself.
			String text = "\n";
			Elements texte = post.select("p");

			Elements images = post.select("img");

			Elements videos = post.select("iframe");

			ArrayList<String> encodedImages = new ArrayList<String>();

			ArrayList<String> videoURLs = new ArrayList<String>();


			for (Element txt : texte){
				System.out.println(txt.text());
				// Paragraphs shorter than two characters and advertisement notices are left out.
				if(!txt.text().contains("Anzeige / Werbung:") && txt.text().length()>=2){
					text += txt.text() + "\n";
				}
			}

			if(Config.settings.downloadImages){
				for (Element image : images){
					String imageURL = image.attr("src");
					// Only uploaded images whose src is longer than 5 characters are loaded; one
					// that fails, even with OutOfMemoryError, is skipped while the rest still
					// load.
					if(imageURL.length() > 5 && imageURL.contains("/wp-content/uploads/")){
						try{
							InputStream is = HTMLParserCategory.fetch(imageURL);
							encodedImages.add(MainActivity.encodeTobase64(Drawable.createFromStream(is, "src")));
						}catch(Exception|OutOfMemoryError e){
							System.out.println("ERROR");
						}			
					}
				}
			}


			for (Element video : videos){
				String videoURL = video.attr("src");
				videoURLs.add(videoURL);
			}
			
			// replaceAll reads its first argument as a regex, so each '.' matches any single
			// character, such as the space or line break around the phrase.
			text = text.replaceAll(". Anzeige – Bitte beachten Sie auch die Angebote unserer Werbepartner .", "");
			text = text.replaceAll(". Surftipp: Fahndungen.com – Bundesweite Fahndungen der Polizei / BKA – LKA .", "");
			
			text = text.replaceAll("Zur Fotogalerie", "");
			text = text.replaceAll(". Fotos: wirSiegen.de .", "");
			text = text.replaceAll(". Zur Fotogalerie .", "");
			text = text.replaceAll("Fotos: wirSiegen.de", "");
			
			
			news = new ArticleItem(encodedImages, videoURLs, head, text, url);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return news;
	}




}
