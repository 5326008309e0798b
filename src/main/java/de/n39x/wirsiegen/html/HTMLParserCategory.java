/*
 * Turns a category listing page into NewsItem entries and provides the HTTP download helper that
 * the article parser also uses for images. Each div.post gives a title and link from its first
 * child, the paragraph text, a date from its post info and, when image downloading is enabled, a
 * thumbnail scaled to 150x125. fetch reads a whole response into memory before returning it as a
 * stream.
 */
package de.n39x.wirsiegen.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.n39x.wirsiegen.objects.NewsItem;
import de.n39x.wirsiegen.utils.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLParserCategory {




	static Context context;



	@SuppressWarnings("deprecation")
	public static ArrayList<NewsItem> getNewsItems(
			String url, 
			int timeOut){

		ArrayList<NewsItem> news = new ArrayList<NewsItem>();

		try {
			// An exception anywhere ends the loop, and the items added before it are still
			// returned.
			Document doc = Jsoup.connect(url).timeout(timeOut).get();
			String title = doc.title();
			System.out.println("title : " + title);
			Elements posts = doc.select("div.post");

			String image;
			for (Element post : posts) {
				Elements postChildren = post.children();
				Element postTitle = postChildren.get(0);
				Drawable drawable = null;
				if(Config.settings.downloadImages){
					// Jsoup takes the src of the first matching img; with no image it is empty,
					// which the length check skips.
					image = postChildren.select("img").attr("src");

					if(image.length() > 5){
						InputStream is = fetch(image);
						drawable = Drawable.createFromStream(is, "src");

						// resize casts to BitmapDrawable, so a stream that does not decode to a
						// bitmap throws and ends the parse.
						drawable = resize(drawable);
					}
				}
				Elements dateElement = postChildren.select("div.postinfo");
				// Keeps the text before "geschrieben in" and drops its last two characters; "abc,
				// geschrieben in Sport" gives "abc, " and then "abc".
				String date = dateElement.first().text().split("geschrieben in")[0];
				date = date.substring(0, date.length()-2);
				System.out.println(date);

				news.add(new NewsItem(
						drawable,
						postTitle.text(),
						postChildren.select("p").text(),
						postTitle.select("a[href]").attr("href"),
						date));				
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		return news;

	}

	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		HttpParams httpParameters = new BasicHttpParams();
		// In HttpClient a timeout of 0 means waiting without limit, for both connecting and
		// reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 0);
		HttpConnectionParams.setSoTimeout(httpParameters, 0);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		// Read the body, which closes its stream, then shut the client down to close its connection.
		InputStream content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		httpClient.getConnectionManager().shutdown();
		return content;
	}

	@SuppressWarnings("deprecation")
	private static Drawable resize(Drawable image) {
		Bitmap imageBitmap = ((BitmapDrawable)image).getBitmap();

		Bitmap resized = Bitmap.createScaledBitmap(imageBitmap,150,125, false);
		return new BitmapDrawable(resized);
	}




}
