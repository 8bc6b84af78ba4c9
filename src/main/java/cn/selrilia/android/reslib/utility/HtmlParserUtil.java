/*
 * Saves a web page for offline viewing. It fetches and parses the page with jsoup, then makes a
 * folder under basepath named by the current timestamp. It downloads every image, script and
 * stylesheet the page references into that folder, and points each element at its local copy.
 * Last, it writes the rewritten HTML into the same folder. deleteDir is a separate recursive
 * helper for removing such a folder.
 */
package cn.selrilia.android.reslib.utility;

import cc.zuv.lang.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParserUtil
{
	public static String save(String url, String basepath) throws Exception
	{
		// The selected Elements are live nodes of doc, so setting their attributes below also
		// changes the HTML that doc.html() serializes later.
		Document doc = Jsoup.connect(url).get();
		Elements imgs = doc.select("img[src]");
		Elements scripts = doc.select("script[src]");
		Elements imports = doc.select("link[href]");
		
		String date = format();
		// basepath is joined to the timestamp as plain text, so it must already end with a
		// separator.
		File fold = new File(basepath + date + "/");
		if (!fold.exists())
		{
			fold.mkdirs();
		}
		
		// One counter runs across all three loops so that local names never collide; two images
		// and one script give 1.png, 2.jpg, 3.js.
		int seq = 1;
		
		// img src
		print("\nImage: (%d)", imgs.size());
		for (Element src : imgs)
		{
			String absurl = src.attr("abs:src");
			print(" * %s: <%s> (%s)", src.tagName(), absurl, src.attr("alt"));
			// Images that carry an selrilia attribute, or whose src has no absolute address, are left untouched.
			if (!StringUtils.NotEmpty(src.attr("selrilia")) && absurl.length() > 0)
			{
				String ext;
				String path = absurl.split("[?#]", 2)[0];
				if (path.lastIndexOf(".") != -1)
				{
					ext = path.substring(path.lastIndexOf("."));
				}
				else
				{
					ext = ".jpg";
				}
				if (ext.indexOf('/') != -1 || ext.indexOf('\\') != -1 || ext.indexOf(File.separatorChar) != -1)
				{
					ext = ".jpg";
				}
				String dstfile = seq++ + ext;
				httpurlsave(absurl, basepath + date + "/" + dstfile);
				src.attr("src", dstfile);
			}
		}

		// js src
		print("\nScript: (%d)", scripts.size());
		for (Element src : scripts)
		{
			String absurl = src.attr("abs:src");
			print(" * %s: <%s>", src.tagName(), absurl);
			String dstfile = seq++ + ".js";
			httpurlsave(absurl, basepath + date + "/" + dstfile);
			src.attr("src", dstfile);
		}

		// css href
		print("\nImports: (%d)", imports.size());
		for (Element src : imports)
		{
			// Only stylesheet links are downloaded; icons and other link elements keep their
			// remote href.
			if ("stylesheet".equalsIgnoreCase(src.attr("rel")))
			{
				String absurl = src.attr("abs:href");
				print(" * %s <%s>", src.tagName(), absurl);
				String dstfile = seq++ + ".css";
				httpurlsave(absurl, basepath + date + "/" + dstfile);
				src.attr("href", dstfile);
			}
		}

		String content = doc.html();

		// src save local
		String filepath = date + "/" + date + ".html";
		boolean res = HtmlParserUtil.contentsave(content, basepath + filepath);
		if (!res)
		{
			filepath = null;
		}
		return filepath;
	}

	public static void print(String msg, Object... args)
	{
		System.out.println(String.format(msg, args));
	}
	
	public static String format()
	{
		// The timestamp has one-second resolution, so two saves started within the same second
		// share one folder.
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
	}

	/**
	 * contentsave writes the text as UTF-8, replacing any existing file; it either returns true or
	 * throws.
	 */
	public static boolean contentsave(String content, String filepath) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(filepath);
			fos.write(content.getBytes("UTF-8"));
			fos.flush();
		}
		catch (FileNotFoundException fne)
		{
			throw fne;
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					throw ioe;
				}
			}
		}
		return true;
	}

	public static boolean httpurlsave(String url, String filepath) throws Exception
	{
		HttpURLConnection m_connect = null;
		FileOutputStream fos = null;
		try
		{
			// Waits up to 10 seconds to connect and 30 seconds between reads; a failure throws,
			// which aborts the whole save.
			m_connect = (HttpURLConnection) (new URL(url).openConnection());
			m_connect.setRequestMethod("GET");
			m_connect.setConnectTimeout(10 * 1000);
			m_connect.setReadTimeout(30 * 1000);
			m_connect.connect();

			InputStream input = m_connect.getInputStream();
			fos = new FileOutputStream(filepath);

			// Copies the response body in 1 KB chunks until the stream reports end of data.
			byte[] data = new byte[1024];
			int len;
			while ((len = input.read(data)) != -1)
			{
				fos.write(data, 0, len);
			}
			fos.flush();
		}
		catch (MalformedURLException mue)
		{
			throw mue;
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// The connection is closed before the file, and both are released on the success path
			// and on the error path.
			if (m_connect != null)
			{
				m_connect.disconnect();
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					throw ioe;
				}
			}
		}
		return true;
	}

	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					// Stops at the first child that cannot be removed, which leaves the rest of
					// the tree in place.
					return false;
				}
			}
		}
		return dir.delete();
	}
}
